/*
 * Reads and writes ebank_param settings for one region code (rg_code). The grid lists all of a
 * region's parameters. Saving updates by chr_code and rg_code and inserts a row when nothing
 * matched. getEBankConfParam falls back to the caller's default when the value is missing.
 */
package gov.df.f_ebank.service.paramconf;

import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.fap.util.xml.XMLData;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 参数配置（ebank_param，按 chr_code、rg_code）
 */
@Service
public class ParamConfBO implements IParamConf {

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private IEBankConf ebankConf;

	public XMLData getComboData(Map<String, Object> params) {
		XMLData data = new XMLData();
		data.put("lsData", ebankConf.getFinanceOrgData());
		return data;
	}

	public XMLData getGridData(Map<String, Object> params) {
		XMLData data = new XMLData();
		data.put("lsData", jdbc.queryForList("select * from ebank_param where rg_code = ? order by chr_code",
				params.get("rg_code")));
		return data;
	}

	/** 按 chr_code、rg_code 修改，无则新增 */
	public void saveRecSql(Map<String, Object> params) {
		Object code = params.get("chr_code"), name = params.get("chr_name"), value = params.get("chr_value"),
				rgCode = params.get("rg_code");
		// coalesce keeps the stored name when chr_name is null, while chr_value is overwritten
		// every time, even with null.
		if (jdbc.update("update ebank_param set chr_name = coalesce(?, chr_name), chr_value = ? where chr_code = ?"
				+ " and rg_code = ?", name, value, code, rgCode) == 0) {
			// Reached only when the update matched zero rows; a fresh random UUID becomes chr_id.
			jdbc.update("insert into ebank_param (chr_id, chr_code, chr_name, chr_value, rg_code) values (?, ?, ?, ?, ?)",
					UUID.randomUUID().toString(), code, name, value, rgCode);
		}
	}

	public String getEBankConfParam(String key, String defaultValue, String rgCode) {
		List<String> values = jdbc.queryForList("select chr_value from ebank_param where chr_code = ? and rg_code = ?",
				String.class, key, rgCode);
		// Takes the first row if several match; no row at all and a null chr_value both return
		// defaultValue.
		return values.isEmpty() || values.get(0) == null ? defaultValue : values.get(0);
	}
}
