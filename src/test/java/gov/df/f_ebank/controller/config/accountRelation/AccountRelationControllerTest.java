/*
 * Checks account flow reconciliation through JsonMvcCalls, against flows seeded once for accounts
 * C1 and C2. rec_status 1 with a rec_id marks a flow as balanced; rec_status 0 with no rec_id
 * marks one still waiting. Tests that change rows either restore them or leave them untouched, so
 * results do not depend on test order.
 */
package gov.df.f_ebank.controller.config.accountRelation;

import static gov.df.f_ebank.controller.JsonMvcCalls.join;
import static org.junit.Assert.assertEquals;

import gov.df.f_ebank.controller.JsonMvcCalls;

import java.util.Map;

import org.junit.Test;

public class AccountRelationControllerTest {
	static JsonMvcCalls web = new JsonMvcCalls(AccountRelationController.class, "/df/f_ebank/accountRelation/");

	static {
		web.jdbc.update("insert into ebank_account_flow (id, account_no, trans_date, flow_type, rec_status, rec_id)"
				+ " values ('f1', 'C1', '2026-01-05', 1, 0, null), ('f2', 'C1', '2026-01-06', 2, 0, null),"
				+ " ('f3', 'C1', '2026-02-01', 1, 1, 'r0'), ('f4', 'C1', '2026-01-07', 1, 1, 'r1'),"
				+ " ('g1', 'C2', '2026-01-05', 1, 0, null), ('g2', 'C2', '2026-01-05', 2, 0, null),"
				+ " ('g3', 'C2', '2026-01-05', 1, 1, 'r2')");
	}

	static String state(String id) {
		// Renders "status rec_id", with "-" when there is no rec_id, for example "0 -" or "1 r2".
		return web.jdbc.queryForObject("select rec_status || ' ' || coalesce(rec_id, '-') from ebank_account_flow"
				+ " where id = ?", String.class, id);
	}

	@Test
	public void getAccountDataGivesBalancedAndAdjustmentsOfPeriod() throws Exception {
		// In January, f1 (type 1, waiting) is left out and f3 falls outside the period, leaving f2
		// and f4.
		assertEquals("f2 f4", join(web.post("getAccountData.do", "account_no", "C1", "start_date", "2026-01-01", "end_date",
				"2026-01-31").get("dataDetail"), "id"));
	}

	@Test
	public void getAccountRelationDataGivesWaiting() throws Exception {
		assertEquals("f1 f2", join(web.post("getAccountRelationData.do", "account_no", "C1").get("dataDetail"), "id"));
	}

	@Test
	public void updateRecSqlBalancesThenUndoes() throws Exception {
		assertEquals("0", web.post("updateRecSql.do", "ids", "g1,g2").get("errorCode"));
		// substring(2) drops the "1 " prefix to get the new rec_id, which g2 must share.
		String recId = state("g1").substring(2);
		assertEquals("1 " + recId, state("g2"));
		// Posting that rec_id undoes the balancing of both flows, while g3 keeps r2.
		web.post("updateRecSql.do", "rec_id", recId);
		assertEquals("0 - 0 - 1 r2", state("g1") + " " + state("g2") + " " + state("g3"));
	}

	@Test
	public void balancingABalancedFlowChangesNothing() throws Exception {
		// f3 is already balanced, so the request fails and f1 stays waiting as well.
		assertEquals("流水f3不存在或已平账！", web.post("updateRecSql.do", "ids", "f1,f3").get("result"));
		assertEquals("0 - 1 r0", state("f1") + " " + state("f3"));
	}
}
