/*
 * Generates merged bills from original ebank_bill rows and undoes that generation. create loads
 * each requested original through BillDAO and groups the originals by finance code, original type
 * and the fields named in that finance code's ebank_bill_rule row. For each group it writes one
 * header bill of the target type and one ebank_bill_detail line per original, then stamps each
 * original's agent_bill_no with the new number. cancelCreateBill clears those stamps and deletes
 * the generated bills. Problems found while checking come back as is_success "0" with error_msg
 * instead of being thrown.
 */
package gov.df.f_ebank.service.billhandle;

import gov.df.f_ebank.api.billhandle.IEBankBillHandle;
import gov.df.f_ebank.service.pay.BillDAO;
import gov.df.fap.util.web.WfUserContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 按合单规则由原单据生成单据、撤销生成
 */
@Service
@Transactional
public class EBankBillHandleBO implements IEBankBillHandle {
	@Autowired
	private BillDAO billDAO;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public Map doCreateBill(List billnosAndFinanceCode, String setYear, String vtCode) {
		// With oriCode null, each item's own vt_code names the type of originals to load.
		return create(billnosAndFinanceCode, vtCode, null);
	}

	public Map doCreateBillByBillNos(List billnosAndFinanceCode, String setYear, String vtCode, String oriCode) {
		return create(billnosAndFinanceCode, vtCode, oriCode);
	}

	public Map cancelCreateBill(List billnosAndFinanceCode, String setYear, String vtCode, String oriCode) {
		List<Map<String, Object>> bills;
		try {
			bills = billDAO.find(billnosAndFinanceCode, vtCode, false);
			// An IllegalStateException from loading or checking ends the call with an error result
			// before this method changes anything.
			billDAO.check(bills, "撤销生成", 0);
		} catch (IllegalStateException e) {
			return result(e.getMessage());
		}
		for (Map<String, Object> bill : bills) {
			// Originals point at the generated bill by its number, so they are unlinked by bill_no
			// and finance_code before the generated bills are deleted.
			jdbcTemplate.update("update ebank_bill set agent_bill_no = null where agent_bill_no = ? and finance_code = ?", bill.get("bill_no"),
					bill.get("finance_code"));
		}
		billDAO.delete(bills, "撤销生成", 0);
		return result(null);
	}

	/**
	 * 原单据按财政、类型及合单规则字段分组，每组生成一张 vtCode 单据；oriCode 为空时取各项自带的 vt_code
	 */
	private Map create(List items, String vtCode, String oriCode) {
		Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<String, List<Map<String, Object>>>();
		// Rule fields are cached per finance code, so ebank_bill_rule is read once per finance
		// code in each call.
		Map<String, String[]> rules = new HashMap<String, String[]>();
		try {
			for (Object item : items) {
				Object type = BillDAO.value(oriCode) == null ? ((Map) item).get("vt_code") : oriCode;
				for (Map<String, Object> bill : billDAO.find(Collections.singletonList(item), (String) type, false)) {
					if (BillDAO.value(bill.get("agent_bill_no")) != null) {
						throw new IllegalStateException("单据" + bill.get("bill_no") + "已生成单据" + bill.get("agent_bill_no") + "！");
					}
					String financeCode = (String) bill.get("finance_code");
					if (!rules.containsKey(financeCode)) {
						List<String> fields = jdbcTemplate.queryForList("select rule_fields from ebank_bill_rule where finance_code = ? and vt_code = ?",
								String.class, financeCode, vtCode);
						if (fields.isEmpty()) {
							throw new IllegalStateException("财政" + financeCode + "未设置凭证类型" + vtCode + "的合单规则！");
						}
						// The rule is looked up for the target vtCode. For example, " agency_code
						// , pay_type" splits into agency_code and pay_type. A null rule_fields
						// gives no fields, so grouping falls back to finance code and original
						// type only.
						rules.put(financeCode, fields.get(0) == null ? new String[0] : fields.get(0).trim().split("\\s*,\\s*"));
					}
					// Example key: F01|5201|A001|1 for finance code F01, original type 5201 and
					// rule values A001 and 1. Originals with equal keys share one generated bill.
					StringBuilder key = new StringBuilder(financeCode + "|" + bill.get("vt_code"));
					for (String field : rules.get(financeCode)) {
						key.append('|').append(bill.get(field));
					}
					// LinkedHashMap keeps groups in order of first appearance, so new bill numbers
					// follow input order.
					groups.computeIfAbsent(key.toString(), k -> new ArrayList<Map<String, Object>>()).add(bill);
				}
			}
		} catch (IllegalStateException e) {
			return result(e.getMessage());
		}
		// Writing starts only after every original has been checked and grouped.
		for (List<Map<String, Object>> group : groups.values()) {
			Map<String, Object> first = group.get(0);
			Map<String, Object> bill = new HashMap<String, Object>();
			for (String field : rules.get(first.get("finance_code"))) {
				bill.put(field, first.get(field));
			}
			String billId = UUID.randomUUID().toString();
			String billNo = billDAO.newBillNo(vtCode);
			BigDecimal amount = BigDecimal.ZERO;
			for (Map<String, Object> ori : group) {
				// The header amount is the sum of its originals' amounts; for example, 100.00 and
				// 50.50 give 150.50.
				amount = amount.add((BigDecimal) ori.get("amount"));
				Map<String, Object> line = new HashMap<String, Object>(ori);
				line.put("id", UUID.randomUUID().toString());
				line.put("bill_id", billId);
				line.put("bill_no", billNo);
				line.put("ori_bill_no", ori.get("bill_no"));
				line.put("ori_vt_code", ori.get("vt_code"));
				billDAO.insert("ebank_bill_detail", line);
				jdbcTemplate.update("update ebank_bill set agent_bill_no = ? where id = ?", billNo, ori.get("id"));
			}
			bill.put("id", billId);
			bill.put("bill_no", billNo);
			bill.put("finance_code", first.get("finance_code"));
			bill.put("set_year", first.get("set_year"));
			bill.put("vt_code", vtCode);
			bill.put("ori_vt_code", first.get("vt_code"));
			bill.put("status", 0);
			bill.put("amount", amount);
			bill.put("create_user", WfUserContext.getCurrentUser().getUserId());
			bill.put("create_time", BillDAO.now());
			billDAO.insert("ebank_bill", bill);
		}
		return result(null);
	}

	private Map result(String errorMsg) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("is_success", errorMsg == null ? "1" : "0");
		if (errorMsg != null) {
			map.put("error_msg", errorMsg);
		}
		return map;
	}
}
