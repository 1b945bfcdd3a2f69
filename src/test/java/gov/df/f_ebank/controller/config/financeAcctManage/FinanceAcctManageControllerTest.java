/*
 * Drives the finance account controller's JSON endpoints through one shared JsonMvcCalls helper
 * and checks the results against rows seeded once into ebank_account. The static block inserts
 * three accounts for finance code 110000, with types 1, 2 and 3, and one account for 120000.
 * Because of this, results filtered to 110000 can never contain T1. Tests that write data use
 * their own rows, N1 and D1, so the seeded accounts that other tests count stay as they are.
 * Results are compared as strings that join builds from one field of each returned row, separated
 * by spaces.
 */
package gov.df.f_ebank.controller.config.financeAcctManage;

import static gov.df.f_ebank.controller.JsonMvcCalls.join;
import static org.junit.Assert.assertEquals;

import gov.df.f_ebank.controller.JsonMvcCalls;

import java.util.Map;

import org.junit.Test;

public class FinanceAcctManageControllerTest {
	/**
	 * The static block below uses web.jdbc, so this initializer must stay above it; static
	 * initializers run in textual order.
	 */
	static JsonMvcCalls web = new JsonMvcCalls(FinanceAcctManageController.class, "/df/f_ebank/financeAcctManage/");

	static {
		web.jdbc.update("insert into ebank_account (chr_id, account_no, account_name, account_type, finance_code) values"
				+ " ('a1', 'A1', '北京国库', '1', '110000'), ('a2', 'A2', '北京零余额', '2', '110000'),"
				+ " ('a3', 'A3', '单位零余额', '3', '110000'), ('t1', 'T1', '天津国库', '1', '120000')");
	}

	/**
	 * Posts the job with a finance code and an account-type value and joins the account_no of each
	 * row under "result". For example, 110000 with "1,2" gives "A1 A2".
	 */
	static String account(String job, String financeCode, String accountType) throws Exception {
		return join(web.post(job, "finance_code", financeCode, "accountType", accountType).get("result"), "account_no");
	}

	@Test
	public void getGridData() throws Exception {
		// The name filter matches A2 and A3, whose names both contain the searched text. The empty
		// bank_code does not narrow the result.
		Map r = web.post("getGridData.do", "finance_code", "110000", "account_name", "零余额", "bank_code", "");
		assertEquals("0 A2 A3", r.get("errorCode") + " " + join(r.get("dataDetail"), "account_no"));
	}

	@Test
	public void getAccountType() throws Exception {
		assertEquals("1 2 3 4", join(web.post("getAccountType.do").get("dataDetail"), "chr_code"));
	}

	@Test
	public void getBankTree() throws Exception {
		assertEquals("bank-102 bank-105", join(web.post("getBankTree.do").get("dataDetail"), "chr_id"));
	}

	@Test
	public void updateRecSqlInsertsThenUpdates() throws Exception {
		// With no chr_id the endpoint inserts a new row, so its generated id must be read back
		// from the table.
		web.post("updateRecSql.do", "account_no", "N1", "account_name", "新账户");
		String sql = "select chr_id from ebank_account where account_no = 'N1' and enabled = 1";
		String id = web.jdbc.queryForObject(sql, String.class);
		// Sending the same chr_id a second time must update that row. The next query shows it is
		// still one row with the new name, not a second copy.
		assertEquals("0", web.post("updateRecSql.do", "chr_id", id, "account_no", "N1", "account_name", "改名").get("errorCode"));
		assertEquals(id, web.jdbc.queryForObject(sql + " and account_name = '改名'", String.class));
	}

	@Test
	public void delRecSql() throws Exception {
		web.jdbc.update("insert into ebank_account (chr_id, account_no) values ('d1', 'D1')");
		assertEquals("0", web.post("delRecSql.do", "chr_id", "d1").get("errorCode"));
		assertEquals(0, web.jdbc.queryForList("select * from ebank_account where chr_id = 'd1'").size());
	}

	@Test
	public void getAccountTakesListedTypesOrAll() throws Exception {
		// A comma list selects those types. An empty value returns every type for the finance
		// code.
		assertEquals("A1 A2", account("getAccount.do", "110000", "1,2"));
		assertEquals("A1 A2 A3", account("getAccount.do", "110000", ""));
	}

	@Test
	public void getAccountForSingleTypeTakesExactlyThatType() throws Exception {
		assertEquals("A1", account("getAccountForSingleType.do", "110000", "1"));
		// This endpoint matches one type exactly, so the list "1,2" finds nothing and joins to an
		// empty string.
		assertEquals("", account("getAccountForSingleType.do", "110000", "1,2"));
	}
}
