/*
 * Shared setup for bill controller tests. init builds a web context for the given controllers and
 * stores its MockMvc and JdbcTemplate in static fields that every helper reads, so a subclass must
 * call init before any other helper. bill seeds a bill with one detail line. row and count read
 * the database back. items builds the JSON list of bills that the endpoints take, and call, post
 * and get send requests and parse the reply with json-lib.
 */
package gov.df.f_ebank.controller.pay;

import gov.df.f_ebank.TestWebContext;

import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** 单据类测试的公用准备：web 环境、造单、发请求 */
public abstract class BillTestBase {
	/**
	 * These are static, so there is one context per test class, and a later init replaces the
	 * earlier one.
	 */
	protected static MockMvc mvc;
	protected static JdbcTemplate jdbc;

	protected static void init(Class<?>... controllers) {
		WebApplicationContext ctx = TestWebContext.build(controllers);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = ctx.getBean(JdbcTemplate.class);
	}

	/** id、bill_no 均为 no，带明细 no-1 */
	protected static void bill(String no, String vtCode, int status, Object amount, String payee) {
		// Finance code 110000 and year 2026 are fixed. The detail line copies the bill's amount
		// and payee and always has the same account name.
		jdbc.update("insert into ebank_bill (id, bill_no, finance_code, set_year, vt_code, status, amount, payee_account_no)"
				+ " values (?, ?, '110000', 2026, ?, ?, ?, ?)", no, no, vtCode, status, amount, payee);
		jdbc.update("insert into ebank_bill_detail (id, bill_id, bill_no, amount, payee_account_no, payee_account_name)"
				+ " values (?, ?, ?, ?, ?, '张三')", no + "-1", no, no, amount, payee);
	}

	protected static void bill(String no, int status) {
		// Defaults: type 5201, amount 100, payee account 6222.
		bill(no, "5201", status, 100, "6222");
	}

	/** 单据（id 或 bill_no）的列值，以 | 相连 */
	protected static String row(String id, String columns) {
		// The id matches either id or bill_no. Values are joined in the order of the listed
		// columns, and a null becomes the text "null", so row("S2", "status, agent_business_no")
		// can give "1|null".
		return jdbc.queryForMap("select " + columns + " from ebank_bill where ? in (id, bill_no)", id).values().stream().map(String::valueOf)
				.collect(Collectors.joining("|"));
	}

	protected static int count(String sql, Object... args) {
		// sql is everything after "from", such as "ebank_bill where id = 'C1'", and args fill its
		// placeholders.
		return jdbc.queryForObject("select count(*) from " + sql, Integer.class, args);
	}

	protected static String items(String... nos) {
		// Every item is prefixed with a comma, and substring(1) then drops the first one. At least
		// one number is needed, because substring(1) on an empty string throws. The single quotes
		// are accepted by json-lib.
		String json = "";
		for (String no : nos) {
			json += ",{'id':'" + no + "','bill_no':'" + no + "','finance_code':'110000'}";
		}
		return "[" + json.substring(1) + "]";
	}

	protected static String call(MockHttpServletRequestBuilder request, String... params) throws Exception {
		// Params come in name/value pairs, so the count must be even or the last name has no value
		// to read.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request.header("user-agent", "test")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	protected static JSONObject post(String url, String... params) throws Exception {
		return JSONObject.fromObject(call(MockMvcRequestBuilders.post(url), params));
	}

	protected static JSONObject get(String url, String... params) throws Exception {
		return JSONObject.fromObject(call(MockMvcRequestBuilders.get(url), params));
	}
}
