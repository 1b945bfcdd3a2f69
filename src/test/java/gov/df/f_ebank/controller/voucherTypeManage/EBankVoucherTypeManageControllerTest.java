/*
 * Tests voucher type maintenance: syncing the standard types and their stamp positions for a
 * finance code, reading them back as a tree or list, and saving and deleting a single type with
 * its positions. Requests go through post(), which posts name/value pairs to
 * /df/ebankVoucherManage, and results are checked from the JSON reply or with direct SQL.
 */
package gov.df.f_ebank.controller.voucherTypeManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import gov.df.f_ebank.TestWebContext;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

public class EBankVoucherTypeManageControllerTest {

	private static MockMvc mvc;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() {
		WebApplicationContext ctx = TestWebContext.build(EBankVoucherTypeManageController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = ctx.getBean(JdbcTemplate.class);
	}

	private static JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
		return new JSONObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the single value of the query as a String, so counts built with || also come back as
	 * text.
	 */
	private static String sql(String sql, Object... args) {
		return jdbc.queryForObject(sql, String.class, args);
	}

	private static JSONObject post(String action, String... params) throws Exception {
		MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post("/df/ebankVoucherManage/" + action);
		// Params come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return call(request);
	}

	@Test
	public void synFindAndInitTypes() throws Exception {
		assertEquals("success", post("creSynBillAndPosition.do", "financeCode", "120000").get("result"));
		JSONArray tree = call(get("/df/ebankVoucherManage/findAllBillandPosition.do").param("financeCode", "120000"))
				.getJSONArray("eleList");
		// Syncing 120000 is expected to give 6 types and 12 positions plus one more node, 19 in
		// all.
		assertEquals(6 + 12 + 1, tree.length());
		JSONObject first = tree.getJSONObject(0);
		// The tree starts with type 2203, a top-level node whose parent_id prints as null.
		assertEquals("2203 垫款凭证 null", first.get("show_name") + " " + first.get("parent_id"));
		// Node 6, the first after the six types, is a position whose parent is the first type.
		assertEquals(first.get("chr_id"), tree.getJSONObject(6).get("parent_id"));
		assertEquals(6, call(get("/df/ebankVoucherManage/initBillTypeList.do").param("financeCode", "120000"))
				.getJSONArray("dataDetail").length());
	}

	@Test
	public void synAddsAndUpdatesWithoutDuplicating() throws Exception {
		post("creSynBillAndPosition.do", "financeCode", "110000");
		String vtId = sql("select vt_id from ebank_voucher_type where vt_code = '5201' and finance_code = '110000'");
		jdbc.update("update ebank_voucher_type set vt_name = '旧名' where vt_id = ?", vtId);
		jdbc.update("delete from ebank_voucher_position where position_code = 'BANK' and vt_id = ?", vtId);
		// A second sync after renaming a type and deleting its BANK position must restore both
		// without adding rows.
		post("creSynBillAndPosition.do", "financeCode", "110000");
		// Builds "types positions name" in one string: the counts stay 6 and 12 and the renamed
		// type gets its standard name back.
		assertEquals("6 12 直接支付凭证", sql("select count(*) || ' ' || (select count(*) from ebank_voucher_position p"
				+ " join ebank_voucher_type t on t.vt_id = p.vt_id and t.finance_code = '110000') || ' ' || max(case when"
				+ " vt_id = ? then vt_name end) from ebank_voucher_type where finance_code = '110000'", vtId));
	}

	@Test
	public void saveAndDeleteTypeWithPositions() throws Exception {
		String save = "saveOrUpdateElebillInfo.do";
		assertEquals("success", post(save, "vt_code", "9901", "vt_name", "测试凭证", "finance_code", "990000").get("result"));
		String vtId = sql("select vt_id from ebank_voucher_type where vt_code = '9901'");
		// A parent_id marks the save as a position under that type; a type is saved without one.
		post(save, "parent_id", vtId, "position_code", "CZ", "position_name", "财政位置");
		String posId = sql("select position_id from ebank_voucher_position where vt_id = ?", vtId);
		// Passing chr_id turns the save into an update of that position, so the name changes while
		// the row stays one.
		post(save, "parent_id", vtId, "chr_id", posId, "position_code", "CZ", "position_name", "财政盖章位置");
		assertEquals("财政盖章位置", sql("select position_name from ebank_voucher_position where vt_id = ?", vtId));
		assertEquals("success", post("delElebillInfo.do", "chr_id", vtId).get("result"));
		// Deleting the type must also delete its positions, leaving a total count of 0.
		assertEquals("0", sql("select (select count(*) from ebank_voucher_position where vt_id = ?)"
				+ " + (select count(*) from ebank_voucher_type where vt_id = ?)", vtId, vtId));
		// An empty vt_code fails the save, and the reason starts with the save-failed prefix.
		assertTrue(post(save, "vt_code", "", "parent_id", "null", "finance_code", "990000").getString("reason")
				.startsWith("保存失败："));
	}
}
