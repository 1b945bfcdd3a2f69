/*
 * Serves the batch payment and official-card bill screens. It offers paged lists of bills and
 * detail lines, pays bills by moving them to status 3, and confirms detail lines. The lists
 * combine fixed filters with a page condition through RequestSql and are paged by PageQueryDAO.
 * Payments go through pay, which checks the current status and records the change through
 * BillStatusDAO. Confirmation only changes detail rows, never bill status.
 */
package gov.df.f_ebank.service.pay;

import gov.df.f_ebank.api.pay.IEBankBatchPay;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.common.BillStatusDAO;
import gov.df.f_ebank.service.common.PageQueryDAO;
import gov.df.f_ebank.service.common.RequestSql;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.where.WhereObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 批量支付、公务卡账单还款及确认。公务卡账单为带 card_no 的 ebank_bill 单据
 */
@Service
public class EBankBatchPayBO implements IEBankBatchPay {

	/**
	 * Open subquery prefix: each caller appends its bill filter and must close the parenthesis
	 * itself.
	 */
	private static final String DETAIL = "select * from ebank_bill_detail where bill_id in (select id from ebank_bill where ";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private PageQueryDAO pageQueryDAO;

	@Autowired
	private BillStatusDAO billStatusDAO;

	public PageListBean loadBatchPayDetailData(String status, String financeCode, String setYear, WhereObject condition,
			FPaginationDTO pageSet, String vtCode) {
		// args goes to RequestSql.where together with the condition, and the final array binds
		// every placeholder, so these four fixed values must stay first and in SQL order.
		List<Object> args = new ArrayList<Object>(Arrays.asList(vtCode, status, financeCode, setYear));
		String sql = DETAIL + "vt_code = ? and status = ? and finance_code = ? and set_year = ?) and "
				+ RequestSql.where(condition.getSpecialSql(), args);
		return pageQueryDAO.queryPage(sql + order(condition, "bill_no, id"), pageSet, args.toArray());
	}

	public PageListBean loadPayCardBillData(String status, String financeCode, String setYear, WhereObject condition,
			FPaginationDTO pageSet) {
		List<Object> args = new ArrayList<Object>(Arrays.asList(status, financeCode, setYear));
		String sql = "select * from ebank_bill where card_no is not null and status = ? and finance_code = ? and set_year = ?"
				+ RequestSql.where(condition.getSpecialSql(), args);
		return pageQueryDAO.queryPage(sql + order(condition, "bill_no"), pageSet, args.toArray());
	}

	public PageListBean loadPayCardDetailData(String billNo, String financeCode, String setYear, FPaginationDTO pageSet,
			WhereObject condition) {
		String sql = DETAIL + "bill_no = ? and finance_code = ? and set_year = ?)";
		return pageQueryDAO.queryPage(sql + order(condition, "id"), pageSet, billNo, financeCode, setYear);
	}

	@Transactional
	public Map<String, Object> doPayCardPay(Map bill) {
		pay(WfUserContext.getCurrentUser(), bill, "还款");
		return result(true, "还款成功！");
	}

	@Transactional
	public Map<String, Object> doBatchBillPay(CurrentUser user, String setYear, List bills) {
		// Each bill is checked only when its turn comes; a later bad bill throws, and the
		// transaction undoes the payments already made.
		for (Object bill : bills) {
			pay(user, (Map) bill, "批量支付");
		}
		return result(true, "支付成功！");
	}

	public PageListBean loadPayCardConfirmData(Map bill, FPaginationDTO pageSet, WhereObject condition) {
		String sql = DETAIL + "id = ? and status = 3) and is_confirm = 0";
		return pageQueryDAO.queryPage(sql + order(condition, "id"), pageSet, String.valueOf(bill.get("id")));
	}

	/**
	 * operationType 为 "1" 时以银行交易流水号确认明细，否则取消确认
	 */
	public Map<String, Object> doConfirm(List confirmBills, String operationType, String agentBusinessNo) {
		boolean confirm = "1".equals(operationType);
		String action = confirm ? "确认" : "取消确认";
		try {
			// A first pass checks every line, so one wrong line returns a failure before any
			// update is made.
			for (Object o : confirmBills) {
				Map<String, Object> line = jdbcTemplate.queryForMap("select d.is_confirm, b.bill_no from ebank_bill_detail d"
						+ " join ebank_bill b on b.id = d.bill_id where d.id = ?", String.valueOf(((Map) o).get("id")));
				// Confirming needs is_confirm 0 and cancelling needs 1, e.g. cancelling a line
				// that reads 0 returns a failure naming its bill.
				if (((Number) line.get("is_confirm")).intValue() != (confirm ? 0 : 1)) {
					return result(false, "账单" + line.get("bill_no") + "的明细" + (confirm ? "已确认" : "未确认") + "，不能" + action + "！");
				}
			}
			for (Object o : confirmBills) {
				// Cancelling also sets agent_business_no back to null.
				jdbcTemplate.update("update ebank_bill_detail set is_confirm = ?, agent_business_no = ? where id = ?",
						confirm ? 1 : 0, confirm ? agentBusinessNo : null, String.valueOf(((Map) o).get("id")));
			}
		} catch (RuntimeException e) {
			// Runtime errors, such as queryForMap finding no line, come back as a flag-false
			// result instead of being thrown.
			return result(false, action + "失败！错误信息：" + e.getMessage());
		}
		return result(true, action + "成功！");
	}

	/** 未支付（0 至 2）的单据置为已支付，其余拒绝 */
	private void pay(CurrentUser user, Map bill, String remark) {
		String id = String.valueOf(bill.get("id"));
		Map<String, Object> row = jdbcTemplate.queryForMap("select bill_no, status from ebank_bill where id = ?", id);
		int status = ((Number) row.get("status")).intValue();
		// Statuses 0, 1 and 2 can be paid; a negative status is reported as returned, and 3 or
		// above as already paid.
		if (status < 0 || status >= 3) {
			throw new IllegalStateException("账单" + row.get("bill_no") + (status < 0 ? "已退回" : "已支付") + "，不能支付");
		}
		user.setActionType("PAY");
		billStatusDAO.changeStatus(id, 3, user, remark);
	}

	private static String order(WhereObject condition, String defaultOrder) {
		// An order from the page goes through RequestSql.order; otherwise the given default, e.g.
		// "bill_no, id", is used.
		return " order by " + (condition.getOrderBy() == null ? defaultOrder : RequestSql.order(condition.getOrderBy()));
	}

	private static Map<String, Object> result(boolean flag, String text) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("flag", flag);
		result.put("result", text);
		return result;
	}
}
