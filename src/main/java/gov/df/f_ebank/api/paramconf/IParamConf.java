package gov.df.f_ebank.api.paramconf;

import gov.df.fap.util.xml.XMLData;

import java.util.Map;

public interface IParamConf {

	/** lsData: 可选的财政机构 */
	XMLData getComboData(Map<String, Object> params);

	/** lsData: rg_code 的参数 */
	XMLData getGridData(Map<String, Object> params);

	/**
	 * Writes parameters from the map; they are read back through getEBankConfParam.
	 */
	void saveRecSql(Map<String, Object> params);

	/** rg_code 下参数 key 的值，无则 defaultValue */
	String getEBankConfParam(String key, String defaultValue, String rgCode);
}
