/*
 * Thin service over ConfTreeDAO for the ebank_balance_conf table: it lists one finance code's
 * rows, deletes a row by chr_id and saves rows whose columns are those in COLS.
 */
package gov.df.f_ebank.service.balanceConf;

import gov.df.f_ebank.api.balanceConf.IEBankBalanceConf;
import gov.df.f_ebank.service.config.ConfTreeDAO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 额度配置：ele_codes 为逗号分隔的单据列名
 */
@Service
public class EBankBalanceConfBO implements IEBankBalanceConf {

	private static final String[] COLS = { "chr_code", "chr_name", "finance_code", "account_kind", "ele_codes" };

	@Autowired
	private ConfTreeDAO confTreeDAO;

	public List loadAllBalanceConfInfo(String financeCode) {
		return confTreeDAO.load("ebank_balance_conf", financeCode);
	}

	public void delBalanceConfInfo(String chrId) {
		confTreeDAO.delete("ebank_balance_conf", chrId);
	}

	public Map<String, Object> saveOrUpdateBalanceConfInfo(Map<String, Object> params) {
		// Params go through unchanged, so their keys must be the column names, and a chr_id key
		// turns the save into an update.
		return confTreeDAO.save("ebank_balance_conf", COLS, params);
	}
}
