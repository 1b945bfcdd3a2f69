/*
 * Checks the plan-query endpoints that total bills into balance groups and list the vouchers
 * behind a group. A balance configuration for account kind 11 groups by agency_code and
 * fund_type_code. Five bills of several voucher types, agencies and finance codes are inserted
 * once before the test, and every request gets the same finance code, year and page settings from
 * call.
 */
package gov.df.f_ebank.controller.planQuery;

import static org.junit.Assert.assertEquals;

import gov.df.f_ebank.TestWebContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class PlanQueryControllerTest {
	private static final WebApplicationContext CTX = TestWebContext.build(EBankPlanQueryController.class);
	private static final MockMvc MVC = MockMvcBuilders.webAppContextSetup(CTX).build();
	private static final JdbcTemplate JDBC = CTX.getBean(JdbcTemplate.class);

	/**
	 * Params come as name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException;
	 * finance_code 110000, set_year 2026 and pageInfo "10,0" are appended after the caller's
	 * pairs.
	 */
	private static JSONObject call(String path, String... params) throws Exception {
		MockHttpServletRequestBuilder request = MockMvcRequestBuilders.get("/df/f_ebank/planQuery/" + path);
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return new JSONObject(MVC.perform(request.param("finance_code", "110000").param("set_year", "2026").param("pageInfo", "10,0"))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	@BeforeClass
	public static void bills() {
		JDBC.update("insert into ebank_balance_conf (chr_id, chr_code, chr_name, finance_code, account_kind, ele_codes)"
				+ " values ('c1', '01', '零余额', '110000', '11', 'agency_code,fund_type_code')");
		// Each row is id (also bill_no), vt_code, status, amount, agency_code, finance_code; Q5 is
		// under 120000 and so falls outside every query.
		Object[][] bills = { { "Q1", "5106", 0, 1000, "001", "110000" }, { "Q2", "5106", 2, 500, "002", "110000" },
				{ "Q3", "5201", 3, 300, "001", "110000" }, { "Q4", "8202", 0, 100, "001", "110000" }, { "Q5", "5201", 3, 50, "001", "120000" } };
		for (Object[] bill : bills) {
			JDBC.update("insert into ebank_bill (id, bill_no, vt_code, status, amount, agency_code, finance_code, set_year, fund_type_code)"
					+ " values (?, ?, ?, ?, ?, ?, ?, 2026, '1')", bill[0], bill[0], bill[1], bill[2], bill[3], bill[4], bill[5]);
		}
	}

	@Test
	public void balancesByGroupAndTheirPlanVouchers() throws Exception {
		JSONArray rows = call("doQueryBalanceLimit.do", "ele", "[]", "account_kind", "11").getJSONArray("data");
		// sum_id is agency_code#fund_type_code. Group 001#1 yields 700: Q1 (5106, 1000) minus Q3
		// (5201, 300), with Q4 (8202, 100) not counted. Group 002#1 yields Q2's 500.
		assertEquals(Arrays.asList(2, "001#1", 700, "002#1", 500), Arrays.asList(rows.length(), rows.query("/0/sum_id"),
				rows.getJSONObject(0).getInt("balance_amount"), rows.query("/1/sum_id"), rows.getJSONObject(1).getInt("balance_amount")));
		// An ele filter on agency_code 002 narrows the result to that one group.
		JSONObject res = call("doQueryBalanceLimit.do", "ele", "[{\"ele_code\":\"agency_code\",\"ele_value\":\"002\"}]", "account_kind", "11");
		assertEquals(Arrays.asList(1, "002#1"), Arrays.asList(res.get("recordsTotal"), res.query("/data/0/sum_id")));
		// Only Q1 is listed for 001#1, so the 5201 and 8202 bills in the group are not returned as
		// plan vouchers.
		res = call("doQueryPlanVoucher.do", "sum_id", "001#1", "account_kind", "11");
		assertEquals(Arrays.asList(1, "Q1"), Arrays.asList(res.get("recordsTotal"), res.query("/data/0/bill_no")));
		// An account kind with no configuration returns flag false and a message instead of data.
		res = call("doQueryBalanceLimit.do", "ele", "[]", "account_kind", "99");
		assertEquals(Arrays.asList(false, "账户类型99未配置额度要素！"), Arrays.asList(res.get("flag"), res.get("result")));
	}
}
