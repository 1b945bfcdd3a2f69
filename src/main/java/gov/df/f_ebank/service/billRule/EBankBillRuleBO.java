/*
 * Thin service over ConfTreeDAO for the ebank_bill_rule table, whose rule_fields column
 * EBankBillHandleBO reads to group original bills.
 */
package gov.df.f_ebank.service.billRule;

import gov.df.f_ebank.api.billRule.IEBankBillRule;
import gov.df.f_ebank.service.config.ConfTreeDAO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 合单规则：rule_fields 为逗号分隔的单据列名
 */
@Service
public class EBankBillRuleBO implements IEBankBillRule {

	private static final String[] COLS = { "chr_code", "chr_name", "finance_code", "vt_code", "rule_fields" };

	@Autowired
	private ConfTreeDAO confTreeDAO;

	public List loadAllBillInfo(String financeCode) {
		return confTreeDAO.load("ebank_bill_rule", financeCode);
	}

	public void delBillInfo(String chrId) {
		confTreeDAO.delete("ebank_bill_rule", chrId);
	}

	public Map<String, Object> saveOrUpdateBillRuleInfo(Map<String, Object> params) {
		// Params pass through unchanged: their keys must be column names, and a chr_id key makes
		// the save an update.
		return confTreeDAO.save("ebank_bill_rule", COLS, params);
	}
}
