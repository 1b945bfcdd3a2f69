/*
 * Wraps a fresh web context for one controller and sends GET or POST requests under a base URL.
 * Each call answers the response body parsed as a JSON map. jdbc is exposed so tests can seed and
 * check the same database.
 */
package gov.df.f_ebank.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import gov.df.f_ebank.TestWebContext;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A controller's web context for a test class; calls (params: name, value...) answer the parsed JSON map.
 */
public class JsonMvcCalls {
	public final JdbcTemplate jdbc;
	private final MockMvc mvc;
	private final String url;

	public JsonMvcCalls(Class<?> controller, String url) {
		// Each instance builds its own context, and TestWebContext numbers each in-memory
		// database, so instances do not share data.
		WebApplicationContext ctx = TestWebContext.build(controller);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = ctx.getBean(JdbcTemplate.class);
		this.url = url;
	}

	public Map get(String job, String... params) throws Exception {
		return call(HttpMethod.GET, job, params);
	}

	public Map post(String job, String... params) throws Exception {
		return call(HttpMethod.POST, job, params);
	}

	private Map call(HttpMethod method, String job, String... params) throws Exception {
		MockHttpServletRequestBuilder req = request(method, url + job);
		// params alternate name and value. An odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		// Jackson parses the body as one JSON object. A body that is not an object fails here.
		return new ObjectMapper().readValue(
				mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), Map.class);
	}

	/**
	 * Joins one key's values with single spaces. For example, rows {a:1},{a:2} give "1 2", a
	 * missing key gives "null", and no rows give "".
	 */
	public static String join(Object rows, String key) {
		StringBuilder sb = new StringBuilder();
		for (Map row : (List<Map>) rows) {
			sb.append(' ').append(row.get(key));
		}
		return sb.toString().trim();
	}
}
