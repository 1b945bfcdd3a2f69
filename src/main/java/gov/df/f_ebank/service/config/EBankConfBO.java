/*
 * Lists enabled finance organizations, either all of them or only those mapped to a user in
 * ebank_user_finance. It also lists the configured years.
 */
package gov.df.f_ebank.service.config;

import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.fap.util.web.CurrentUser;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 财政机构、年度
 */
@Service
public class EBankConfBO implements IEBankConf {

	/**
	 * finance_code and org_name are renamed chr_code and chr_name, the same column names that the
	 * configuration rows read by ConfTreeDAO carry.
	 */
	private static final String ORG_SQL = "select finance_code chr_code, org_name chr_name from ebank_finance_org where enabled = 1";

	@Autowired
	private JdbcTemplate jdbc;

	public List getFinanceOrgData() {
		return jdbc.queryForList(ORG_SQL + " order by finance_code");
	}

	public List getFinanceOrgData(CurrentUser user) {
		return jdbc.queryForList(ORG_SQL + " and finance_code in (select finance_code from ebank_user_finance where user_id = ?)"
				+ " order by finance_code", user.getUserId());
	}

	public List getSetYear() {
		return jdbc.queryForList("select set_year from ebank_set_year order by set_year");
	}
}
