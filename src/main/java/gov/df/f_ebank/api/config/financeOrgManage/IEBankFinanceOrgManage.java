/*
 * Declares listing, creating, editing, enabling and deleting finance organizations keyed by
 * orgCode. Only modifyFinanceOrgStatus returns a value (an int); the other writes return nothing.
 */
package gov.df.f_ebank.api.config.financeOrgManage;

import java.util.List;

public interface IEBankFinanceOrgManage {

	List getAllFinanceOrgs();

	void insertFinanceOrg(String orgCode, String orgName, String enabled, String financeOrg, String treNo,
			String treOrgNo, String financeCode, String isClear);

	int modifyFinanceOrgStatus(String orgCode, String enabled);

	void modifyFinanceOrg(String orgCode, String orgName, String enabled, String financeOrg, String treNo,
			String treOrgNo, String isClear);

	void deleteFinanceOrg(String orgCode);
}
