/*
 * Maintains the ebank_bank list. findAllBank reads every bank as one flat tree, while saves and
 * deletes go through ConfTreeDAO after the page's parameter names are mapped to column names.
 */
package gov.df.f_ebank.service.bankManage;

import gov.df.f_ebank.api.bankManage.IEBankManage;
import gov.df.f_ebank.service.config.ConfTreeDAO;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 银行维护
 */
@Service
public class EBankManageBO implements IEBankManage {

	private static final String[] COLS = { "chr_code", "chr_name", "org_code", "bank_type" };

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private ConfTreeDAO confTreeDAO;

	public Map<String, Object> findAllBank() {
		Map<String, Object> map = new HashMap<String, Object>();
		// Banks are not filtered by finance code, and the literal 'null' parent_id puts every row
		// at the top level of the tree.
		map.put("eleList", jdbc.queryForList("select chr_id, chr_code, chr_name, chr_code || ' ' || chr_name show_name,"
				+ " 'null' parent_id, org_code, bank_type from ebank_bank order by chr_code"));
		return map;
	}

	/** editType "add" 新增，否则按 chrId 修改 */
	public Map<String, Object> saveOrUpdateBankInfo(Map<String, Object> params) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("chr_code", params.get("chrCode"));
		row.put("chr_name", params.get("chrName"));
		row.put("org_code", params.get("orgCode"));
		row.put("bank_type", params.get("banktype"));
		// Only edits that are not "add" carry chr_id. ConfTreeDAO inserts when chr_id is absent,
		// so an edit without chrId also inserts a new row.
		if (!"add".equals(params.get("editType"))) {
			row.put("chr_id", params.get("chrId"));
		}
		return confTreeDAO.save("ebank_bank", COLS, row);
	}

	public void delElebankInfo(String chrId) {
		confTreeDAO.delete("ebank_bank", chrId);
	}
}
