/*
 * Tests the payee-bank-number controller through JsonMvcCalls: lookup lists of banks, provinces
 * and cities; paging through payee banks; saving and deleting bank numbers; and writing a chosen
 * bank onto a bill or a detail line. The static block seeds three payee banks: 1021 in province 11
 * and 1022 in province 12, both under 102, and 1051 in province 11 under 105. It also seeds bill
 * b1 and its detail line d1.
 */
package gov.df.f_ebank.controller.pay;

import static gov.df.f_ebank.controller.JsonMvcCalls.join;
import static org.junit.Assert.assertEquals;

import gov.df.f_ebank.controller.JsonMvcCalls;

import java.util.Map;

import org.junit.Test;

public class EBankInputPayeeBankNoControllerTest {
	static JsonMvcCalls web = new JsonMvcCalls(EBankInputPayeeBankNoController.class, "/df/f_ebank/pay/InputPayeeBankNo/");

	static {
		// The insert has no column list, so the values must follow the table's column order.
		web.jdbc.update("insert into ebank_payee_bank values ('1021', '工行北京', '11', '北京', '1100', '北京市', '102', '工行'),"
				+ " ('1022', '工行天津', '12', '天津', '1200', '天津市', '102', '工行'),"
				+ " ('1051', '建行东城', '11', '北京', '1101', '东城区', '105', '建行')");
		web.jdbc.update("insert into ebank_bill (id, bill_no) values ('b1', 'PB001')");
		web.jdbc.update("insert into ebank_bill_detail (id, bill_id) values ('d1', 'b1')");
	}

	/**
	 * Joins the given field of each row under "data".
	 */
	static String data(String job, String key, String... params) throws Exception {
		return join(web.get(job, params).get("data"), key);
	}

	/**
	 * Used to list every number matching a SQL condition fragment.
	 */
	static String numbers(String condition) throws Exception {
		return data("getPayeeBank.do", "united_bank_no", "condition", condition, "pageInfo", "0,0");
	}

	/**
	 * Province 31 is fixed. The returned flag is 1 when the save is accepted and 0 when it is
	 * refused.
	 */
	static Object save(String no, String oldNo) throws Exception {
		return web.post("savePayeeBank.do", "provinceCode", "31", "unitedBankNo", no, "oldUnitedBankNo", oldNo)
				.get("flag");
	}

	/**
	 * Posts bank 1021, bank name and account 6222, then reads the three payee columns of the row
	 * as one concatenated string so a single comparison checks them all.
	 */
	static String payee(String job, String table, String id) throws Exception {
		web.post(job, "id", id, "unitedBankNo", "1021", "payeeBankName", "工行", "payeeAccountNo", "6222");
		return web.jdbc.queryForObject("select payee_bank_no || payee_account_bank || payee_account_no from " + table
				+ " where id = ?", String.class, id);
	}

	@Test
	public void getBankProvinceCity() throws Exception {
		// Only the first codes are compared, so later entries in the list do not affect the check.
		assertEquals("102 105", data("getBank.do", "bankleitzahl_code").substring(0, 7));
		assertEquals("11 12", data("getProvince.do", "province_code").substring(0, 5));
		assertEquals("北京市 东城区", data("getCity.do", "city_name", "provinceCode", "11"));
	}

	@Test
	public void getPayeeBankPages() throws Exception {
		// The condition is appended as a SQL fragment. The string comparison province_code < '2'
		// keeps provinces 11 and 12 and excludes the 31 rows added by the save test.
		String only = "and province_code < '2'";
		Map r = web.get("getPayeeBank.do", "condition", only, "pageInfo", "2,0");
		// pageInfo "2,0" returns the first page of two rows while recordsTotal reports all 3, and
		// "2,1" returns the remaining 1051. In DataTables mode, descending order gives 1051, 1022,
		// 1021, and start 2 skips two rows to leave 1021.
		assertEquals("3 1021 1022", r.get("recordsTotal") + " " + join(r.get("data"), "united_bank_no"));
		assertEquals("1051", data("getPayeeBank.do", "united_bank_no", "condition", only, "pageInfo", "2,1"));
		assertEquals("1021", data("getPayeeBank.do", "united_bank_no", "condition", only, "order", "united_bank_no desc",
				"isDataTables", "true", "start", "2", "length", "2"));
	}

	@Test
	public void savePayeeBankReplacesOldNumberAndRefusesATakenOne() throws Exception {
		// Trace: 3011 is new (1). 3019 replaces 3011 (1). 3019 again with no old number is taken
		// (0). 3012 is new (1). 3019 replacing 3012 is taken (0). So 3012 and 3019 remain and 3011
		// is gone.
		assertEquals("1 1 0 1 0", save("3011", "") + " " + save("3019", "3011") + " " + save("3019", null) + " " + save("3012", "")
				+ " " + save("3019", "3012"));
		assertEquals("3012 3019", numbers("and province_code = '31'"));
	}

	@Test
	public void deletePayeeBank() throws Exception {
		// Only the number is inserted, which is enough for a delete by number.
		web.jdbc.update("insert into ebank_payee_bank (united_bank_no) values ('999')");
		assertEquals("1", web.post("deletePayeeBank.do", "unitedBankNo", "999").get("flag"));
		assertEquals("", numbers("and united_bank_no = '999'"));
	}

	@Test
	public void inputBillPayeeBankNo() throws Exception {
		assertEquals("1021工行6222", payee("inputBillPayeeBankNo.do", "ebank_bill", "b1"));
	}

	@Test
	public void inputBatchDetailPayeeBankNo() throws Exception {
		assertEquals("1021工行6222", payee("inputBatchDetailPayeeBankNo.do", "ebank_bill_detail", "d1"));
	}
}
