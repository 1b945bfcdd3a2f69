/*
 * Tests how the sign-handler controller takes in vouchers from the finance side, verifies their
 * CZ01 signature and turns accepted ones into bills. receive() writes a signed voucher file into
 * the inbox directory named by the assp.inbox property and asks the controller to collect it;
 * signFor() then posts a status change. The request helper and the database configuration come
 * from EBankBillStampSendControllerTest, and received() reads the stored receive row back.
 */
package gov.df.f_ebank.controller.voucherSignHandler;

import static gov.df.f_ebank.controller.billStampSend.EBankBillStampSendControllerTest.call;
import static org.junit.Assert.*;

import gov.df.assp.AsspClient;
import gov.df.f_ebank.TestWebContext;
import gov.df.f_ebank.controller.billStampSend.EBankBillStampSendControllerTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class VoucherSignHandlerControllerTest {
	static WebApplicationContext ctx;
	static MockMvc mvc;
	static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() throws Exception {
		ctx = TestWebContext.build(VoucherSignHandlerController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = EBankBillStampSendControllerTest.configure(ctx);
	}

	/** 财政发来的凭证（CZ01签章）放入收件箱并收取；tamper为真时签章后改动报文 */
	static JSONObject receive(String voucherId, String vtCode, String billNo, boolean tamper) throws Exception {
		String xml = "<Vouchers><Voucher><BillNo>" + billNo + "</BillNo><Amount>50.00</Amount><PayeeName/>"
				+ "<Details><Detail><Amount>50.00</Amount></Detail></Details></Voucher></Vouchers>";
		// The signature is always made over the unaltered xml, so with tamper set the stored text
		// no longer matches what was signed.
		JSONObject v = new JSONObject().put("vt_code", vtCode).put("finance_code", "110000").put("bill_no", billNo)
				.put("xml", tamper ? xml.replace("50.00", "90.00") : xml).put("signatures", new Object[] {
						new JSONObject().put("stamp_code", "CZ01").put("signature", ctx.getBean(AsspClient.class).sign("110000", "CZ01", xml)) });
		// The file name is the voucher id plus .json, which is how getSubsysData finds it by
		// voucher_id.
		Files.write(new File(System.getProperty("assp.inbox"), voucherId + ".json").toPath(), v.toString().getBytes("UTF-8"));
		return call(mvc, HttpMethod.GET, "/df/f_ebank/voucherSignHandler/getSubsysData.do", "voucher_id", voucherId, "length", "");
	}

	static JSONObject signFor(String url, String voucherId, String status) throws Exception {
		// Every status change is sent for year 2026.
		return call(mvc, HttpMethod.POST, "/df/f_ebank/voucherSignHandler/" + url, "voucher_id", voucherId, "status", status, "year", "2026");
	}

	static Map<String, Object> received(String voucherId) {
		return jdbc.queryForMap("select * from ebank_voucher_receive where voucher_id = ?", voucherId);
	}

	@Test
	public void receiveAndSignFor() throws Exception {
		JSONObject r = receive("V1", "5201", "R1", false);
		assertEquals(1, r.get("totalElements"));
		// A freshly received voucher starts at status 0 before it is signed for.
		assertEquals(0, r.getJSONArray("data").getJSONObject(0).get("status"));
		assertEquals("0", signFor("updateVoucherStatus.do", "V1", "1").get("errorCode"));
		Map<String, Object> v = received("V1");
		assertEquals(1, v.get("status"));
		// Signing for creates one bill of type 5201 at status 0 with a 50-unit detail, linked
		// through the receive row's bill_id.
		assertEquals(1, jdbc.queryForList("select * from ebank_bill b join ebank_bill_detail d on d.bill_id = b.id where b.id = ?"
				+ " and b.bill_no = 'R1' and b.status = 0 and b.vt_code = '5201' and b.amount = 50 and d.amount = 50", v.get("bill_id")).size());
		assertEquals("0", signFor("updateVoucherStatus.do", "V1", "1").get("errorCode"));
		// Signing for the same voucher again still succeeds but must not create a second bill.
		assertEquals(1, jdbc.queryForList("select * from ebank_bill where bill_no = 'R1'").size());
	}

	@Test
	public void tamperedRefusedThenReSign() throws Exception {
		receive("V2", "5201", "R2", true);
		signFor("updateVoucherStatus.do", "V2", "1");
		// A signature that fails verification sets status -1, records the CZ01 error and creates
		// no bill.
		assertEquals(-1, received("V2").get("status"));
		assertTrue(((String) received("V2").get("error_msg")).contains("CZ01验证失败"));
		assertEquals(0, jdbc.queryForList("select * from ebank_bill where bill_no = 'R2'").size());
		signFor("updateVoucherStatus.do", "V2", "2");
		call(mvc, HttpMethod.POST, "/df/f_ebank/voucherSignHandler/updateErrorMsg.do", "voucher_id", "V2", "errorMsg", "金额不符", "year", "2026");
		assertEquals(2, received("V2").get("status"));
		// A manual status of 2 plus updateErrorMsg overwrites the stored message with the given
		// text.
		assertEquals("金额不符", received("V2").get("error_msg"));

		receive("V3", "2301", "R3", false);
		signFor("updateVoucherStatus.do", "V3", "1");
		// Type 2301 has no message field configuration, so signing for fails with that error.
		assertTrue(((String) received("V3").get("error_msg")).contains("没有报文配置"));
		// Copies 5201's field configuration to 2301 so that the voucher can then be processed.
		jdbc.update("insert into ebank_msg_voucher_field (chr_code, finance_code, field_code, bill_column, is_detail, disp_order)"
				+ " select '2301', finance_code, field_code, bill_column, is_detail, disp_order from ebank_msg_voucher_field where chr_code = '5201'");
		assertEquals("0", signFor("reSignVoucher.do", "V3", "0").get("errorCode"));
		// reSignVoucher with status "0" replies with errorCode "0" but leaves the voucher at -1;
		// only status "-1" below reprocesses it into a 2301 bill.
		assertEquals(-1, received("V3").get("status"));
		signFor("reSignVoucher.do", "V3", "-1");
		assertEquals(1, received("V3").get("status"));
		assertEquals("2301", jdbc.queryForObject("select vt_code from ebank_bill where bill_no = 'R3'", String.class));

		// An unknown voucher id is refused with -1.
		assertEquals("-1", signFor("updateVoucherStatus.do", "V9", "1").get("errorCode"));
	}

	@Test
	public void getVtCode() throws Exception {
		// The same code and name under two finance codes come back as a single entry.
		jdbc.update("insert into ebank_voucher_type values ('t1', '5201', '直接支付凭证', '110000'), ('t2', '5201', '直接支付凭证', '120000')");
		JSONObject r = call(mvc, HttpMethod.POST, "/df/f_ebank/voucherSignHandler/getVt_code.do");
		assertEquals("直接支付凭证", r.getJSONArray("dataDetail").getJSONObject(0).get("vt_name"));
		assertEquals(1, r.getJSONArray("dataDetail").length());
	}
}
