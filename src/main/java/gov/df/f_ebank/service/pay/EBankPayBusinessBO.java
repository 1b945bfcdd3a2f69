/*
 * Moves payment vouchers between statuses by pairing BillDAO.find with move or delete, each call
 * naming a target status and the statuses it accepts. Sending moves 0 to 1 and recall moves 1 back
 * to 0. Paying, advancing and entering a transaction number move 1 to 3. Cancelling an advance
 * moves 3 to 1 or -1, a payment return and withdrawing a transaction number move 3 to -1 and 1,
 * and deletion accepts only status 0. The export builds pipe-separated text from one bill and its
 * detail lines.
 */
package gov.df.f_ebank.service.pay;

import gov.df.f_ebank.api.pay.IEBankPayBusiness;
import gov.df.fap.util.web.CurrentUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 支付凭证：送审、撤销、删除、支付、垫款、支付退回、交易流水号、公务卡支付导出
 */
@Service
@Transactional
public class EBankPayBusinessBO implements IEBankPayBusiness {
	@Autowired
	private BillDAO billDAO;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public Map<String, Object> doCommonAdvance(CurrentUser user, List<Map<String, Object>> billIdList, String setYear, String btype,
			String dc, Map<String, Object> payeeMessage) {
		// Columns written with the status change: is_advance, plus only those payee fields the
		// page actually filled in.
		Map<String, Object> set = new HashMap<String, Object>();
		set.put("is_advance", 1);
		for (String key : BillDAO.PAYEE) {
			// Blank or JSON-null payee inputs are left out, so the stored values stay.
			if (BillDAO.value(payeeMessage.get(key)) != null) {
				set.put(key, payeeMessage.get(key));
			}
		}
		// byId true means the items must carry "id"; a null vtCode skips the voucher-type filter.
		billDAO.move(billDAO.find(billIdList, null, true), "垫款", 3, user, set, 1);
		return result("垫款成功！");
	}

	public Map<String, Object> doCommonCancelAdvance(CurrentUser user, String setYear, List<Map<String, Object>> billIdList, String btype,
			String dc, String isReturn, String vtCode, boolean isFlow) {
		List<Map<String, Object>> bills = billDAO.find(billIdList, null, true);
		for (Map<String, Object> bill : bills) {
			// All bills are checked first, so one non-advance bill stops the whole batch before
			// any update.
			if (!Integer.valueOf(1).equals(bill.get("is_advance"))) {
				throw new IllegalStateException("单据" + bill.get("bill_no") + "不是垫款单据，不能垫款退回！");
			}
		}
		// isReturn "1" sends the bills to -1 and any other value back to 1; is_advance is reset to
		// 0 in both cases.
		billDAO.move(bills, "垫款退回", "1".equals(isReturn) ? -1 : 1, user, Collections.singletonMap("is_advance", (Object) 0), 3);
		return result("垫款退回成功！");
	}

	public Map<String, Object> doCancelRefund(CurrentUser user, String setYear, List<Map<String, Object>> billIdList, String btype, String dc,
			String isReturn, String vtCode, boolean isFlow) {
		billDAO.move(billDAO.find(billIdList, null, true), "支付退回", -1, user, null, 3);
		return result("支付退回成功！");
	}

	public Map<String, Object> doCommonPay(CurrentUser user, List<Map<String, Object>> billIdsAndFinanceCode, String setYear, String btype,
			boolean isFlow) {
		billDAO.move(billDAO.find(billIdsAndFinanceCode, null, true), "支付", 3, user, null, 1);
		return result("支付成功！");
	}

	public void doCommonDelete(CurrentUser user, String setYear, List<Map<String, Object>> billnosAndFinanceCode, String vtCode) {
		billDAO.delete(billDAO.find(billnosAndFinanceCode, vtCode, false), "删除", 0);
	}

	public void doCommonNext(CurrentUser user, String setYear, List<Map<String, Object>> billnosAndFinanceCode, String vtCode) {
		// The action type is set on the caller's user object before move records the status
		// change.
		user.setActionType("NEXT");
		billDAO.move(billDAO.find(billnosAndFinanceCode, vtCode, false), "发送", 1, user, null, 0);
	}

	public void doCommonRecall(CurrentUser user, String setYear, List<Map<String, Object>> billnosAndFinanceCode, String vtCode) {
		user.setActionType("RECALL");
		billDAO.move(billDAO.find(billnosAndFinanceCode, vtCode, false), "撤销", 0, user, null, 1);
	}

	public Map<String, Object> doBatchAgentBusinessNoNext(String agentBusinessNo, List<Map<String, Object>> billIdsAndFinanceCode,
			CurrentUser user, String setYear, String vtCode) {
		billDAO.move(billDAO.find(billIdsAndFinanceCode, vtCode, true), "补录交易流水号", 3, user,
				Collections.singletonMap("agent_business_no", (Object) agentBusinessNo), 1);
		return result("补录交易流水号成功！");
	}

	public void doAgentBusinessNoNext(String agentBusinessNo, String billNo, String financeCode, CurrentUser user, String setYear,
			String vtCode) {
		user.setActionType("NEXT");
		// BillDAO.item wraps bill_no and finance_code into a one-item list, so this single-bill
		// form reuses the list-based find.
		billDAO.move(billDAO.find(BillDAO.item(billNo, financeCode), vtCode, false), "补录交易流水号", 3, user,
				Collections.singletonMap("agent_business_no", (Object) agentBusinessNo), 1);
	}

	public void doAgentBusinessNoRecall(String billNo, String financeCode, CurrentUser user, String setYear, String vtCode) {
		user.setActionType("RECALL");
		// singletonMap accepts a null value, so move writes agent_business_no = null as it returns
		// the bill to status 1.
		billDAO.move(billDAO.find(BillDAO.item(billNo, financeCode), vtCode, false), "撤销交易流水号", 1, user,
				Collections.singletonMap("agent_business_no", null), 3);
	}

	public Map<String, Object> getBusinessCardPayExportMessage(String id, String financeCode, int setYear) {
		Map<String, Object> bill = jdbcTemplate.queryForMap("select * from ebank_bill where id = ? and finance_code = ? and set_year = ?", id,
				financeCode, setYear);
		List<Map<String, Object>> lines = jdbcTemplate.queryForList("select * from ebank_bill_detail where bill_id = ? order by payee_account_no", id);
		// Header line: five bill fields, each followed by '|', then the detail count, e.g.
		// B1|C1|100|A1|N1|2 for two lines.
		StringBuilder text = new StringBuilder(line(bill, "bill_no", "card_no", "amount", "payer_account_no", "payer_account_name")
				.append(lines.size()).append("\r\n"));
		for (Map<String, Object> row : lines) {
			text.append(line(row, "payee_account_no", "payee_account_name", "payee_account_bank", "amount")).append("\r\n");
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fileName", "公务卡支付_" + bill.get("bill_no") + ".txt");
		map.put("message", text.toString());
		return map;
	}

	private StringBuilder line(Map<String, Object> row, String... keys) {
		StringBuilder text = new StringBuilder();
		for (String key : keys) {
			// Null fields become empty text, so every line keeps its field count, and each field,
			// the last one included, ends with '|'.
			text.append(row.get(key) == null ? "" : row.get(key)).append('|');
		}
		return text;
	}

	private Map<String, Object> result(String text) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", text);
		return map;
	}
}
