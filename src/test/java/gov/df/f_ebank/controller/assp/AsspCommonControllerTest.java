/*
 * Drives the voucher XML endpoint of AsspCommonController through MockMvc, against the database
 * seeded by EBankBillStampSendControllerTest.configure. That seed sets a voucher field layout for
 * types 5201 and 8202 only. Bills come from the shared bill helper, so each one has amount 300.00,
 * a payee name containing angle brackets and two detail lines of 100.00 and 200.00.
 */
package gov.df.f_ebank.controller.assp;

import static gov.df.f_ebank.controller.billStampSend.EBankBillStampSendControllerTest.bill;
import static gov.df.f_ebank.controller.billStampSend.EBankBillStampSendControllerTest.call;
import static org.junit.Assert.*;

import gov.df.f_ebank.TestWebContext;
import gov.df.f_ebank.controller.billStampSend.EBankBillStampSendControllerTest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class AsspCommonControllerTest {
	static MockMvc mvc;
	static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() throws Exception {
		WebApplicationContext ctx = TestWebContext.build(AsspCommonController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = EBankBillStampSendControllerTest.configure(ctx);
	}

	static JSONObject xml(String vtCode, String billNos) throws Exception {
		return call(mvc, HttpMethod.GET, "/df/assp/generalXMLDataBySetManager.do", "vtCode", vtCode, "rgCode", "110000",
				"setYear", "2026", "subBillIds", billNos);
	}

	@Test
	public void generalXml() throws Exception {
		bill(jdbc, "5201", "X1", 0);
		bill(jdbc, "5201", "X2", 0);
		// The first item carries an extra key and a null id, and the second carries only bill_no;
		// both shapes are expected to be accepted.
		JSONObject r = xml("5201", "[{\"bill_no\":\"X1\",\"id\":null,\"a\":1},{\"bill_no\":\"X2\"}]");
		assertEquals(true, r.get("flag"));
		String xml = r.getString("voucherXml");
		assertTrue(xml.contains("<BillNo>X1</BillNo>\n<Amount>300.00</Amount>\n<PayeeName>收款人&lt;甲&gt;</PayeeName>"));
		assertTrue(xml.contains("<BillNo>X2</BillNo>"));
		// This counts occurrences of <Detail>: 2 bills with 2 details each gives 4. The split
		// count is exact because text always follows the last <Detail>.
		assertEquals(4, xml.split("<Detail>").length - 1);
		assertTrue(xml.contains("<Detail>\n<Amount>200.00</Amount>\n</Detail>"));
	}

	@Test
	public void missingConfigurationOrBill() throws Exception {
		bill(jdbc, "2301", "X3", 0);
		JSONObject r = xml("2301", "[{\"bill_no\":\"X3\"}]");
		// Type 2301 has no voucher field rows, so this call fails. The failure flag is the string
		// "ERROR", while success uses boolean true.
		assertEquals("ERROR", r.get("flag"));
		assertTrue(r.getString("result").contains("2301（110000）没有报文配置"));
		// X3 was stored under type 2301, so looking it up under 5201 is expected to report that it
		// does not exist.
		r = xml("5201", "[{\"bill_no\":\"X3\"}]");
		assertEquals("单据X3不存在！", r.get("result"));
	}
}
