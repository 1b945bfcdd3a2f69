/*
 * Handles advance-paid bills, the ebank_bill rows with is_advance = 1. It offers paged queries of
 * them and of their clearing log, and moves bills between statuses 3 and 4 (clear and cancel
 * clear), writing one log row per action. Payment trades and trade queries go through DXP; keep
 * stores each answer on the bill and appends it to one message string. Every map returned holds
 * its text under the single key result.
 */
package gov.df.f_ebank.service.agent;

import gov.df.dxp.DxpClient;
import gov.df.f_ebank.api.agent.IEBankClearToAdvanceNoWf;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.common.BillStatusDAO;
import gov.df.f_ebank.service.common.PageQueryDAO;
import gov.df.f_ebank.service.common.RequestSql;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 借款单(垫款支付的凭证)消账、还款交易
 */
@Service
public class EBankClearToAdvanceNoWfBO implements IEBankClearToAdvanceNoWf {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private PageQueryDAO pageQueryDAO;
	@Autowired
	private BillStatusDAO billStatusDAO;
	@Autowired
	private ClearBillDAO clearBillDAO;
	@Autowired
	private DxpClient dxpClient;

	/** status 单据状态：3 待消账，4 已消账 */
	public PageListBean queryAgentBill(String status, String condition, String financeCode, String setYear,
			FPaginationDTO pageSet, String order) {
		// The first three bind values match the three fixed placeholders. args is then handed to
		// RequestSql.where with the condition and passed whole to the query, so whatever it holds
		// afterwards is bound in that order.
		List<Object> args = new ArrayList<Object>(Arrays.asList(status, financeCode, setYear));
		return pageQueryDAO.queryPage("select * from ebank_bill where is_advance = 1 and status = ? and finance_code = ? and set_year = ?"
				+ ClearBillDAO.where(RequestSql.where(condition, args), order), pageSet, args.toArray());
	}

	public PageListBean doQueryClearmoneyRecount(String billNo, String setYear, String financeCode, FPaginationDTO pageSet,
			String order) {
		// Clearing log rows default to clear_time order when order is null or empty.
		return pageQueryDAO.queryPage("select * from ebank_advance_clear where bill_no = ? and finance_code = ? and set_year = ?"
				+ ClearBillDAO.where(null, order == null || order.isEmpty() ? "clear_time" : order), pageSet, billNo, financeCode, setYear);
	}

	@Transactional
	public Map<String, Object> clearToAdvanceConfirm(List billnosAndFinanceCode, String clearType, String setYear) {
		// clearType "0" clears (status 3 to 4); any other value cancels clearing (4 to 3).
		boolean clear = "0".equals(clearType);
		String action = clear ? "消账" : "取消消账";
		CurrentUser user = WfUserContext.getCurrentUser();
		user.setActionType(clear ? "CLEAR" : "CANCELCLEAR");
		for (Object item : billnosAndFinanceCode) {
			Map<String, Object> bill = advance((Map) item, setYear);
			// A bill in the wrong status throws, and under the transaction the changes already
			// made for earlier bills roll back too.
			if (ClearBillDAO.status(bill) != (clear ? 3 : 4)) {
				throw new IllegalStateException("借款单" + bill.get("bill_no") + "状态不符，不能" + action + "！");
			}
			billStatusDAO.changeStatus((String) bill.get("id"), clear ? 4 : 3, user, action);
			// Each status change is logged with the clear type, bill amount, user and time.
			jdbcTemplate.update("insert into ebank_advance_clear (id, bill_id, bill_no, finance_code, set_year, clear_type, amount, user_id,"
					+ " clear_time) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", UUID.randomUUID().toString(), bill.get("id"), bill.get("bill_no"),
					bill.get("finance_code"), bill.get("set_year"), clearType, bill.get("amount"), user.getUserId(),
					new Timestamp(System.currentTimeMillis()));
		}
		return result(action + "成功！");
	}

	public Map<String, Object> clearToAdvancePayTrade(List billnosAndFinanceCode, String setYear) {
		StringBuilder msg = new StringBuilder();
		for (Object item : billnosAndFinanceCode) {
			Map<String, Object> bill = advance((Map) item, setYear);
			// A bill with trade_state "1" is skipped with a note, so a repeated call does not pay
			// it twice; bills in any other state are traded again.
			if ("1".equals(bill.get("trade_state"))) {
				msg.append(bill.get("bill_no")).append("：已交易成功，不能重复交易；");
				continue;
			}
			keep(bill, dxpClient.payTrade((String) bill.get("bill_no"), (String) bill.get("payer_account_no"),
					(BigDecimal) bill.get("amount")), msg);
		}
		return result(msg.toString());
	}

	public Map<String, Object> clearToAdvancePayQuery(List billnosAndFinanceCode, String setYear) {
		StringBuilder msg = new StringBuilder();
		for (Object item : billnosAndFinanceCode) {
			Map<String, Object> bill = advance((Map) item, setYear);
			// Without a stored serial number there is nothing to query, so the bill gets a note
			// instead.
			if (bill.get("trade_serial_no") == null) {
				msg.append(bill.get("bill_no")).append("：未发起交易；");
			} else {
				keep(bill, dxpClient.queryTrade((String) bill.get("trade_serial_no")), msg);
			}
		}
		return result(msg.toString());
	}

	private Map<String, Object> advance(Map item, String setYear) {
		Map<String, Object> bill = clearBillDAO.findByNo(item, setYear, null);
		// The bill must exist and carry is_advance 1; otherwise this throws, which ends the
		// calling loop.
		if (bill == null || ((Number) bill.get("is_advance")).intValue() != 1) {
			throw new IllegalStateException("借款单" + item.get("bill_no") + "不存在！");
		}
		return bill;
	}

	/** 记下交易流水号与状态 */
	private void keep(Map<String, Object> bill, Map<String, Object> trade, StringBuilder msg) {
		// Overwrites serial number, state and message with the latest DXP answer, then appends
		// "bill_no：msg；" to the shared message.
		jdbcTemplate.update("update ebank_bill set trade_serial_no = ?, trade_state = ?, trade_msg = ? where id = ?",
				trade.get("serial_no"), trade.get("state"), trade.get("msg"), bill.get("id"));
		msg.append(bill.get("bill_no")).append("：").append(trade.get("msg")).append("；");
	}

	private static Map<String, Object> result(String msg) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("result", msg);
		return result;
	}
}
