/*
 * Exercises the pay-card endpoints end to end through MockMvc against the database reached by the
 * context's JdbcTemplate, checking both the JSON replies and the rows left behind. The context,
 * MockMvc and JdbcTemplate are built once in setUp and shared by every test. Each test seeds its
 * own cards under a distinct number prefix so its LIKE queries only see its own rows. Replies are
 * parsed into plain maps, and then table contents are read back directly to confirm what each call
 * wrote.
 */
package gov.df.f_ebank.controller.payCardManage;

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

public class PayCardManageControllerTest {

	private static final String URL = "/df/f_ebank/payCardManage/";
	private static MockMvc mvc;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() {
		// Bank B801 must exist before any save, because infos() names it as cardbank and
		// savePayCard resolves card_bank_name from it.
		WebApplicationContext ctx = TestWebContext.build(PayCardManageController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = ctx.getBean(JdbcTemplate.class);
		jdbc.update("insert into ebank_bank (chr_id, chr_code, chr_name) values ('B801', '801', '公务卡测试银行')");
	}

	/**
	 * Jackson turns JSON integers into Integer, so numeric fields such as totalElements are
	 * compared with int literals, not strings.
	 */
	private static Map<String, Object> call(MockHttpServletRequestBuilder request) throws Exception {
		return new ObjectMapper().readValue(mvc.perform(request).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8), Map.class);
	}

	private static void card(String no, String status) {
		// The card number doubles as card_id, which lets tests look rows up by either column.
		jdbc.update("insert into ebank_pay_card (card_id, card_no, card_holder, card_status, finance_code, set_year)"
				+ " values (?, ?, '李四', ?, '110000', 2026)", no, no, status);
	}

	private static String infos(String cardNo, String agency) {
		// Built by plain concatenation with no escaping, so cardNo and agency must not contain
		// quotes.
		return "{\"cardno\":\"" + cardNo + "\",\"cardholder\":\"张三\",\"creditnum\":\"50000\",\"cardtype\":\"1\","
				+ "\"cardstatus\":\"1\",\"cardmadedate\":\"2026-03-01\",\"set_year\":\"2026\",\"finance_code\":\"110000\","
				+ "\"agency\":\"" + agency + "\",\"cardbank\":\"B801\"}";
	}

	@Test
	public void savePayCardOnceOnly() throws Exception {
		// An unknown agency makes the save fail: result carries the single-row lookup's "expected
		// 1, actual 0" message and errorCode is absent.
		Map<String, Object> r = call(get(URL + "savePayCard.do").param("infos", infos("62280001", "nope")));
		assertEquals(null, r.get("errorCode"));
		assertEquals("Incorrect result size: expected 1, actual 0", r.get("result"));
		r = call(get(URL + "savePayCard.do").param("infos", infos("62280001", "A1001")));
		assertEquals("0", r.get("errorCode"));
		Map<String, Object> row = jdbc.queryForMap("select * from ebank_pay_card where card_id = '62280001'");
		// Agency name and bank name are joined into one string so a single assertion checks both
		// lookups.
		assertEquals("北京市财政局机关公务卡测试银行", "" + row.get("agency_name") + row.get("card_bank_name"));
		// Saving the same card number again is refused with -1, and the next line shows the first
		// agency is kept.
		assertEquals("-1", call(get(URL + "savePayCard.do").param("infos", infos("62280001", "A1002"))).get("errorCode"));
		assertEquals("A1001", jdbc.queryForObject("select agency_id from ebank_pay_card where card_no = '62280001'", String.class));
	}

	@Test
	public void getPayCardInfo() throws Exception {
		card("62280011", "1");
		card("62280012", "1");
		// Expects totalElements to count both matching cards while data starts at 62280012, so
		// pageInfo limits which rows come back but not the total; the condition is passed as a raw
		// SQL fragment.
		Map<String, Object> r = call(get(URL + "getPayCardInfo.do").param("pageInfo", "1,1")
				.param("condition", "card_no like '6228001%'"));
		assertEquals(2, r.get("totalElements"));
		assertEquals("62280012", ((Map) ((List) r.get("data")).get(0)).get("card_no"));
	}

	@Test
	public void updateStatusOfSeveralCards() throws Exception {
		card("62280021", "1");
		card("62280022", "1");
		card("62280023", "1");
		// updateType "status" takes a JSON array of card_id/card_status pairs; only the listed
		// cards may change.
		Map<String, Object> r = call(post(URL + "updatePayCard.do").param("updateType", "status").param("data",
				"[{\"card_id\":\"62280021\",\"card_status\":\"0\"},{\"card_id\":\"62280022\",\"card_status\":\"0\"}]"));
		assertEquals("1", r.get("is_success"));
		// listagg ordered by card_id gives "0,0,1": the two listed cards set to 0, the third
		// untouched.
		assertEquals("0,0,1", jdbc.queryForObject("select listagg(card_status, ',') within group (order by card_id)"
				+ " from ebank_pay_card where card_id like '6228002%'", String.class));
	}

	@Test
	public void updateOneCard() throws Exception {
		card("62280031", "1");
		// Without updateType the data is one object keyed by cardno; the empty creditnum must not
		// stop the update, and agency A1002 must refresh agency_name.
		Map<String, Object> r = call(post(URL + "updatePayCard.do").param("data",
				"{\"cardno\":\"62280031\",\"mobilenum\":\"13800000000\",\"creditnum\":\"\",\"agency\":\"A1002\"}"));
		assertEquals("1", r.get("is_success"));
		Map<String, Object> row = jdbc.queryForMap("select * from ebank_pay_card where card_id = '62280031'");
		assertEquals("13800000000", row.get("mobile_num"));
		assertEquals("北京市教育委员会", row.get("agency_name"));
	}

	@Test
	public void deletePayCard() throws Exception {
		card("62280041", "1");
		card("62280042", "1");
		Map<String, Object> r = call(get(URL + "deletePayCard.do")
				.param("cards", "[{\"card_id\":\"62280041\"},{\"card_id\":\"62280042\"}]"));
		assertEquals("0", r.get("errorCode"));
		// Both listed cards must be gone, so the count is exactly zero.
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from ebank_pay_card where card_id like '6228004%'", Integer.class));
	}

	@Test
	public void sendCardInfoToCZ() throws Exception {
		card("62280051", "1");
		// Maps the CardNo message field to the card_no column for voucher type 5951; together with
		// the stamp, menu and binding rows below, this is the configuration sending needs.
		jdbc.update("insert into ebank_msg_voucher_field (chr_code, finance_code, field_code, bill_column) values ('5951', '110000', 'CardNo', 'card_no')");
		jdbc.update("insert into ebank_stamp (stamp_id, stamp_code, finance_code) values ('S851', 'CB01', '110000')");
		jdbc.update("insert into ebank_stamp_menu (menu_id, menu_code, vt_code) values ('M851', 'card', '5951')");
		jdbc.update("insert into ebank_stamp_bind values ('B851', 'M851', 'BANK', '110000', 'S851')");
		String cards = "[{\"card_id\":\"62280051\",\"finance_code\":\"110000\"}]";
		// Type 5952 has no field or stamp configuration, so sending is expected to fail with
		// is_success "0".
		Map<String, Object> r = call(post(URL + "sendCardInfoToCZ.do").param("setYear", "2026").param("vtCode", "5952").param("cardIdsAndFinanceCode", cards));
		assertEquals("0", r.get("is_success"));
		r = call(post(URL + "sendCardInfoToCZ.do").param("setYear", "2026").param("vtCode", "5951").param("cardIdsAndFinanceCode", cards));
		assertEquals("1", r.get("is_success"));
		// The voucher is joined back to its card through bill_id, so one row shows both the
		// voucher and the card's is_send flag.
		Map<String, Object> v = jdbc.queryForMap("select v.*, c.is_send from ebank_voucher v join ebank_pay_card c on c.card_id = v.bill_id");
		// send_to "CZ" and is_send 1 concatenate to "CZ1".
		assertEquals("CZ1", "" + v.get("send_to") + v.get("is_send"));
		assertEquals(true, v.get("voucher_xml").toString().contains("<CardNo>62280051</CardNo>"));
	}
}
