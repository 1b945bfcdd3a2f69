/*
 * Declares listing, delete by chrId, and save-or-update from a parameter map for balance
 * configuration.
 */
package gov.df.f_ebank.api.balanceConf;

import java.util.List;
import java.util.Map;

public interface IEBankBalanceConf {

	/** 财政机构的额度配置（树节点），可修改的列表 */
	List loadAllBalanceConfInfo(String financeCode);

	void delBalanceConfInfo(String chrId);

	Map<String, Object> saveOrUpdateBalanceConfInfo(Map<String, Object> params);
}
