/*
 * Drives the bill stamp send controller through MockMvc and checks the bill status, the workflow
 * log, the voucher row and the JSON files written to the outbox directory. The public static
 * helpers configure, bill and call are also used by AsspCommonControllerTest, so both classes work
 * from the same seed data. configure must run before bill or outbox. It points the assp.outbox and
 * assp.inbox system properties at fresh temporary directories and seeds voucher fields, stamps and
 * stamp bindings. Each test uses its own bill numbers, since all tests share one database through
 * the static JdbcTemplate.
 */
package gov.df.f_ebank.controller.billStampSend;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import gov.df.assp.AsspClient;
import gov.df.f_ebank.TestWebContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class EBankBillStampSendControllerTest {
	static WebApplicationContext ctx;
	static MockMvc mvc;
	static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() throws Exception {
		ctx = TestWebContext.build(EBankBillStampSendController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = configure(ctx);
	}

	/** 新的ASSP收发目录；5201、8202的报文配置；5201绑定印章PB01、CB01 */
	public static JdbcTemplate configure(WebApplicationContext ctx) throws Exception {
		// System properties are JVM-wide, so each call replaces the directories seen by every
		// later outbox read, including reads in other test classes.
		System.setProperty("assp.outbox", Files.createTempDirectory("outbox").toString());
		System.setProperty("assp.inbox", Files.createTempDirectory("inbox").toString());
		JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
		for (String vt : new String[] { "5201", "8202" }) {
			// The ?1 placeholder lets the single vt argument fill all four rows. The last row,
			// with is_detail 1 and order 4, places Amount inside each detail element.
			jdbc.update("insert into ebank_msg_voucher_field (chr_code, finance_code, field_code, bill_column, is_detail, disp_order) values"
					+ " (?1, '110000', 'BillNo', 'bill_no', 0, 1), (?1, '110000', 'Amount', 'amount', 0, 2),"
					+ " (?1, '110000', 'PayeeName', 'payee_account_name', 0, 3), (?1, '110000', 'Amount', 'amount', 1, 4)", vt);
		}
		// Only menu m1, tied to 5201, gets bindings: PB01 for CZ and CB01 for BANK. Type 8202
		// therefore has no bound stamp.
		jdbc.update("insert into ebank_stamp values ('s1', 'PB01', '人行业务章', 'PB', '110000'), ('s2', 'CB01', '代理银行业务章', 'CB', '110000')");
		jdbc.update("insert into ebank_stamp_menu values ('m1', '0101', '直接支付凭证签章发送', '5201')");
		jdbc.update("insert into ebank_stamp_bind values ('b1', 'm1', 'CZ', '110000', 's1'), ('b2', 'm1', 'BANK', '110000', 's2')");
		return jdbc;
	}

	/** 一张单据（两条明细） */
	public static void bill(JdbcTemplate jdbc, String vtCode, String billNo, int status) {
		// For example, billNo "B1" gives bill id "id-B1" and detail ids "d-B1" (100.00) and
		// "d-B12" (200.00). Together the details match the 300.00 header amount.
		String id = "id-" + billNo;
		jdbc.update("insert into ebank_bill (id, bill_no, finance_code, set_year, vt_code, status, amount, payee_account_name)"
				+ " values (?, ?, '110000', 2026, ?, ?, 300.00, '收款人<甲>')", id, billNo, vtCode, status);
		jdbc.update("insert into ebank_bill_detail (id, bill_id, amount) values (?1, ?2, 100.00), (?1 || '2', ?2, 200.00)", "d-" + billNo, id);
	}

	public static JSONObject call(MockMvc mvc, HttpMethod method, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = request(method, url);
		// Parameters are read as name, value pairs; an odd count runs past the end of the array.
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		// The body is decoded as UTF-8 so Chinese messages compare correctly. A body that is not
		// JSON makes the JSONObject constructor throw.
		return new JSONObject(mvc.perform(req).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	static JSONObject send(String action, String... billNos) throws Exception {
		// Bill numbers are spliced in unescaped, so they must not contain quotes.
		String items = Arrays.stream(billNos).map(no -> "{\"finance_code\":\"110000\",\"set_year\":null,\"bill_no\":\"" + no + "\"}")
				.collect(Collectors.joining(","));
		// The first bill number picks the voucher type for the whole batch: a leading "N" selects
		// 8202 and anything else selects 5201. An empty array fails at billNos[0].
		return call(mvc, HttpMethod.POST, "/df/f_ebank/billStampSend/" + action, "set_year", "2026", "vtCode",
				billNos[0].startsWith("N") ? "8202" : "5201", "billnosAndFinanceCode", "[" + items + "]");
	}

	static int status(String billNo) {
		return jdbc.queryForObject("select status from ebank_bill where bill_no = ?", Integer.class, billNo);
	}

	static Map<String, Object> voucher(String billNo) {
		// queryForMap needs exactly one voucher row per bill number and throws otherwise.
		return jdbc.queryForMap("select * from ebank_voucher where bill_no = ?", billNo);
	}

	static String outbox(String to, Object receipt) throws Exception {
		// The file is read from <outbox>/<to>/<receipt>.json, with the receipt number converted to
		// text.
		return new String(Files.readAllBytes(new File(new File(System.getProperty("assp.outbox"), to), receipt + ".json").toPath()), "UTF-8");
	}

	@Test
	public void signSendPBToCZ() throws Exception {
		bill(jdbc, "5201", "B1", 1);
		assertEquals("1", send("doSignSend.do", "B1").get("is_success"));
		// The join checks both the new status 2 and exactly one NEXT log entry going from 1 to 2.
		assertEquals(1, jdbc.queryForList("select * from ebank_bill b join ebank_wf_log l on l.bill_id = b.id where b.bill_no = 'B1'"
				+ " and b.status = 2 and l.status_from = 1 and l.status_to = 2 and l.action_type = 'NEXT'").size());
		Map<String, Object> v = voucher("B1");
		JSONObject sent = new JSONObject(outbox("CZ", v.get("receipt_no")));
		assertEquals(v.get("voucher_xml"), sent.get("xml"));
		// Both bound stamps sign, giving two signatures. The first signature must verify against
		// the XML exactly as it was sent.
		assertEquals(2, sent.getJSONArray("signatures").length());
		JSONObject sig = sent.getJSONArray("signatures").getJSONObject(0);
		assertTrue(ctx.getBean(AsspClient.class).verify("110000", sig.getString("stamp_code"), sent.getString("xml"), sig.getString("signature")));
	}

	@Test
	public void signOnlyThenResend() throws Exception {
		bill(jdbc, "5201", "B2", 1);
		// Signing only keeps status 1 and leaves receipt_no unset. The later resend writes to the
		// CB directory and sets send_status to 1.
		assertEquals("1", send("doSignOnly.do", "B2").get("is_success"));
		assertEquals(1, status("B2"));
		assertNull(voucher("B2").get("receipt_no"));
		assertEquals("1", send("doAgainSendPBToCB.do", "B2").get("is_success"));
		Map<String, Object> v = voucher("B2");
		assertEquals(1, v.get("send_status"));
		assertTrue(outbox("CB", v.get("receipt_no")).contains("\"bill_no\":\"B2\""));
	}

	@Test
	public void noBoundStampAndPartialFailure() throws Exception {
		bill(jdbc, "8202", "N1", 1);
		JSONObject r = send("doSignSendPBToCB.do", "N1");
		assertEquals("0", r.get("is_success"));
		// Type 8202 has no stamp binding, so the batch fails and N1 keeps status 1.
		assertTrue(r.getString("error_msg").contains("没有绑定签章"));
		assertEquals(1, status("N1"));

		bill(jdbc, "5201", "B3", 1);
		bill(jdbc, "5201", "B4", 1);
		// B5 was never inserted. The error names only B5, while B3 and B4 still advance to status
		// 2.
		r = send("doSignAndSendToCzWithDes.do", "B3", "B5", "B4");
		assertEquals("0", r.get("is_success"));
		assertTrue(r.getString("error_msg").contains("B5") && !r.getString("error_msg").contains("B4"));
		assertEquals(2, status("B3"));
		assertEquals(2, status("B4"));
		assertEquals("CB", voucher("B4").get("send_from"));

		bill(jdbc, "5201", "B6", 1);
		r = send("doAgainSend.do", "B6");
		// B6 was never signed, so a resend is refused.
		assertTrue(r.getString("error_msg").contains("尚未签章"));
	}

	@Test
	public void statusOnlyMovesForward() throws Exception {
		bill(jdbc, "5201", "B7", 3);
		// B7 already has status 3. The call succeeds, yet the status is not moved back to 2.
		assertEquals("1", send("doSignSend.do", "B7").get("is_success"));
		assertEquals(3, status("B7"));
		bill(jdbc, "5201", "B8", 0);
		// With isFlow "1", sign-only is expected to move B8 from status 0 to 1. In
		// signOnlyThenResend, sign-only without isFlow leaves the status unchanged.
		assertEquals("1", call(mvc, HttpMethod.POST, "/df/f_ebank/billStampSend/doSignOnly.do", "set_year", "2026", "vtCode", "5201",
				"isFlow", "1", "billnosAndFinanceCode", "[{\"finance_code\":\"110000\",\"bill_no\":\"B8\"}]").get("is_success"));
		assertEquals(1, status("B8"));
	}
}
