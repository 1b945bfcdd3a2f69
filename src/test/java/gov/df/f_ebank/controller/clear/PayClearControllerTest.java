/*
 * Drives the pay clear controller through MockMvc: the load endpoints for progress bills, their
 * vouchers and detail lines, then confirm and call back. progress(p) seeds a type 2301 progress
 * bill at status 2 for 30. It also seeds two 5201 vouchers at status 3 for 10 and 20 that point to
 * it through agent_bill_no. call adds the finance code, the year, paging and vtCode 2301 to every
 * request.
 */
package gov.df.f_ebank.controller.clear;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import gov.df.f_ebank.TestWebContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class PayClearControllerTest {
	/**
	 * These fields are built when the class loads, so no setup method is needed.
	 */
	private static final WebApplicationContext CTX = TestWebContext.build(EBankPayClearController.class);
	private static final MockMvc MVC = MockMvcBuilders.webAppContextSetup(CTX).build();
	private static final JdbcTemplate JDBC = CTX.getBean(JdbcTemplate.class);
	private static final String URL = "/df/f_ebank/pay/payClear/";

	private static Object first(MockHttpServletRequestBuilder request, String... params) throws Exception {
		// Returns the id of the first data row, found through the JSON pointer /data/0/id.
		return call(request, params).query("/data/0/id");
	}

	private static JSONObject call(MockHttpServletRequestBuilder request, String... params) throws Exception {
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// The builder is changed in place, and the year is sent under both set_year and setYear.
		return new JSONObject(MVC.perform(request.param("finance_code", "110000").param("set_year", "2026").param("setYear", "2026")
				.param("pageInfo", "10,0").param("vtCode", "2301")).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	private static Object statuses() {
		// Ordering by bill_no gives the progress bill first, then V1, then V2, for example PB2,
		// PB2-V1, PB2-V2.
		return JDBC.queryForList("select status from ebank_bill where bill_no like 'PB2%' order by bill_no", Integer.class);
	}

	private static void progress(String p) {
		String insert = "insert into ebank_bill (id, bill_no, finance_code, set_year, vt_code, status, amount, agent_bill_no)"
				+ " values (?, ?, '110000', 2026, ?, ?, ?, ?)";
		JDBC.update(insert, p, p, "2301", 2, 30, null);
		JDBC.update(insert, p + "-V1", p + "-V1", "5201", 3, 10, p);
		JDBC.update(insert, p + "-V2", p + "-V2", "5201", 3, 20, p);
		// Only the progress bill and V1 get a detail line of 10; V2 has none.
		JDBC.update("insert into ebank_bill_detail (id, bill_id, amount) values (?, ?, 10), (?, ?, 10)", p + "-1", p, p + "-V1-1", p + "-V1");
	}

	@Test
	public void loadsProgressBillsVouchersAndLines() throws Exception {
		progress("PB1");
		assertEquals("PB1", first(get(URL + "loadPayClearBillData.do"), "status", "2", "condition", "bill_no like 'PB1%'"));
		assertEquals("PB1-1", first(get(URL + "loadPayClearDetailData.do"), "bill_no", "PB1"));
		// Ordering by amount desc puts PB1-V2 (20) ahead of PB1-V1 (10), so V2 is the first row.
		assertEquals("PB1-V2", first(get(URL + "loadPayClearNoteData.do"), "status", "3", "condition", "bill_no like 'PB1%'",
				"isDataTables", "true", "start", "0", "length", "10", "order", "amount desc"));
		assertEquals("PB1-V1-1", first(get(URL + "loadPayClearNoteDetailData.do"), "id", "PB1-V1"));
	}

	@Test
	public void confirmAndCallBack() throws Exception {
		progress("PB2");
		// one lacks its closing bracket. one + "]" is the single-item array, and two appends the
		// unknown PX9 item plus the bracket.
		String one = "[{\"bill_no\":\"PB2\",\"finance_code\":\"110000\"}", two = one + ",{\"bill_no\":\"PX9\",\"finance_code\":\"110000\"}]";
		assertEquals("进度单PX9不存在或状态不符，不能确认；", call(post(URL + "doConfirmAgentBill.do"), "billnosAndFinanceCode", two).get("result"));
		// The missing PX9 is reported, yet PB2 and both its vouchers still move to status 4.
		assertEquals(Arrays.asList(4, 4, 4), statuses());
		assertEquals("1", call(post(URL + "doCallBackAgentBill.do"), "billnosAndFinanceCode", one + "]").get("flag"));
		// Calling back returns all three rows to their seeded statuses of 2, 3 and 3.
		assertEquals(Arrays.asList(2, 3, 3), statuses());
		JSONObject again = call(post(URL + "doCallBackAgentBill.do"), "billnosAndFinanceCode", one + "]", "isBH", "1");
		// PB2 is back at status 2, so a second call back with isBH "1" is refused with flag "0".
		assertEquals(Arrays.asList("0", "进度单PB2未清算，不能回退；"), Arrays.asList(again.get("flag"), again.get("result")));
	}
}
