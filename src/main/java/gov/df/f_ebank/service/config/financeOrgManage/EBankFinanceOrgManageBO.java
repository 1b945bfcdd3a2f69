/*
 * Plain create, read, update and delete on ebank_finance_org, keyed by org_code. Insert refuses a
 * code that is already present. Enabling or disabling is a separate one-column update, and enabled
 * and is_clear are stored as the strings given.
 */
package gov.df.f_ebank.service.config.financeOrgManage;

import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 财政机构维护
 */
@Service
public class EBankFinanceOrgManageBO implements IEBankFinanceOrgManage {

	@Autowired
	private JdbcTemplate jdbc;

	public List getAllFinanceOrgs() {
		// Rows come sorted by org_code, with every column included.
		return jdbc.queryForList("select * from ebank_finance_org order by org_code");
	}

	public void insertFinanceOrg(String orgCode, String orgName, String enabled, String financeOrg, String treNo,
			String treOrgNo, String financeCode, String isClear) {
		// A duplicate code ends the call with IllegalArgumentException before any insert.
		if (jdbc.queryForObject("select count(*) from ebank_finance_org where org_code = ?", Integer.class, orgCode) > 0) {
			throw new IllegalArgumentException("机构编码" + orgCode + "已存在！");
		}
		jdbc.update("insert into ebank_finance_org (org_code, org_name, enabled, finance_org, tre_no, tre_org_no,"
				+ " finance_code, is_clear) values (?, ?, ?, ?, ?, ?, ?, ?)", orgCode, orgName, enabled, financeOrg,
				treNo, treOrgNo, financeCode, isClear);
	}

	/**
	 * Returns the number of rows changed, which is 0 when the code is unknown.
	 */
	public int modifyFinanceOrgStatus(String orgCode, String enabled) {
		return jdbc.update("update ebank_finance_org set enabled = ? where org_code = ?", enabled, orgCode);
	}

	public void modifyFinanceOrg(String orgCode, String orgName, String enabled, String financeOrg, String treNo,
			String treOrgNo, String isClear) {
		// finance_code is not part of this update, so it keeps the value it had at insert.
		jdbc.update("update ebank_finance_org set org_name = ?, enabled = ?, finance_org = ?, tre_no = ?, tre_org_no = ?,"
				+ " is_clear = ? where org_code = ?", orgName, enabled, financeOrg, treNo, treOrgNo, isClear, orgCode);
	}

	public void deleteFinanceOrg(String orgCode) {
		jdbc.update("delete from ebank_finance_org where org_code = ?", orgCode);
	}
}
