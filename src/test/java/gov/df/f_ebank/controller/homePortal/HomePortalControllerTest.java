/*
 * Tests the home-portal counts and common-menu maintenance. setUp seeds five bills for year 2026:
 * three of type 8202 for 110000 (two at status 1, one at status 0), one 8202 for 990000, and one
 * 2301 for 120000. The assertions show which of these rows each count takes in. Responses are
 * parsed by Jackson into plain maps, so numbers arrive as Integer and are compared with int
 * literals.
 */
package gov.df.f_ebank.controller.homePortal;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import gov.df.f_ebank.TestWebContext;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

public class HomePortalControllerTest {
	static MockMvc mvc;
	static final String H = "/df/f_ebank/homePortal/";

	@BeforeClass
	public static void setUp() {
		WebApplicationContext ctx = TestWebContext.build(EBankHomePortalController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
		// Each row holds id (also used as bill_no), finance_code, status and vt_code.
		Object[][] bills = { { "H1", "110000", 1, "8202" }, { "H2", "110000", 1, "8202" }, { "H3", "110000", 0, "8202" },
				{ "H4", "990000", 1, "8202" }, { "H5", "120000", 1, "2301" } };
		for (Object[] b : bills) {
			jdbc.update("insert into ebank_bill (id, bill_no, finance_code, set_year, status, vt_code) values (?, ?, ?, 2026, ?, ?)", b[0], b[0], b[1], b[2], b[3]);
		}
	}

	static Map call(MockHttpServletRequestBuilder req) throws Exception {
		return new ObjectMapper().readValue(mvc.perform(req).andReturn().getResponse().getContentAsByteArray(), Map.class);
	}

	@Test
	public void voucherSign() throws Exception {
		// Only two groups come back, so H4 (990000) forms no group of its own. A count of 2 for
		// 8202 means only H1 and H2 are counted, not H3 at status 0.
		List<Map> data = (List<Map>) call(get(H + "queryVoucherSign.do")).get("data");
		assertEquals(2, data.size());
		assertEquals("8202", data.get(0).get("vt_code"));
		assertEquals(2, data.get(0).get("num"));
		assertEquals("120000", data.get(1).get("finance_code"));
	}

	@Test
	public void statusCounts() throws Exception {
		// Rows are ordered by status. The status-1 count is 2 rather than 3, so H4 (990000) is
		// left out of the 8202 counts.
		List<Map> data = (List<Map>) call(get(H + "queryDirectAccreditStatus.do").param("vt_code", "8202")).get("data");
		assertEquals(2, data.size());
		assertEquals(0, data.get(0).get("status"));
		assertEquals(1, data.get(0).get("num"));
		assertEquals(2, data.get(1).get("num"));
	}

	@Test
	public void commonMenus() throws Exception {
		// Saving the same menu twice succeeds both times, and the list afterwards still holds one
		// entry, so the second save does not duplicate it.
		for (int i = 0; i < 2; i++) {
			Map r = call(post(H + "updateCommonMenu.do").param("menu_id", "M0101").param("menu_code", "0101")
					.param("menu_name", "直接支付凭证签章发送").param("menu_url", "/pay.html").param("flag", "1"));
			assertEquals(true, r.get("signal"));
		}
		List<Map> data = (List<Map>) call(get(H + "getAllCommonMenu.do")).get("data");
		assertEquals(1, data.size());
		assertEquals("/pay.html", data.get(0).get("menu_url"));
		// flag 0 with only menu_id removes the menu, which leaves the list empty.
		call(post(H + "updateCommonMenu.do").param("menu_id", "M0101").param("flag", "0"));
		assertTrue(((List) call(get(H + "getAllCommonMenu.do")).get("data")).isEmpty());
	}
}
