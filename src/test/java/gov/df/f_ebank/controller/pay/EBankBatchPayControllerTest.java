/*
 * Tests the batch-pay controller: paged loading of bills and detail lines, card repayment, batch
 * payment, and confirming detail lines. The bill helper here differs from BillTestBase. It stores
 * bill_no as "NO" plus the id, an amount of 300 and an optional card_no, and adds two detail
 * lines, id-1 of 100 and id-2 of 200. Each test uses ids with its own letter so rows in the shared
 * database do not overlap. status reads a bill's current status, and the assertions follow it
 * through each operation. Responses are parsed by Jackson into maps, so counts compare as Integer.
 */
package gov.df.f_ebank.controller.pay;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import gov.df.f_ebank.TestWebContext;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

public class EBankBatchPayControllerTest {

	private static final String URL = "/df/f_ebank/pay/batchPay/";
	private static MockMvc mvc;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() {
		WebApplicationContext ctx = TestWebContext.build(EBankBatchPayController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = ctx.getBean(JdbcTemplate.class);
	}

	private static Map<String, Object> call(MockHttpServletRequestBuilder request) throws Exception {
		return new ObjectMapper().readValue(mvc.perform(request).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8), Map.class);
	}

	/**
	 * The two details are 100 * i for i = 1 and 2, that is 100 and 200, which add up to the bill's
	 * 300.
	 */
	private static void bill(String id, String vtCode, int status, String cardNo) {
		jdbc.update("insert into ebank_bill (id, bill_no, finance_code, set_year, vt_code, status, amount, card_no)"
				+ " values (?, ?, '110000', 2026, ?, ?, 300, ?)", id, "NO" + id, vtCode, status, cardNo);
		for (int i = 1; i <= 2; i++) {
			jdbc.update("insert into ebank_bill_detail (id, bill_id, bill_no, amount) values (?, ?, ?, ?)", id + "-" + i, id,
					"NO" + id, 100 * i);
		}
	}

	private static int status(String id) {
		return jdbc.queryForObject("select status from ebank_bill where id = ?", Integer.class, id);
	}

	/**
	 * Adds the paging, finance-code and year parameters that the load endpoints share.
	 */
	private static MockHttpServletRequestBuilder load(String job) {
		return get(URL + job).param("pageInfo", "10,0").param("finance_code", "110000").param("set_year", "2026");
	}

	@Test
	public void loadBatchPayDetailData() throws Exception {
		bill("b1", "5201", 2, null);
		bill("b2", "5201", 3, null);
		// b2 is at status 3, so only b1 is selected. The total of 2 matches b1's two detail lines.
		Map<String, Object> r = call(load("loadBatchPayDetailData.do").param("status", "2").param("vt_code", "5201"));
		assertEquals(2, r.get("totalElements"));
	}

	@Test
	public void loadPayCardBillData() throws Exception {
		bill("c1", "8301", 0, "C01");
		bill("c2", "8301", 0, null);
		// condition is a raw SQL fragment limited to the c bills. c2 has no card_no and is left
		// out, so only c1 is returned.
		Map<String, Object> r = call(load("loadPayCardBillData.do").param("status", "0").param("condition", "bill_no like 'NOc%'"));
		assertEquals(1, r.get("totalElements"));
		assertEquals("C01", ((Map) ((List) r.get("data")).get(0)).get("card_no"));
	}

	@Test
	public void loadPayCardDetailData() throws Exception {
		bill("d1", "8301", 0, "C02");
		assertEquals(2, call(load("loadPayCardDetailData.do").param("bill_no", "NOd1")).get("totalElements"));
	}

	@Test
	public void repayOnceOnly() throws Exception {
		bill("e1", "8301", 0, "C03");
		// The first repayment moves e1 from 0 to 3 and writes a 0-3 log row. A second repayment of
		// the same bill is refused because it is already paid.
		Map<String, Object> r = call(post(URL + "doPayCardPay.do").param("bills", "[{\"id\":\"e1\"}]"));
		assertEquals("还款成功！", r.get("result"));
		assertEquals(3, status("e1"));
		assertEquals("0-3", jdbc.queryForObject("select status_from || '-' || status_to from ebank_wf_log where bill_id = 'e1'", String.class));
		r = call(post(URL + "doPayCardPay.do").param("bills", "[{\"id\":\"e1\"}]"));
		assertEquals("还款失败！错误信息：账单NOe1已支付，不能支付", r.get("result"));
	}

	@Test
	public void batchPayAllOrNone() throws Exception {
		bill("f1", "8301", 0, "C04");
		bill("f2", "8301", -1, "C05");
		bill("f3", "8301", 0, "C06");
		// f2 at status -1 makes the whole batch fail, and f1 stays at 0, so nothing in the batch
		// is applied. The second batch moves f1 and f3 to 3 each, and 3 + 3 = 6.
		Map<String, Object> r = call(post(URL + "doBatchBillPay.do").param("set_year", "2026")
				.param("billIdsAndFinanceCode", "[{\"id\":\"f1\"},{\"id\":\"f2\"}]"));
		assertEquals("交易流水号补录失败！错误信息：账单NOf2已退回，不能支付", r.get("result"));
		assertEquals(0, status("f1"));
		r = call(post(URL + "doBatchBillPay.do").param("set_year", "2026")
				.param("billIdsAndFinanceCode", "[{\"id\":\"f1\"},{\"id\":\"f3\"}]"));
		assertEquals("支付成功！", r.get("result"));
		assertEquals(6, status("f1") + status("f3"));
	}

	@Test
	public void confirmAndUndo() throws Exception {
		bill("g1", "8301", 3, "C07");
		// g1-2 is marked confirmed in advance, so only g1-1 is offered for confirmation.
		jdbc.update("update ebank_bill_detail set is_confirm = 1 where id = 'g1-2'");
		Map<String, Object> r = call(get(URL + "loadPayCardConfirmData.do").param("pageInfo", "10,0").param("bills", "[{\"id\":\"g1\"}]"));
		assertEquals(1, r.get("totalElements"));
		assertEquals("g1-1", ((Map) ((List) r.get("data")).get(0)).get("id"));
		// operationType 1 confirms g1-1 and stores the agent business number. Confirming it again
		// is refused. operationType 0 clears both lines, removing the flag and the number, and an
		// unknown id gives flag false.
		r = call(post(URL + "doConfirm.do").param("confirmBills", "[{\"id\":\"g1-1\"}]").param("operationType", "1")
				.param("agentBusinessNo", "SN001"));
		assertEquals("确认成功！", r.get("result"));
		assertEquals("SN001", jdbc.queryForObject("select agent_business_no from ebank_bill_detail where id = 'g1-1' and is_confirm = 1", String.class));
		r = call(post(URL + "doConfirm.do").param("confirmBills", "[{\"id\":\"g1-1\"}]").param("operationType", "1"));
		assertEquals("账单NOg1的明细已确认，不能确认！", r.get("result"));
		r = call(post(URL + "doConfirm.do").param("confirmBills", "[{\"id\":\"g1-1\"},{\"id\":\"g1-2\"}]").param("operationType", "0"));
		assertEquals("取消确认成功！", r.get("result"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from ebank_bill_detail where bill_id = 'g1'"
				+ " and (is_confirm = 1 or agent_business_no is not null)", Integer.class));
		r = call(post(URL + "doConfirm.do").param("confirmBills", "[{\"id\":\"nope\"}]").param("operationType", "1"));
		assertEquals(false, r.get("flag"));
	}
}
