/*
 * Exercises the common query and bill handling endpoints on top of BillTestBase, whose helpers
 * seed bills and send the requests. setUp registers the query, bill handling and pay common
 * controllers. It also adds merge rule r1, which groups 2301 bills of finance 110000 by
 * payee_account_no. The create tests build merged 2301 bills from 5201 or 8202 source bills, and
 * the cancel step removes them again.
 */
package gov.df.f_ebank.controller.common;

import static org.junit.Assert.assertEquals;

import gov.df.f_ebank.controller.common.billhandle.EBankCommonBillHandleController;
import gov.df.f_ebank.controller.common.query.EBankCommonQueryDataController;
import gov.df.f_ebank.controller.pay.BillTestBase;
import gov.df.f_ebank.controller.pay.EbankPayCommonController;

import java.util.Set;
import java.util.TreeSet;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommonControllerTest extends BillTestBase {
	private static final String QUERY = "/df/f_ebank/common/query/";

	@BeforeClass
	public static void setUp() {
		init(EBankCommonQueryDataController.class, EBankCommonBillHandleController.class, EbankPayCommonController.class);
		jdbc.update("insert into ebank_bill_rule values ('r1', '01', '按收款账号', '110000', '2301', 'payee_account_no')");
	}

	@Test
	public void findPage() throws Exception {
		bill("Q1", 0);
		bill("Q2", 0);
		bill("Q3", 1);
		// Status 0 and the Q% condition leave Q1 and Q2. Descending order gives Q2, Q1, and start
		// 1 with length 1 returns the second row, Q1, while recordsTotal stays 2.
		JSONObject page = get(QUERY + "doFind.do", "vt_code", "5201", "finance_code", "110000", "set_year", "2026", "status", "0",
				"condition", "and bill_no like 'Q%'", "order", "order by bill_no desc", "isDataTables", "true", "start", "1", "length", "1");
		assertEquals("2|Q1", page.get("recordsTotal") + "|" + page.getJSONArray("data").getJSONObject(0).get("bill_no"));
		// A pageInfo that is not a size and offset pair is expected to give flag false.
		assertEquals(false, get(QUERY + "doFind.do", "pageInfo", "x").get("flag"));
	}

	@Test
	public void findLog() throws Exception {
		bill("L1", 0);
		post("/df/f_ebank/pay/payCommon/doCommonNext.do", "vt_code", "5201", "billNosAndFinanceCode", items("L1"));
		post("/df/f_ebank/pay/payCommon/doCommonRecall.do", "vt_code", "5201", "billNosAndFinanceCode", items("L1"));
		JSONObject log = get(QUERY + "doFindLog.do", "id", "L1", "finance_code", "110000");
		Set<String> steps = new TreeSet<String>();
		// The TreeSet sorts the entries, so the check does not depend on the order in which the
		// log rows come back.
		for (int i = 0; i < log.getJSONArray("data").size(); i++) {
			JSONObject step = log.getJSONArray("data").getJSONObject(i);
			steps.add(step.get("status_to") + ":" + step.get("action_type"));
		}
		// Next and then recall on L1 should log a NEXT to status 1 and a RECALL to status 0.
		assertEquals("true|[0:RECALL, 1:NEXT]", log.get("flag") + "|" + steps);
	}

	private static JSONObject handle(String action, String vtCode, String oriCode, String items) throws Exception {
		return post("/df/f_ebank/common/billhandle/" + action + ".do", "setYear", "2026", "vtCode", vtCode, "oriCode", oriCode,
				"billnosAndFinanceCode", items);
	}

	@Test
	public void createByBillNosGroupsByRuleAndCancelFrees() throws Exception {
		bill("G1", "5201", 3, 10, "A");
		bill("G2", "5201", 3, 20, "A");
		bill("G3", "5201", 3, 5, "B");
		// G1 and G2 share payee A and merge into one bill of 10 + 20 = 30.00. G3, with payee B,
		// gets its own bill of 5.00.
		assertEquals("1", handle("doCreateBillByBillNos", "2301", "5201", items("G1", "G2", "G3")).get("flag"));
		String no = row("G1", "agent_bill_no"), no3 = row("G3", "agent_bill_no");
		assertEquals(no + "|30.00|A|5201", row(no, "bill_no, amount, payee_account_no, ori_vt_code"));
		assertEquals(no + "|5.00", row("G2", "agent_bill_no") + "|" + row(no3, "amount"));
		// The merged bill keeps one detail line for each source bill.
		assertEquals(2, count("ebank_bill_detail where bill_no = ? and ori_bill_no in ('G1', 'G2')", no));
		// G3 is already linked to a merged bill, so a second create is refused with a message
		// naming that bill.
		assertEquals("单据G3已生成单据" + no3 + "！", handle("doCreateBillByBillNos", "2301", "5201", items("G3")).get("result"));

		// The items here use single-quoted JSON.
		assertEquals("1", handle("doCancelCreateBill", "2301", "5201", "[{'bill_no':'" + no + "','finance_code':'110000'}]").get("flag"));
		// Cancelling deletes the merged bill and its details and clears agent_bill_no on G1. G3's
		// separate merged bill stays.
		assertEquals(0, count("ebank_bill where bill_no = ?", no) + count("ebank_bill_detail where bill_no = ?", no));
		assertEquals("null", row("G1", "agent_bill_no"));
		assertEquals(no3, row("G3", "agent_bill_no"));
	}

	@Test
	public void createBillByOwnTypes() throws Exception {
		bill("H1", "8202", 3, 10, "A");
		// With no oriCode, the source type comes from each item's vt_code, here 8202.
		assertEquals("1", handle("doCreateBill", "2301", null, "[{'bill_no':'H1','finance_code':'110000','vt_code':'8202'}]").get("flag"));
		assertEquals(1, count("ebank_bill where bill_no = ? and ori_vt_code = '8202'", row("H1", "agent_bill_no")));
	}

	@Test
	public void createRefusals() throws Exception {
		bill("K1", "5201", 3, 10, "A");
		bill("K2", "2301", 1, 10, "A");
		// No merge rule exists for type 2399 in finance 110000.
		assertEquals("财政110000未设置凭证类型2399的合单规则！", handle("doCreateBillByBillNos", "2399", "5201", items("K1")).get("result"));
		// K2 is a 2301 bill at status 1. The refusal leaves its row in place.
		assertEquals("单据K2当前状态不能撤销生成！", handle("doCancelCreateBill", "2301", "5201", items("K2")).get("result"));
		assertEquals(1, count("ebank_bill where id = 'K2'"));
	}
}
