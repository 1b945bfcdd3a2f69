/*
 * Runs the configuration controllers for finance orgs, years, banks, merge rules, balance configs
 * and parameters in one MockMvc context. Each test checks both the response and the table rows.
 * call turns each response into plain Jackson maps and lists and compares their toString form.
 * Expected strings therefore follow the response's key order and Java's {key=value} and [..]
 * layout. Tests insert rows under codes no other test uses, since all of them share one database.
 * Several assertions rely on the 110000 and 120000 finance orgs being present in that database.
 */
package gov.df.f_ebank.controller.config;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import gov.df.f_ebank.TestWebContext;
import gov.df.f_ebank.controller.config.balanceConf.EBankBalanceConfController;
import gov.df.f_ebank.controller.config.bankManage.EBankManageController;
import gov.df.f_ebank.controller.config.billRule.EBankBillRuleController;
import gov.df.f_ebank.controller.config.financeOrgManage.EBankFinanceOrgManageController;
import gov.df.f_ebank.controller.config.paramconf.ParamConfCtroller;

import org.junit.*;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

import com.fasterxml.jackson.databind.ObjectMapper;

/** 财政机构、年度、银行、合单规则、额度配置、参数 */
public class ConfigControllerTest {

	private static final String U = "/df/f_ebank/";
	private static MockMvc mvc;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() {
		WebApplicationContext ctx = TestWebContext.build(EBankConfigController.class, EBankFinanceOrgManageController.class,
				EBankManageController.class, EBankBillRuleController.class, EBankBalanceConfController.class, ParamConfCtroller.class);
		mvc = MockMvcBuilders.webAppContextSetup(ctx).build();
		jdbc = ctx.getBean(JdbcTemplate.class);
	}

	private static String call(MockHttpServletRequestBuilder req, String... params) throws Exception {
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		// Jackson maps a JSON object to a LinkedHashMap, which keeps key order, so toString reads
		// like {result=success, num=1}.
		return new ObjectMapper().readValue(mvc.perform(req).andReturn().getResponse().getContentAsByteArray(), Object.class).toString();
	}

	private static String rows(String sql) {
		// Each row prints as a map, so an empty result prints as "[]".
		return jdbc.queryForList(sql).toString();
	}

	@Test
	public void allEnabledFinanceOrgsAfterTheAllEntry() throws Exception {
		// enabled 0 marks this org as disabled, and the listing must leave it out.
		jdbc.update("insert into ebank_finance_org (org_code, finance_code, enabled) values ('140000001', '140000', 0)");
		String orgs = call(get(U + "config/getAllFinanceOrgData.do"));
		// The listing is expected to start with a 000000 entry, ahead of the enabled orgs.
		assertTrue(orgs, orgs.startsWith("{result=成功！, dataDetail=[{chr_code=000000, chr_name=全部}, {chr_code=110000, chr_name=北京市财政局}, {chr_code=120000"));
		assertFalse(orgs.contains("140000"));
	}

	@Test
	public void financeOrgsOfTheTokensUserOnly() throws Exception {
		// Org 150000 is inserted but must not appear for token-admin, which is expected to see
		// only 110000 and 120000.
		jdbc.update("insert into ebank_finance_org (org_code, finance_code) values ('150000001', '150000')");
		assertEquals("{result=成功！, dataDetail=[{chr_code=110000, chr_name=北京市财政局}, {chr_code=120000, chr_name=天津市财政局}], errorCode=0}",
				call(get(U + "config/getFinanceOrgData.do"), "tokenid", "token-admin"));
		try {
			// An unknown token is expected to end in a NestedServletException whose cause is a
			// NullPointerException.
			call(get(U + "config/getFinanceOrgData.do"), "tokenid", "bad");
			fail();
		} catch (NestedServletException e) {
			assertTrue(e.getCause() instanceof NullPointerException);
		}
	}

	@Test
	public void getYearData() throws Exception {
		// Years come back in ascending order: 2025, then 2026.
		assertEquals("{result=成功！, errorCode=0, setYear=[{set_year=2025}, {set_year=2026}]}", call(get(U + "config/getYearData.do")));
	}

	@Test
	public void getAllFinanceOrgs() throws Exception {
		assertTrue(call(get(U + "financeOrgManage/getAllFinanceOrgs.do")).startsWith("[{org_code=110000001, org_name=北京市财政局, finance_org"));
	}

	@Test
	public void saveFinanceOrgAndRefuseAnExistingCode() throws Exception {
		String save = U + "financeOrgManage/saveFinanceOrg.do";
		assertEquals("{result=success}", call(post(save), "orgCode", "310000001", "orgName", "上海", "enabled", "1", "financeCode", "310000", "isClear", "0"));
		assertEquals("[{org_name=上海, finance_code=310000, enabled=1}]", rows("select org_name, finance_code, enabled from ebank_finance_org where org_code = '310000001'"));
		// This save reuses the existing org code 110000001, so it is refused with a reason naming
		// the code, and 990000 is never written.
		assertEquals("{result=fail, reason=机构编码110000001已存在！}", call(post(save), "orgCode", "110000001", "financeCode", "990000"));
		assertEquals("[]", rows("select * from ebank_finance_org where finance_code = '990000'"));
	}

	@Test
	public void modifyFinanceOrgStatusCountsTheRows() throws Exception {
		jdbc.update("insert into ebank_finance_org (org_code, finance_code) values ('320000001', '320000')");
		// num carries the count of updated rows: 1 for an existing org and 0 for an unknown code,
		// with result success either way.
		assertEquals("{result=success, num=1}", call(post(U + "financeOrgManage/modifyFinanceOrgStatus.do"), "orgCode", "320000001", "enabled", "0"));
		assertEquals("{result=success, num=0}", call(post(U + "financeOrgManage/modifyFinanceOrgStatus.do"), "orgCode", "none", "enabled", "0"));
		assertEquals("[{enabled=0}]", rows("select enabled from ebank_finance_org where org_code = '320000001'"));
	}

	@Test
	public void modifyFinanceOrgKeepsTheFinanceCode() throws Exception {
		jdbc.update("insert into ebank_finance_org (org_code, finance_code) values ('330000001', '330000')");
		// The financeCode 999999 sent here is ignored. The row keeps 330000, while org_name,
		// tre_no and is_clear change.
		assertEquals("{result=success}", call(post(U + "financeOrgManage/modifyFinanceOrg.do"), "orgCode", "330000001", "orgName", "浙江", "enabled", "1",
				"treNo", "3300", "isClear", "1", "financeCode", "999999"));
		assertEquals("[{org_name=浙江, finance_code=330000, tre_no=3300, is_clear=1}]",
				rows("select org_name, finance_code, tre_no, is_clear from ebank_finance_org where org_code = '330000001'"));
	}

	@Test
	public void deleteFinanceOrg() throws Exception {
		jdbc.update("insert into ebank_finance_org (org_code, finance_code) values ('340000001', '340000')");
		assertEquals("{result=success}", call(post(U + "financeOrgManage/deleteFinanceOrg.do"), "orgCode", "340000001"));
		// Deletion answers success and removes the row.
		assertEquals("[]", rows("select * from ebank_finance_org where org_code = '340000001'"));
	}

	@Test
	public void banksHangUnderTheRootNode() throws Exception {
		String banks = call(get(U + "bankManage/findAllBank.do"));
		// Each bank's show_name is its code and name joined by a space, for example "102 中国工商银行".
		assertTrue(banks, banks.startsWith("{eleList=[{chr_id=bank-102, chr_code=102, chr_name=中国工商银行, show_name=102 中国工商银行, parent_id=null, "));
		// The list ends with a root node whose chr_id is null and whose parent_id is empty.
		assertTrue(banks, banks.endsWith("bank_type=1}, {chr_id=null, parent_id=, show_name=银行机构}]}"));
	}

	@Test
	public void saveOrUpdateBankInfoByEditType() throws Exception {
		String save = U + "bankManage/saveOrUpdateBankInfo.do";
		// editType "add" with an empty chr_id creates the bank, and the reply carries the new
		// chr_id.
		String res = call(post(save), "editType", "add", "chr_id", "", "bankCode", "103", "bankName", "农行", "orgCode", "1031", "banktype", "1");
		// The greedy leading .* makes the regex take the last chr_id= in the reply. For example,
		// "{result=success, chr_id=abc}" yields "abc".
		call(post(save), "editType", "edit", "chr_id", res.replaceAll(".*chr_id=([^,}]+).*", "$1"), "bankCode", "103", "bankName", "农业银行", "banktype", "2");
		// The edit sent no orgCode, so org_code ends up null, and bank_type changes from 1 to 2.
		assertEquals("[{chr_name=农业银行, org_code=null, bank_type=2}]", rows("select chr_name, org_code, bank_type from ebank_bank where chr_code = '103'"));
	}

	@Test
	public void delElebankInfo() throws Exception {
		jdbc.update("insert into ebank_bank (chr_id, chr_code, chr_name) values ('b-301', '301', 'x')");
		assertEquals("{result=success}", call(post(U + "bankManage/delElebankInfo.do"), "chr_id", "b-301"));
		assertEquals("[]", rows("select * from ebank_bank where chr_id = 'b-301'"));
	}

	@Test
	public void billRulesOfOneFinanceCodeUnderTheRootNode() throws Exception {
		// r2 belongs to 110000, so asking for 120000 lists only r1, followed by the root node.
		jdbc.update("insert into ebank_bill_rule values ('r1', '01', '按收款人', '120000', '2301', 'payee_account_no'), ('r2', '02', 'x', '110000', '2301', 'amount')");
		assertEquals("{result=success, eleList=[{chr_id=r1, chr_code=01, chr_name=按收款人, finance_code=120000, vt_code=2301, rule_fields=payee_account_no, "
				+ "show_name=01 按收款人, parent_id=null}, {chr_id=null, parent_id=, show_name=合单规则}]}", call(get(U + "billRule/loadAllBillInfo.do"), "financeCode", "120000"));
	}

	@Test
	public void saveThenUpdateBillRuleAndRefuseAMissingName() throws Exception {
		String save = U + "billRule/saveOrUpdateBillRuleInfo.do";
		String res = call(post(save), "chr_code", "03", "chr_name", "按付款人", "finance_code", "110000", "vt_code", "2301", "rule_fields", "payer_account_no");
		// The update omits finance_code and vt_code, and the row's vt_code then reads back as
		// null.
		call(post(save), "chr_id", res.replaceAll(".*chr_id=([^,}]+).*", "$1"), "chr_code", "03", "chr_name", "按付款人账号", "rule_fields", "payer_account_no,agency_code");
		assertEquals("[{chr_name=按付款人账号, vt_code=null, rule_fields=payer_account_no,agency_code}]",
				rows("select chr_name, vt_code, rule_fields from ebank_bill_rule where chr_code = '03'"));
		// An empty chr_name is refused, and no row is written.
		assertTrue(call(post(save), "chr_code", "04", "chr_name", "").startsWith("{result=fail, reason="));
		assertEquals("[]", rows("select * from ebank_bill_rule where chr_code = '04'"));
	}

	@Test
	public void delbillInfo() throws Exception {
		jdbc.update("insert into ebank_bill_rule (chr_id, chr_code, chr_name) values ('r9', '09', 'x')");
		assertEquals("{result=success}", call(post(U + "billRule/delbillInfo.do"), "chr_id", "r9"));
		assertEquals("[]", rows("select * from ebank_bill_rule where chr_id = 'r9'"));
	}

	@Test
	public void loadAllBalanceConfInfo() throws Exception {
		jdbc.update("insert into ebank_balance_conf values ('c1', '01', '单位额度', '120000', '3', 'agency_code')");
		// As with merge rules, entries of the requested finance code come first and a root node
		// closes the list.
		assertEquals("{result=success, eleList=[{chr_id=c1, chr_code=01, chr_name=单位额度, finance_code=120000, account_kind=3, ele_codes=agency_code, "
				+ "show_name=01 单位额度, parent_id=null}, {chr_id=null, parent_id=, show_name=额度配置}]}", call(get(U + "balanceConf/loadAllBalanceConfInfo.do"), "financeCode", "120000"));
	}

	@Test
	public void saveOrUpdateBalanceConfInfo() throws Exception {
		// The reply is expected to begin with result success and the new chr_id.
		assertTrue(call(post(U + "balanceConf/saveOrUpdateBalanceConfInfo.do"), "chr_code", "02", "chr_name", "功能额度", "finance_code", "110000",
				"account_kind", "3", "ele_codes", "agency_code,exp_func_code").startsWith("{result=success, chr_id="));
		assertEquals("[{chr_name=功能额度, ele_codes=agency_code,exp_func_code}]", rows("select chr_name, ele_codes from ebank_balance_conf where chr_code = '02'"));
	}

	@Test
	public void delBalanceConfInfo() throws Exception {
		jdbc.update("insert into ebank_balance_conf (chr_id, chr_code, chr_name) values ('c9', '09', 'x')");
		assertEquals("{result=success}", call(post(U + "balanceConf/delBalanceConfInfo.do"), "chr_id", "c9"));
		assertEquals("[]", rows("select * from ebank_balance_conf where chr_id = 'c9'"));
	}

	@Test
	public void paramConfGetComboData() throws Exception {
		assertTrue(call(get(U + "paramconf/paramConfGetComboData.do")).startsWith("{result=成功！, dataDetail=[{chr_code=110000, chr_name=北京市财政局}, {chr_code=120000"));
	}

	@Test
	public void paramConfGetGridData() throws Exception {
		// Only p1 belongs to region 610000, so p2 of 620000 must not appear.
		jdbc.update("insert into ebank_param values ('p1', 'a.key', '参数A', 'v1', '610000'), ('p2', 'b.key', null, 'v2', '620000')");
		assertEquals("{result=成功！, dataDetail=[{chr_id=p1, chr_code=a.key, chr_name=参数A, chr_value=v1, rg_code=610000}], errorCode=0}",
				call(post(U + "paramconf/paramConfGetGridData.do"), "rg_code", "610000"));
	}

	@Test
	public void paramConfSaveRecInsertsThenUpdatesTheSameKey() throws Exception {
		assertEquals("{result=成功！, errorCode=0}", call(post(U + "paramconf/paramConfSaveRec.do"), "chr_code", "c.key", "chr_name", "参数C", "chr_value", "1", "rg_code", "630000"));
		// A second save with the same chr_code and rg_code updates chr_value to 2. chr_name is
		// left out this time but keeps 参数C, and no second row appears.
		call(post(U + "paramconf/paramConfSaveRec.do"), "chr_code", "c.key", "chr_value", "2", "rg_code", "630000");
		assertEquals("[{chr_name=参数C, chr_value=2}]", rows("select chr_name, chr_value from ebank_param where rg_code = '630000'"));
	}

	@Test
	public void paramValueByKeyOrTheEmptyDefault() throws Exception {
		jdbc.update("insert into ebank_param values ('p4', 'd.key', null, 'v4', '640000')");
		assertEquals("{result=成功！, errorCode=0, value=v4}", call(post(U + "paramconf/getParamConfByKey.do"), "key", "d.key", "rg_code", "640000"));
		// The same key in another region yields an empty value rather than an error.
		assertEquals("{result=成功！, errorCode=0, value=}", call(post(U + "paramconf/getParamConfByKey.do"), "key", "d.key", "rg_code", "110000"));
	}
}
