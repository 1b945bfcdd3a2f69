/*
 * Declares listing, delete by chrId, and save-or-update from a parameter map for bill merge rules.
 */
package gov.df.f_ebank.api.billRule;

import java.util.List;
import java.util.Map;

public interface IEBankBillRule {

	/** 财政机构的合单规则（树节点），可修改的列表 */
	List loadAllBillInfo(String financeCode);

	void delBillInfo(String chrId);

	Map<String, Object> saveOrUpdateBillRuleInfo(Map<String, Object> params);
}
