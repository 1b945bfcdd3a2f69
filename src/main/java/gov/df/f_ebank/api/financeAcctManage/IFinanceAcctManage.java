/*
 * Declares bank account management: XMLData reads for the grid, account types and bank tree,
 * map-driven update and delete, and account lookups by financeCode and accountType.
 */
package gov.df.f_ebank.api.financeAcctManage;

import gov.df.fap.util.xml.XMLData;

import java.util.Map;

/**
 * 银行账户管理
 */
public interface IFinanceAcctManage {

	XMLData getGridData(Map<String, Object> params);

	XMLData getAccountType(Map<String, Object> params);

	XMLData getBankTree(Map<String, Object> params);

	void updateRecSql(Map<String, Object> params);

	void delRecSql(Map<String, Object> params);

	XMLData getAccount(String financeCode, String accountType);

	XMLData getAccountForSingleType(String financeCode, String accountType);
}
