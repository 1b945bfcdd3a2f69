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
		WebApplicationContext ctx = TestWebContext.build(PayCardManageController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = ctx.getBean(JdbcTemplate.class);
		jdbc.update("insert into ebank_bank (chr_id, chr_code, chr_name) values ('B801', '801', '公务卡测试银行')");
	}

	private static Map<String, Object> call(MockHttpServletRequestBuilder request) throws Exception {
		return new ObjectMapper().readValue(mvc.perform(request).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8), Map.class);
	}

	private static void card(String no, String status) {
		jdbc.update("insert into ebank_pay_card (card_id, card_no, card_holder, card_status, finance_code, set_year)"
				+ " values (?, ?, '李四', ?, '110000', 2026)", no, no, status);
	}

	private static String infos(String cardNo, String agency) {
		return "{\"cardno\":\"" + cardNo + "\",\"cardholder\":\"张三\",\"creditnum\":\"50000\",\"cardtype\":\"1\","
				+ "\"cardstatus\":\"1\",\"cardmadedate\":\"2026-03-01\",\"set_year\":\"2026\",\"finance_code\":\"110000\","
				+ "\"agency\":\"" + agency + "\",\"cardbank\":\"B801\"}";
	}

	@Test
	public void savePayCardOnceOnly() throws Exception {
		Map<String, Object> r = call(get(URL + "savePayCard.do").param("infos", infos("6228000000000001", "A1001")));
		assertEquals("0", r.get("errorCode"));
		Map<String, Object> row = jdbc.queryForMap("select * from ebank_pay_card where card_id = '6228000000000001'");
		assertEquals("北京市财政局机关", row.get("agency_name"));
		assertEquals("公务卡测试银行", row.get("card_bank_name"));
		assertEquals("2026", row.get("card_year"));
		assertEquals(0, ((Number) row.get("credit_num")).intValue() - 50000);
		assertEquals("-1", call(get(URL + "savePayCard.do").param("infos", infos("6228000000000001", "A1002"))).get("errorCode"));
		assertEquals("A1001", jdbc.queryForObject("select agency_id from ebank_pay_card where card_no = '6228000000000001'", String.class));
	}

	@Test
	public void savePayCardUnknownAgency() throws Exception {
		Map<String, Object> r = call(get(URL + "savePayCard.do").param("infos", infos("6228000000000002", "nope")));
		assertEquals(null, r.get("errorCode"));
		assertEquals("Incorrect result size: expected 1, actual 0", r.get("result"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from ebank_pay_card where card_no = '6228000000000002'", Integer.class));
	}

	@Test
	public void getPayCardInfo() throws Exception {
		card("6228000000000011", "1");
		card("6228000000000012", "1");
		Map<String, Object> r = call(get(URL + "getPayCardInfo.do").param("pageInfo", "1,1")
				.param("condition", "card_no like '622800000000001%'"));
		assertEquals(2, r.get("totalElements"));
		assertEquals("6228000000000012", ((Map) ((List) r.get("data")).get(0)).get("card_no"));
	}

	@Test
	public void updateStatusOfSeveralCards() throws Exception {
		card("6228000000000021", "1");
		card("6228000000000022", "1");
		card("6228000000000023", "1");
		Map<String, Object> r = call(post(URL + "updatePayCard.do").param("updateType", "status").param("data",
				"[{\"card_id\":\"6228000000000021\",\"card_status\":\"0\"},{\"card_id\":\"6228000000000022\",\"card_status\":\"0\"}]"));
		assertEquals("1", r.get("is_success"));
		assertEquals("0,0,1", jdbc.queryForObject("select listagg(card_status, ',') within group (order by card_id)"
				+ " from ebank_pay_card where card_id like '622800000000002%'", String.class));
	}

	@Test
	public void updateOneCard() throws Exception {
		card("6228000000000031", "1");
		Map<String, Object> r = call(post(URL + "updatePayCard.do").param("data",
				"{\"cardno\":\"6228000000000031\",\"mobilenum\":\"13800000000\",\"creditnum\":\"\",\"agency\":\"A1002\"}"));
		assertEquals("1", r.get("is_success"));
		Map<String, Object> row = jdbc.queryForMap("select * from ebank_pay_card where card_id = '6228000000000031'");
		assertEquals("13800000000", row.get("mobile_num"));
		assertEquals("北京市教育委员会", row.get("agency_name"));
		assertEquals("李四", row.get("card_holder"));
	}

	@Test
	public void deletePayCard() throws Exception {
		card("6228000000000041", "1");
		card("6228000000000042", "1");
		Map<String, Object> r = call(get(URL + "deletePayCard.do")
				.param("cards", "[{\"card_id\":\"6228000000000041\"},{\"card_id\":\"6228000000000042\"}]"));
		assertEquals("0", r.get("errorCode"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from ebank_pay_card where card_id like '622800000000004%'", Integer.class));
	}
}
