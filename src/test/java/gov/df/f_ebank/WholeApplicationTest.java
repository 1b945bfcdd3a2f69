/*
 * Starts the real XML Spring configuration on a named in-memory H2 database, counts the
 * controllers and sends one request through MockMvc.
 */
package gov.df.f_ebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Loads the real Spring configuration whole, on in-memory H2, and drives one request through the DispatcherServlet.
 */
public class WholeApplicationTest {

	@Test
	public void everyControllerIsWiredAndAnswers() throws Exception {
		// The system property jdbc.url points the real configuration at H2, and the finally block
		// clears it again.
		System.setProperty("jdbc.url", "jdbc:h2:mem:whole;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
		XmlWebApplicationContext context = new XmlWebApplicationContext();
		context.setConfigLocation("classpath:spring/ebank-servlet.xml");
		context.setServletContext(new MockServletContext());
		try {
			context.refresh();
			// Exactly 35 controller beans must be wired, so adding or removing one changes this
			// number.
			assertEquals(35, context.getBeansWithAnnotation(Controller.class).size());
			String body = MockMvcBuilders.webAppContextSetup(context).build()
					.perform(get("/df/f_ebank/config/getYearData.do")).andReturn().getResponse()
					.getContentAsString(StandardCharsets.UTF_8);
			// The year list must hold 2025 and 2026 in that order, from the seeded data. The body
			// is passed as the failure message.
			assertTrue(body, body.contains("\"setYear\":[{\"set_year\":2025},{\"set_year\":2026}]"));
		} finally {
			// Closing the context ends its beans even when an assertion fails.
			context.close();
			System.clearProperty("jdbc.url");
		}
	}
}
