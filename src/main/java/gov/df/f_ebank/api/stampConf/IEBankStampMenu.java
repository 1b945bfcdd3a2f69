/*
 * Declares stamp menu listing, insert, update and delete from parameter maps, plus a system menu
 * list.
 */
package gov.df.f_ebank.api.stampConf;

import java.util.List;
import java.util.Map;

public interface IEBankStampMenu {

	List<Object> getMenus();

	/** 2 编码已存在，否则写入的行数 */
	int insert(Map<String, Object> param);

	/** 2 编码已存在，否则修改的行数 */
	int update(Map<String, Object> param);

	int delete(Map<String, Object> param);

	List<Object> getSysMenu();
}
