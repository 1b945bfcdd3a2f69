/*
 * Declares binding stamps to menu signing positions per financeCode: the menu list, the stamps for
 * a position, bind or unbind, and positions with their bound stamps.
 */
package gov.df.f_ebank.api.stampConf;

import java.util.Map;

public interface IEBankStampConf {

	Map<String, Object> getMenus();

	/** 财政机构的印章，is_bind 标出菜单该位置绑定的印章 */
	Map<String, Object> getStampByMenuAddr(String menuId, String addrId, String financeCode);

	/** flag: 1 绑定, 0 解除 */
	Map<String, Object> updateMenuAddrStampFinance(String menuId, String addrId, String stampId, String financeCode,
			String flag);

	/** 菜单凭证类型的签章位置及各位置绑定的印章 */
	Map<String, Object> getAddrByMenuIdFinance(String menuId, String financeCode, String btnId);
}
