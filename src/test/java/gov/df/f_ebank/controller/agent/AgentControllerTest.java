/*
 * Drives the agent controllers through MockMvc on one H2 context built once for the class. Tests
 * seed ebank_bill rows directly and read columns back after each call. They cover syncing pay
 * bills from DXP, building a clearing bill and walking it through register, confirm and their
 * cancels, refusals, refund input and its cancel, and advance clearing with pay trade. Because all
 * tests share the database, each seeds bills under its own bill-number prefix.
 */
package gov.df.f_ebank.controller.agent;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import gov.df.f_ebank.TestWebContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import net.sf.json.JSONArray;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class AgentControllerTest {
	/**
	 * Static, so the context and its database live for the whole class, and rows left by one test
	 * stay visible to the next.
	 */
	private static final WebApplicationContext CTX = TestWebContext.build(EBankAgentCommonController.class,
			EBankClearToAdvanceNoWfController.class);
	private static final MockMvc MVC = MockMvcBuilders.webAppContextSetup(CTX).build();
	private static final JdbcTemplate JDBC = CTX.getBean(JdbcTemplate.class);
	/**
	 * ADV is the base for the clearAdvanceNoWf controller. Tests also reach it through URL plus a
	 * relative path.
	 */
	private static final String URL = "/df/f_ebank/agent/", ADV = URL + "clearAdvanceNoWf/";

	private static JSONObject call(MockHttpServletRequestBuilder request, String... params) throws Exception {
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// Every call adds set_year 2026 and finance_code 110000 after the given parameters.
		return new JSONObject(MVC.perform(request.param("set_year", "2026").param("finance_code", "110000")).andReturn()
				.getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	private static JSONObject p(String path, String... params) throws Exception {
		return call(post(URL + path), params);
	}

	/**
	 * The bill's id equals its bill number. Finance code 110000, year 2026 and voucher type 5201
	 * are fixed.
	 */
	private static void bill(String billNo, int status, int amount, String payer, int advance) {
		JDBC.update("insert into ebank_bill (id, bill_no, finance_code, set_year, vt_code, status, amount, payer_account_no,"
				+ " is_advance) values (?, ?, '110000', 2026, '5201', ?, ?, ?, ?)", billNo, billNo, status, amount, payer, advance);
	}

	/**
	 * column is pasted into the SQL, so callers may pass an expression, as the refund test does.
	 */
	private static Object col(String column, String billNo) {
		return JDBC.queryForObject("select " + column + " from ebank_bill where bill_no = ?", Object.class, billNo);
	}

	/**
	 * items("bill_no", "A", "B") gives
	 * [{"bill_no":"A","finance_code":"110000"},{"bill_no":"B","finance_code":"110000"}].
	 * substring(1) drops the leading comma.
	 */
	private static String items(String key, Object... values) {
		StringBuilder s = new StringBuilder();
		for (Object value : values) {
			s.append(",{\"").append(key).append("\":\"").append(value).append("\",\"finance_code\":\"110000\"}");
		}
		return "[" + s.substring(1) + "]";
	}

	@Test
	public void synPayBillAddsAndUpdates() throws Exception {
		String[] params = { "bgn_date", "2026-12-01", "end_date", "2026-12-03" };
		// The same date range is synced twice. The second run must bring ZF2026120001's amount
		// back to 12000 after it was set to 1, so existing bills are updated rather than added
		// again.
		assertEquals("DXP数据同步成功！", p("doSynPayBill.do", params).get("result"));
		JDBC.update("update ebank_bill set amount = 1 where bill_no = 'ZF2026120001'");
		p("doSynPayBill.do", params);
		assertEquals(Arrays.asList(3, 0, 12000), Arrays.asList(col("status", "ZF2026120001"), col("status", "GWK2026120001"),
				((Number) col("amount", "ZF2026120001")).intValue()));
		// Three account flow rows overall and two details for GWK2026120001 are expected after
		// both syncs.
		assertEquals(Arrays.asList(3, 2), JDBC.queryForList("select count(*) from ebank_account_flow union all"
				+ " select count(*) from ebank_bill_detail where bill_no = 'GWK2026120001'", Integer.class));
	}

	@Test
	public void agentBillCreateFindConfirmAndBack() throws Exception {
		bill("AV1", 3, 100, "P1", 0);
		bill("AV2", 3, 50, "P1", 0);
		bill("AV3", 3, 30, "P2", 0);
		JDBC.update("insert into ebank_bill_detail (id, bill_id, amount) values ('AV1-1', 'AV1', 100)");
		// AV1 and AV2 share payer P1 and AV3 has P2. The next asserts show AV1 and AV2 in one
		// clearing bill of 100 + 50 = 150 with two detail rows.
		assertEquals("1", p("doCreateAgentBill.do", "vtCode", "2301", "billnosAndFinanceCode",
				items("bill_no", "AV1", "AV2", "AV3")).get("flag"));
		// The clearing bill is a bill row too, found by the number written into AV1's
		// agent_bill_no. Its id feeds the later steps.
		String no = (String) col("agent_bill_no", "AV1"), ids = items("id", JDBC.queryForObject("select id from ebank_bill"
				+ " where bill_no = ?", String.class, no));
		assertEquals(Arrays.asList(no, 150), Arrays.asList(col("agent_bill_no", "AV2"), ((Number) col("amount", no)).intValue()));
		assertEquals(2, p("dofindPayDetailDataByAgentBillNO.do", "bill_no", no).getJSONArray("detailList").length());
		// The collect view returns the detail rows of the grouped bills, here AV1's single detail
		// AV1-1.
		assertEquals("AV1-1", p("dofindPayCollectDataByAgentBillNO.do", "bill_no", no).query("/detailList/0/id"));
		// Pairs of action and expected clearing-bill status: Register 1, Confirm 4, CancelConfirm
		// 1, CancelRegister 0. Paid bill AV2 stays 3 except right after Confirm (i == 2), when it
		// is 4.
		String[] steps = { "Register", "1", "Confirm", "4", "CancelConfirm", "1", "CancelRegister", "0" };
		for (int i = 0; i < steps.length; i += 2) {
			assertEquals("1", p("do" + steps[i] + "AgentBill.do", "vt_code", "2301", "billIdsAndFinanceCode", ids).get("flag"));
			assertEquals(steps[i], Arrays.asList(Integer.valueOf(steps[i + 1]), i == 2 ? 4 : 3), Arrays.asList(col("status", no),
					col("status", "AV2")));
		}
		// Backing out deletes the clearing bill, clears AV1's agent_bill_no and keeps the old
		// number in agent_bill_no_old.
		assertEquals("1", p("doBackAgentBill.do", "vt_code", "2301", "billIdsAndFinanceCode", ids).get("flag"));
		assertEquals(Arrays.asList(null, no), Arrays.asList(col("agent_bill_no", "AV1"), col("agent_bill_no_old", "AV1")));
		assertEquals(0, JDBC.queryForList("select * from ebank_bill where bill_no = ?", no).size());
		// The original pay data is keyed "finance#clearing number" and lists AV1 and AV2 as
		// "bill#finance". AV3 does not appear.
		assertEquals(Collections.singletonMap("110000#" + no, Arrays.asList("AV1#110000", "AV2#110000")), CTX.getBean(
				EBankAgentCommonController.class).getOriginalPayData(JSONArray.fromObject(items("bill_no", "AV1", "AV2", "AV3")), "2026"));
	}

	@Test
	public void agentBillRefusals() throws Exception {
		// A bill with status 1 is refused, and the message names it.
		bill("AR1", 1, 10, "P1", 0);
		assertEquals("支付凭证AR1不是未清算的已支付凭证，不能生成清算单！", p("doCreateAgentBill.do", "vtCode", "2301",
				"billnosAndFinanceCode", items("bill_no", "AR1")).get("result"));
		// AR2 exists with status 0, and confirming it must fail with flag "0" and leave its status
		// at 0.
		JDBC.update("insert into ebank_bill (id, bill_no, finance_code, vt_code, status) values ('AR2', 'AR2', '110000', '2301', 0)");
		JSONObject res = p("doConfirmAgentBill.do", "vt_code", "2301", "billIdsAndFinanceCode", items("id", "AR2"));
		assertEquals(Arrays.asList("0", "清算单AR2不存在或状态不符，不能确认！", 0), Arrays.asList(res.get("flag"), res.get("result"),
				col("status", "AR2")));
	}

	@Test
	public void refundAgentInputAndCancel() throws Exception {
		bill("AF1", 3, 10, "P1", 0);
		// Refund input stores the dictate number, message number and entrust date on the bill.
		String[] params = { "vtCode", "5201", "billnosAndFinanceCode", items("bill_no", "AF1"), "pay_dictate_no", "D1", "pay_msg_no",
				"M1", "pay_entrust_date", "2026-12-05" };
		assertEquals("1", p("doRefundAgentInput.do", params).get("flag"));
		assertEquals("D1M12026-12-05", col("pay_dictate_no || pay_msg_no || pay_entrust_date", "AF1"));
		// Arrays.copyOf keeps only vtCode and the bill list, which is all the cancel needs to
		// clear the stored fields.
		assertEquals("1", p("doCancelRefundAgentInput.do", Arrays.copyOf(params, 4)).get("flag"));
		assertEquals(null, col("pay_dictate_no", "AF1"));
		// An unknown bill number answers flag "0".
		assertEquals("0", p("doRefundAgentInput.do", "vtCode", "5201", "billnosAndFinanceCode", items("bill_no", "AF9")).get("flag"));
	}

	@Test
	public void advanceClearingAndPayTrade() throws Exception {
		// Both bills are advance bills (is_advance 1) with status 3, so the query filtered on
		// status 3 and bill_no like 'AD%' counts 2.
		bill("AD1", 3, 100, "110100000001", 1);
		bill("AD2", 3, 800, "110100000002", 1);
		String adv = "clearAdvanceNoWf/doClearToAdvance", k = "billNosAndFinanceCode", ad1 = items("bill_no", "AD1"), both = items("bill_no", "AD1", "AD2");
		assertEquals(2, call(get(ADV + "doQueryAgentBill.do"), "status", "3", "pageInfo", "10,0", "condition", "bill_no like 'AD%'").get("recordsTotal"));
		assertEquals("消账成功！", p(adv + "Confirm.do", k, ad1).get("result"));
		JSONObject again = p(adv + "Confirm.do", k, ad1);
		// A second confirm is refused with success "1" and a message, and AD1 keeps status 4 from
		// the first confirm.
		assertEquals(Arrays.asList("1", "借款单AD1状态不符，不能消账！", 4), Arrays.asList(again.get("success"), again.get("result"), col("status", "AD1")));
		p(adv + "CancelConfirm.do", k, ad1);
		assertEquals(3, col("status", "AD1"));
		// After cancelling, the recount rows for AD1 include one with clear_type "-1" at index 1.
		assertEquals("-1", call(get(ADV + "doQueryClearmoneyRecount.do"), "bill_no", "AD1", "pageInfo", "10,0").query("/data/1/clear_type"));
		// AD1's trade succeeds and AD2's reports insufficient balance. Both outcomes come back in
		// one message.
		assertEquals("AD1：交易成功；AD2：余额不足；", p(adv + "PayTrade.do", k, both).get("result"));
		// Clearing AD1's trade_state checks that PayQuery writes it back: "1" for the success and
		// "0" for the failure.
		JDBC.update("update ebank_bill set trade_state = null where bill_no = 'AD1'");
		assertEquals("AD1：交易成功；AD2：余额不足；", p(adv + "PayQuery.do", k, both).get("result"));
		assertEquals(Arrays.asList("1", "0"), Arrays.asList(col("trade_state", "AD1"), col("trade_state", "AD2")));
	}
}
