/*
 * Exercises the message-config controller: saving a voucher interface for finance code 110000,
 * reading its columns back, finding it in the type tree, checking that its code exists, and
 * deleting it. A save sends common settings (code and name), two bill columns and a list of
 * voucher field mappings. Every test uses its own chr_code (5201, 2301, 8202, 5106), because all
 * tests share one context and database and a repeated code would mix their results.
 */
package gov.df.f_ebank.controller.config.msgConfig;

import static gov.df.f_ebank.controller.JsonMvcCalls.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.df.f_ebank.controller.JsonMvcCalls;

import java.util.Map;

import org.junit.Test;

public class EBankMsgConfigControllerTest {
	/**
	 * Two mappings. Only the second sets is_detail to "1", and the first reads back as "0".
	 */
	static final String VOUCHER = "[{\"field_code\":\"VoucherNo\",\"bill_column\":\"bill_no\"},"
			+ "{\"field_code\":\"PayAmt\",\"bill_column\":\"amount\",\"is_detail\":\"1\"}]";
	static JsonMvcCalls web = new JsonMvcCalls(EBankMsgConfigController.class, "/df/msgConfig/");

	static Map save(String code, String voucherArray) throws Exception {
		return web.post("saveOrUpdateFieldInfo.do", "financeCode", "110000", "commonSetting",
				"{\"chr_code\":\"" + code + "\",\"chr_name\":\"凭证\"}", "billArray",
				"[{\"column_code\":\"bill_no\",\"column_name\":\"单号\"},{\"column_code\":\"amount\"}]", "voucherArray",
				voucherArray);
	}

	static Map fields(String code) throws Exception {
		return web.get("getFieldListByChrcode.do", "chr_code", code, "financeCode", "110000");
	}

	/**
	 * Delete jobs go out as POST and the others as GET, with the same parameters. codeText repeats
	 * the code, and the tree calls pass a null code.
	 */
	static Map call(String job, String code, String financeCode) throws Exception {
		String[] p = { "chr_code", code, "codeText", code, "financeCode", financeCode };
		return job.startsWith("delete") ? web.post(job, p) : web.get(job, p);
	}

	@Test
	public void saveTwiceReplacesTheColumns() throws Exception {
		// The second save under the same code replaces the columns instead of adding to them, so
		// each list still has two entries rather than four.
		save("5201", VOUCHER);
		assertEquals("success", save("5201", VOUCHER).get("result"));
		Map r = fields("5201");
		assertEquals("bill_no amount", join(r.get("billColumnList"), "column_code"));
		assertEquals("bill_no amount", join(r.get("voucherColumnList"), "bill_column"));
		assertEquals("0 1", join(r.get("voucherColumnList"), "is_detail"));
	}

	@Test
	public void initMsgTypeTreeAndIsCodeExist() throws Exception {
		save("2301", VOUCHER);
		assertTrue(join(call("initMsgTypeTree.do", null, "110000").get("typeList"), "show_name").contains("2301 凭证"));
		// No type was saved for 120000, so its tree is empty.
		assertEquals("", join(call("initMsgTypeTree.do", null, "120000").get("typeList"), "chr_code"));
		assertEquals(true, call("isCodeExist.do", "2301", "110000").get("isExist"));
		assertEquals(false, call("isCodeExist.do", "2301", "120000").get("isExist"));
	}

	@Test
	public void deleteInterfaceConfig() throws Exception {
		save("8202", VOUCHER);
		assertEquals("success", call("deleteInterfaceConfig.do", "8202", "110000").get("result"));
		assertEquals("", join(fields("8202").get("voucherColumnList"), "field_code"));
		// The first delete removed the configuration, so a second delete of the same code reports
		// "fail".
		assertEquals("fail", call("deleteInterfaceConfig.do", "8202", "110000").get("result"));
	}

	@Test
	public void failedSaveKeepsTheOldConfiguration() throws Exception {
		save("5106", VOUCHER);
		// The second mapping has no field_code. The save fails with the JSON library's own
		// message, and the check after it shows the earlier mappings are unchanged.
		Map r = save("5106", "[{\"field_code\":\"A\"},{\"bill_column\":\"amount\"}]");
		assertEquals("fail JSONObject[\"field_code\"] not found.", r.get("result") + " " + r.get("reason"));
		assertEquals("VoucherNo PayAmt", join(fields("5106").get("voucherColumnList"), "field_code"));
	}
}
