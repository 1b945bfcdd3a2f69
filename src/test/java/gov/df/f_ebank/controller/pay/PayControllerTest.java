/*
 * Tests the pay-common, refund and collection controllers on top of BillTestBase, all in one
 * context built in setUp. Each test seeds bills under its own numbers, sends them through an
 * action, and checks the status via row and the workflow log via count. The transitions shown are:
 * next 0→1, recall 1→0, pay 1→3, and process-back or refund-cancel to -1. Bills in a state an
 * action does not accept are refused with nothing changed. Refund input creates a new 2202 bill
 * linked to the original through ori_bill_no.
 */
package gov.df.f_ebank.controller.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

public class PayControllerTest extends BillTestBase {
	private static final String URL = "/df/f_ebank/pay/payCommon/", REFUND = "/df/f_ebank/pay/payRefund/", IDS = "billIdsAndFinanceCode",
			NOS = "billNosAndFinanceCode", COLLECTION = "/df/f_ebank/pay/collection/";

	@BeforeClass
	public static void setUp() {
		init(EbankPayCommonController.class, EBankPayRefundController.class, EBankPayCollectionController.class);
	}

	private static JSONObject pay(String action, String... params) throws Exception {
		return post(URL + action + ".do", params);
	}

	/**
	 * Sends type 5201 and identifies the bills under the bill-number key.
	 */
	private static JSONObject byNos(String action, String... nos) throws Exception {
		return pay(action, "vt_code", "5201", NOS, items(nos));
	}

	@Test
	public void nextRecallDeleteAndReject() throws Exception {
		// N1 goes to status 1 and back to 0, then is deleted together with its detail line. B1 at
		// status 1 is sent back to -1.
		bill("N1", 0);
		bill("B1", 1);
		assertEquals("1", byNos("doCommonNext", "N1").get("success"));
		assertEquals("1", row("N1", "status"));
		assertEquals("1", byNos("doCommonRecall", "N1").get("success"));
		assertEquals("0", row("N1", "status"));
		assertEquals("1", byNos("doDelete", "N1").get("success"));
		assertEquals(0, count("ebank_bill_detail where bill_id = 'N1'") + count("ebank_bill where id = 'N1'"));
		assertEquals("1", byNos("doProcessBack", "B1").get("success"));
		assertEquals("-1", row("B1", "status"));
	}

	@Test
	public void backCZSendsNoticeAndDeletes() throws Exception {
		bill("C1", 1);
		// Sending back deletes the bill. The loop looks through the outbox files for the one
		// holding this advice text, since other files may be there too, and checks that it names
		// bill C1. The directory has to exist, because listFiles returns null otherwise.
		assertEquals("退回成功！", pay("doBackCZ", "advice", "收款人有误", NOS, items("C1")).get("result"));
		assertEquals(0, count("ebank_bill where id = 'C1'"));
		String sent = "";
		for (File file : new File("target/assp/outbox/CZ").listFiles()) {
			String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			sent = text.contains("收款人有误") ? text : sent;
		}
		assertTrue(sent.contains("\"bill_no\":\"C1\""));
	}

	@Test
	public void payWritesLog() throws Exception {
		bill("P1", 1);
		assertEquals("支付成功！", pay("doCommonPay", IDS, items("P1")).get("result"));
		// The log row records action NEXT from 1 to 3, the user id and the bill type.
		assertEquals(1, count("ebank_wf_log where bill_id = 'P1' and action_type = 'NEXT' and status_from = 1 and status_to = 3"
				+ " and user_id = 'u001' and vt_code = '5201'"));
	}

	@Test
	public void advanceAndCancel() throws Exception {
		bill("A1", 1);
		bill("A2", 1);
		// The payee JSON carries a null name and an empty bank number. A1 receives account 6333,
		// while A2, sent "{}", keeps 6222.
		String payee = "{'payee_account_no':'6333','payee_account_name':null,'payee_bank_no':''}";
		assertEquals("垫款成功！", pay("doAdvance", "payeeMessage", payee, IDS, items("A1")).get("result"));
		assertEquals("垫款成功！", pay("doAdvanceNew", "payeeMessage", "{}", IDS, items("A2")).get("result"));
		assertEquals("3|1|6333|3|6222", row("A1", "status, is_advance, payee_account_no") + "|" + row("A2", "status, payee_account_no"));
		// With isRet 1, A1 goes to -1 and a RECALL log is written. With isRet 0, A2 goes back to
		// 1. is_advance is cleared on both.
		pay("doCancelAdvance", "isRet", "1", IDS, items("A1"));
		assertEquals("垫款退回成功！", pay("doCancelAdvance", "vt_code", "2203", "isRet", "0", IDS, items("A2")).get("result"));
		assertEquals("-1|0|1|0", row("A1", "status, is_advance") + "|" + row("A2", "status, is_advance"));
		assertEquals(1, count("ebank_wf_log where bill_id = 'A1' and status_to = -1 and action_type = 'RECALL'"));
	}

	@Test
	public void cancelRefund() throws Exception {
		bill("R1", 3);
		assertEquals("支付退回成功！", pay("doCancelRefund", IDS, items("R1")).get("result"));
		assertEquals("-1", row("R1", "status"));
	}

	@Test
	public void agentBusinessNo() throws Exception {
		bill("S1", 1);
		bill("S2", 1);
		// S1 receives LS01 through the batch call and S2 receives LS02 singly, and both reach
		// status 3. Recalling S2 returns it to 1 and clears its number.
		assertEquals("补录交易流水号成功！", pay("doBatchAgentBusinessNoNext", "agentBusinessNo", "LS01", IDS, items("S1")).get("result"));
		String[] s2 = { "agentBusinessNo", "LS02", "bill_no", "S2", "finance_code", "110000" };
		assertEquals(true, pay("doInputAgentBusinessNoNext", s2).get("flag"));
		assertEquals("3|LS01|3|LS02", row("S1", "status, agent_business_no") + "|" + row("S2", "status, agent_business_no"));
		assertEquals("撤销成功", pay("doAgentBusinessNoRecall", s2).get("result"));
		assertEquals("1|null", row("S2", "status, agent_business_no"));
	}

	@Test
	public void leadout() throws Exception {
		bill("E1", 3);
		String text = call(MockMvcRequestBuilders.post(URL + "leadout.do"), "id", "E1", "financeCode", "110000", "set_year", "2026");
		// The export begins with the bill line, then CRLF, then the detail line, with amounts
		// given two decimals. The full text is the failure message, so a mismatch shows it.
		assertTrue(text, text.startsWith("E1||100.00|||1\r\n6222|张三||100.00|"));
	}

	@Test
	public void wrongStatusRefusedAndNothingHalfDone() throws Exception {
		bill("W1", 0);
		bill("W2", 3);
		// W2 at status 3 cannot be sent, so the whole call fails, W1 stays at 0 and no log row is
		// written for it. W1 at 0 cannot be paid, sending W2 back returns an empty object and
		// keeps the bill, and deleting an unknown number reports that it does not exist.
		JSONObject next = byNos("doCommonNext", "W1", "W2");
		assertEquals("0|单据W2当前状态不能发送！", next.get("success") + "|" + next.get("result"));
		assertEquals("0", row("W1", "status"));
		assertEquals(0, count("ebank_wf_log where bill_id = 'W1'"));
		assertEquals("支付失败，具体原因：单据W1当前状态不能支付！", pay("doCommonPay", IDS, items("W1")).get("result"));
		assertTrue(pay("doBackCZ", "advice", "x", NOS, items("W2")).isEmpty());
		assertEquals(1, count("ebank_bill where id = 'W2'"));
		assertEquals("单据NOPE不存在！", byNos("doDelete", "NOPE").get("result"));
	}

	/**
	 * Refunds a detail line by a given amount. With all = "1", it refunds whatever is still
	 * refundable on the line.
	 */
	private static JSONObject refund(String line, String money, String all) throws Exception {
		return post(REFUND + "doPayRefundInput.do", "vt_code", "2202", "refundReasion", "重复支付", "refundMoney", money, "isBatchAllRefund", all,
				IDS, "[{'id':'" + line + "','finance_code':'110000'}]");
	}

	@Test
	public void refundInputAndDetail() throws Exception {
		bill("O1", 3);
		// A refund of 30 against O1-1 (100) creates a 2202 bill at status 0 for 30.00 that keeps
		// the reason and the original type, plus one detail line pointing back to O1-1. That
		// leaves 70 refundable.
		assertEquals("1", refund("O1-1", "30", "0").get("success"));
		String id = jdbc.queryForObject("select id from ebank_bill where ori_bill_no = 'O1'", String.class);
		assertEquals("2202|0|30.00|重复支付|5201", row(id, "vt_code, status, amount, remark, ori_vt_code"));
		assertEquals(1, count("ebank_bill_detail where bill_id = ? and ori_detail_id = 'O1-1'", id));
		JSONObject line = get(REFUND + "getOriBillDetail.do", "bill_no", "O1", "ori_vt_code", "5201", "finance_code", "110000", "order",
				"order by d.id").getJSONArray("data").getJSONObject(0);
		assertEquals("O1-1|70.0", line.get("id") + "|" + line.get("refundable_amount"));
	}

	@Test
	public void refundAboveRestRefused() throws Exception {
		bill("O2", 3);
		// After 60 is refunded, 40 remains, so 50 is refused. The all-refund takes the remaining
		// 40. A second all-refund finds nothing left and fails, so two refund bills exist.
		assertEquals("1", refund("O2-1", "60", "0").get("success"));
		assertEquals("退款金额50须大于0且不超过可退金额40.00！", refund("O2-1", "50", "0").get("error"));
		assertEquals("1", refund("O2-1", "", "1").get("success"));
		assertEquals("0", refund("O2-1", "", "1").get("success"));
		assertEquals(2, count("ebank_bill where ori_bill_no = 'O2'"));
	}

	@Test
	public void refundNextCancelAndDelete() throws Exception {
		// T1 is created directly as a 2202 bill at status 0 for 10, and then sent forward,
		// cancelled back to 0 and deleted.
		bill("T1", "2202", 0, 10, "6222");
		String[] t1 = { "vt_code", "2202", IDS, items("T1") };
		assertEquals("1", post(REFUND + "doCommonRefundNext.do", t1).get("success"));
		assertEquals("1", row("T1", "status"));
		assertEquals("1", post(REFUND + "doCancelRefundCheck.do", t1).get("success"));
		assertEquals("0", row("T1", "status"));
		assertEquals("1", post(REFUND + "doRefundDelete.do", t1).get("success"));
		assertEquals(0, count("ebank_bill where id = 'T1'"));
	}

	@Test
	public void collectionBillInputAndDelete() throws Exception {
		// The amount 88.5 is stored as 88.50. The delete call uses its own key,
		// "billnosAndFinanceCode", which is spelled differently from NOS.
		String info = "[{'bill_no':'SK1','finance_code':'110000','amount':'88.5','payer_account_name':'某单位','remark':null,'note':'x'}]";
		assertEquals("1", post(COLLECTION + "doCollectionBillInput.do", "info", info, "vtCode", "3101").get("success"));
		assertEquals("3101|0|88.50|某单位", row("SK1", "vt_code, status, amount, payer_account_name"));
		assertEquals("1", post(COLLECTION + "doCollectionBillDelete.do", "billnosAndFinanceCode", items("SK1")).get("success"));
		assertEquals(0, count("ebank_bill where bill_no = 'SK1'"));
	}
}
