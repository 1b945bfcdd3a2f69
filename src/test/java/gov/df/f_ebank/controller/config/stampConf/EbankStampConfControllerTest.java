/*
 * Tests the stamp-menu and stamp-config controllers together, calling MockMvc directly and parsing
 * each response with org.json. setUp seeds two stamps for 110000 (CZ01 of type CZ, CB01 of type
 * CB), voucher type 5201 with positions CZ and BANK, and menu m1 tied to 5201 through vt_code.
 * This lets the config endpoints reach a menu's positions. The binding test attaches stamps to m1
 * at position CZ and reads the result three ways: through the position list, through the
 * candidate-stamp list, and through a raw join over ebank_stamp_bind.
 */
package gov.df.f_ebank.controller.config.stampConf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import gov.df.f_ebank.TestWebContext;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class EbankStampConfControllerTest {

	private static MockMvc mvc;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() {
		// Both controllers share one context, so they read and write the same seeded tables.
		WebApplicationContext ctx = TestWebContext.build(EbankStampMenuController.class, EbankStampConfController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = ctx.getBean(JdbcTemplate.class);
		jdbc.update("insert into ebank_stamp values ('s1', 'CZ01', '财政章', 'CZ', '110000'), ('s2', 'CB01', '银行章', 'CB', '110000')");
		jdbc.update("insert into ebank_voucher_type values ('t1', '5201', '直接支付', '110000')");
		jdbc.update("insert into ebank_voucher_position values ('p1', 't1', 'CZ', '财政'), ('p2', 't1', 'BANK', '银行')");
		jdbc.update("insert into ebank_stamp_menu values ('m1', '0101', '直接支付', '5201')");
	}

	private static JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
		// The body is decoded explicitly as UTF-8 because the messages contain Chinese text.
		return new JSONObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	/**
	 * Name, vt_code and tokenid are fixed, so only the id and code change between calls.
	 */
	private static JSONObject menu(String action, String id, String code) throws Exception {
		return call(post("/df/f_ebank/stampMenu/" + action).param("menu_id", id).param("menu_code", code)
				.param("menu_name", "授权").param("vt_code", "8202").param("tokenid", "x"));
	}

	@Test
	public void sysMenusAndMenuList() throws Exception {
		assertEquals(5, call(get("/df/f_ebank/stampMenu/getSysMenu")).getJSONArray("dataDetail").length());
		assertEquals("0101", call(get("/df/f_ebank/stampConf/findAllMenus.do")).getJSONArray("dataDetail")
				.getJSONObject(0).get("menu_code"));
		assertEquals("5201", call(get("/df/f_ebank/stampMenu/getMenuList")).getJSONArray("dataDetail")
				.getJSONObject(0).get("vt_code"));
	}

	@Test
	public void insertUpdateDeleteMenu() throws Exception {
		// m2 is inserted as 0102 and renamed to 0112. Code 0101 already belongs to the seeded m1,
		// so inserting m3 with it, or renaming m2 to it, is refused with errorCode -1.
		assertEquals("0", menu("insert", "m2", "0102").getString("errorCode"));
		assertEquals("0", menu("update", "m2", "0112").getString("errorCode"));
		JSONObject taken = menu("insert", "m3", "0101");
		assertEquals("-1 数据已存在！", taken.get("errorCode") + " " + taken.get("result"));
		assertEquals("数据已存在！", menu("update", "m2", "0101").getString("result"));
		// Deleting m2 twice gives a different result message the second time.
		assertEquals("0", menu("delete", "m2", "").getString("errorCode"));
		assertEquals("已删除！", menu("delete", "m2", "").getString("result"));
	}

	@Test
	public void bindStampsToPositions() throws Exception {
		JSONArray addrs = addrs();
		// m1 has two positions, and BANK comes first. That is why the CZ position is read at index
		// 1 further down.
		assertEquals("2 BANK", addrs.length() + " " + addrs.getJSONObject(0).get("addr_id"));
		// s2 is bound to CZ first and s1 after it. The checks below show that only one of the two
		// stamps stays bound and that it is CZ01, so the later bind replaces the earlier one.
		bind("s2", "1");
		bind("s1", "1");
		JSONArray stamps = call(post("/df/f_ebank/stampConf/selectStampByMenuAddr.do").param("menuId", "m1")
				.param("addrId", "CZ").param("financeCode", "110000")).getJSONArray("dataDetail");
		assertEquals("0 1", stamps.getJSONObject(0).get("is_bind") + " " + stamps.getJSONObject(1).get("is_bind"));
		assertEquals("CZ01", addrs().getJSONObject(1).getString("stamp_code"));
		// queryForObject needs exactly one row, so DISTINCT has to collapse the result to the
		// single code CZ01 for menus of type 5201.
		assertEquals("CZ01", jdbc.queryForObject("SELECT DISTINCT s.stamp_code FROM ebank_stamp_bind b JOIN ebank_stamp_menu m"
				+ " ON m.menu_id = b.menu_id JOIN ebank_stamp s ON s.stamp_id = b.stamp_id WHERE m.vt_code = '5201'", String.class));
		// flag 0 unbinds s1, after which the CZ position has no stamp_code.
		assertEquals("0", bind("s1", "0").getString("errorCode"));
		assertTrue(addrs().getJSONObject(1).isNull("stamp_code"));
	}

	/**
	 * Lists m1's positions for 110000, each with the code of its bound stamp, or null when none is
	 * bound.
	 */
	private static JSONArray addrs() throws Exception {
		return call(post("/df/f_ebank/stampConf/getAddrByMenuIdFinance.do").param("menuId", "m1")
				.param("financeCode", "110000")).getJSONArray("dataDetail");
	}

	/**
	 * Binds (flag "1") or unbinds (flag "0") a stamp at m1's CZ position.
	 */
	private static JSONObject bind(String stampId, String flag) throws Exception {
		return call(post("/df/f_ebank/stampConf/updateMenuAddrStampFinance.do").param("menuId", "m1").param("addrId", "CZ")
				.param("stampId", stampId).param("financeCode", "110000").param("flag", flag));
	}
}
