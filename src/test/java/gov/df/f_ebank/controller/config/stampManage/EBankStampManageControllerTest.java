/*
 * Tests the stamp-manage controller: synchronising the stamp list of a finance code, listing it,
 * and adding, editing and deleting stamps through one endpoint chosen by editType. Each test works
 * on its own finance code: 120000 for listing, 990000 for editing, 110000 for repeated sync. This
 * keeps rows from one test out of another's counts in the shared database. After a sync, a finance
 * code holds three stamps, including CB01, CB02 and PB01.
 */
package gov.df.f_ebank.controller.config.stampManage;

import static org.junit.Assert.assertEquals;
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

public class EBankStampManageControllerTest {

	private static MockMvc mvc;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() {
		WebApplicationContext ctx = TestWebContext.build(EBankStampManageController.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = ctx.getBean(JdbcTemplate.class);
	}

	private static JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
		return new JSONObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	/**
	 * Code CZ09, type CZ and finance code 990000 are fixed, and only the "result" string is
	 * returned.
	 */
	private static String edit(String editType, String stampId, String stampName) throws Exception {
		return call(post("/df/f_ebank/stampManage/saveOrUpdateOrDelStampInfo.do").param("editType", editType)
				.param("stampId", stampId).param("stampCode", "CZ09").param("stampName", stampName)
				.param("stampType", "CZ").param("financeCode", "990000")).getString("result");
	}

	@Test
	public void synAndFindStamps() throws Exception {
		assertEquals("success", call(post("/df/f_ebank/stampManage/synStampInfo.do").param("financeCode", "120000"))
				.getString("result"));
		JSONArray stamps = call(get("/df/f_ebank/stampManage/findAllStamps.do").param("financeCode", "120000"))
				.getJSONArray("dataDetail");
		// After the sync, 120000 lists three stamps, with CB02 first.
		assertEquals("3 CB02 代理银行业务章", stamps.length() + " " + stamps.getJSONObject(0).get("stamp_code") + " "
				+ stamps.getJSONObject(0).get("stamp_name"));
	}

	@Test
	public void addEditDeleteStamp() throws Exception {
		assertEquals("success", edit("add", "", "财政章"));
		// queryForObject needs exactly one row, so the add must create exactly one stamp for
		// 990000.
		String id = jdbc.queryForObject("select stamp_id from ebank_stamp where finance_code = '990000'", String.class);
		assertEquals("success", edit("edit", id, "财政专用章"));
		assertEquals("财政专用章", jdbc.queryForObject("select stamp_name from ebank_stamp where stamp_id = ?", String.class, id));
		assertEquals("success", edit("del", id, null));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from ebank_stamp where finance_code = '990000'", Integer.class));
		// An unrecognised editType such as "copy" returns "fail".
		assertEquals("fail", edit("copy", id, "财政章"));
	}

	@Test
	public void synAddsAndUpdatesWithoutDuplicating() throws Exception {
		// After the first sync, one stamp is renamed and another is deleted directly in the table.
		// The second sync restores PB01's name and brings back CB01, and the count stays at 3.
		// This shows that existing rows are updated and missing ones re-added, without duplicates.
		call(post("/df/f_ebank/stampManage/synStampInfo.do").param("financeCode", "110000"));
		jdbc.update("update ebank_stamp set stamp_name = '旧名' where stamp_code = 'PB01'");
		jdbc.update("delete from ebank_stamp where stamp_code = 'CB01'");
		call(post("/df/f_ebank/stampManage/synStampInfo.do").param("financeCode", "110000"));
		assertEquals("3 人行业务章", jdbc.queryForObject("select count(*) || ' ' || max(case when stamp_code = 'PB01'"
				+ " then stamp_name end) from ebank_stamp where finance_code = '110000'", String.class));
	}
}
