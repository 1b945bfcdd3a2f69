/*
 * Checks that getVoucherStatus returns a bill's status for a matching voucher number, finance
 * code, year and type, and a "does not exist" message when the year does not match.
 */
package gov.df.f_ebank.controller.voucherStatusView;

import static gov.df.f_ebank.controller.billStampSend.EBankBillStampSendControllerTest.bill;
import static gov.df.f_ebank.controller.billStampSend.EBankBillStampSendControllerTest.call;
import static org.junit.Assert.assertEquals;

import gov.df.f_ebank.TestWebContext;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class VoucherStatusViewControllerTest {

	@Test
	public void getVoucherStatus() throws Exception {
		WebApplicationContext ctx = TestWebContext.build(VoucherStatusViewController.class);
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		// Inserts bill S1 of type 5201 at status 3 using the shared helper from
		// EBankBillStampSendControllerTest.
		bill(ctx.getBean(JdbcTemplate.class), "5201", "S1", 3);
		JSONObject r = call(mvc, HttpMethod.POST, "/df/f_ebank/voucherStatusView/getVoucherStatus.do", "voucher_no", "S1",
				"finance_code", "110000", "set_year", "2026", "vt_code", "5201");
		assertEquals(true, r.get("flag"));
		assertEquals(3, r.get("result"));
		// Same voucher with year 2025 finds nothing, since the bill was inserted for 2026.
		r = call(mvc, HttpMethod.POST, "/df/f_ebank/voucherStatusView/getVoucherStatus.do", "voucher_no", "S1",
				"finance_code", "110000", "set_year", "2025", "vt_code", "5201");
		assertEquals(false, r.get("flag"));
		assertEquals("凭证S1不存在！", r.get("result"));
	}
}
