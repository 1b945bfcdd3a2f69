/*
 * Lists clearing progress bills, which are ebank_bill rows that another bill's agent_bill_no
 * points to, along with their vouchers and details. It also confirms or rolls back clearing for
 * chosen bills. The list queries bind status, finance code and year first, let RequestSql add the
 * page's condition values after them, and take their ordering from ClearBillDAO.where. Confirm and
 * return both run through handle. handle looks each bill up via ClearBillDAO, checks its status,
 * and collects a message for each bill it refuses.
 */
package gov.df.f_ebank.service.payClear;

import gov.df.f_ebank.api.payClear.IEBankPayClear;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.agent.ClearBillDAO;
import gov.df.f_ebank.service.common.PageQueryDAO;
import gov.df.f_ebank.service.common.RequestSql;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 普通清算：进度单(带支付凭证的清算单)的查看、确认与回退
 */
@Service
public class EBankPayClearBO implements IEBankPayClear {
	@Autowired
	private PageQueryDAO pageQueryDAO;
	@Autowired
	private ClearBillDAO clearBillDAO;

	public PageListBean loadPayClearBillData(String status, String financeCode, String setYear, WhereObject condition,
			FPaginationDTO pageSet) {
		List<Object> args = new ArrayList<Object>(Arrays.asList(status, financeCode, setYear));
		// The exists clause keeps only progress bills that at least one voucher in the same
		// finance code and year points to through agent_bill_no.
		return pageQueryDAO.queryPage("select * from ebank_bill b where status = ? and finance_code = ? and set_year = ? and exists"
				+ " (select 1 from ebank_bill v where v.agent_bill_no = b.bill_no and v.finance_code = b.finance_code and v.set_year = b.set_year)"
				+ RequestSql.where(condition.getSpecialSql(), args) + ClearBillDAO.where(null, condition.getOrderBy()), pageSet, args.toArray());
	}

	public PageListBean loadPayClearDetailData(String billNo, String financeCode, String setYear, FPaginationDTO pageSet,
			String order) {
		// Details are matched through bill number, finance code and year, so the same bill_no in
		// another year is not mixed in.
		return pageQueryDAO.queryPage("select * from ebank_bill_detail where bill_id in (select id from ebank_bill where bill_no = ?"
				+ " and finance_code = ? and set_year = ?)" + ClearBillDAO.where(null, order), pageSet, billNo, financeCode, setYear);
	}

	public PageListBean loadPayClearNoteData(String status, String financeCode, String setYear, WhereObject condition,
			FPaginationDTO pageSet) {
		List<Object> args = new ArrayList<Object>(Arrays.asList(status, financeCode, setYear));
		// The voucher list is every bill in the given status that carries an agent_bill_no.
		return pageQueryDAO.queryPage("select * from ebank_bill where status = ? and finance_code = ? and set_year = ? and agent_bill_no is not null"
				+ RequestSql.where(condition.getSpecialSql(), args) + ClearBillDAO.where(null, condition.getOrderBy()), pageSet, args.toArray());
	}

	public PageListBean loadPayClearNoteDetailData(String billId, String financeCode, String setYear,
			FPaginationDTO pageSet, String order) {
		return pageQueryDAO.queryPage("select * from ebank_bill_detail where bill_id = ?" + ClearBillDAO.where(null, order), pageSet, billId);
	}

	public Map doCommonPayByFinanceCode(CurrentUser user, String vtCode, List billnosAndFinanceCode, String setYear,
			boolean isWf) {
		// Confirm calls handle with no return target.
		return handle(user, vtCode, billnosAndFinanceCode, setYear, true, null);
	}

	public Map doReturnEXFundByFinanceCode(CurrentUser user, String vtCode, List billnosAndFinanceCode, String setYear,
			boolean isWf, String isBH) {
		// Marks the user's action as BACK before rolling back. An isBH of 1 sends bills to status
		// -1; otherwise back is null and handle returns them to their pre-clearing status.
		user.setActionType("BACK");
		return handle(user, vtCode, billnosAndFinanceCode, setYear, false, "1".equals(isBH) ? -1 : null);
	}

	/** 逐单确认或回退(回到 back，为空时回到清算前的状态)，失败的单子记入 error_msg */
	private Map handle(CurrentUser user, String vtCode, List items, String setYear, boolean confirm, Integer back) {
		StringBuilder msg = new StringBuilder();
		for (Object item : items) {
			Map<String, Object> bill = clearBillDAO.findByNo((Map) item, setYear, vtCode);
			// A bill that is not found gets status -1, so it fails both the confirm check and the
			// return check.
			int status = bill == null ? -1 : ClearBillDAO.status(bill);
			// Confirm accepts status 0 to 2, and return accepts only status 4. For example, status
			// 3 is refused by both.
			if (confirm ? status < 0 || status > 2 : status != 4) {
				// A refused bill adds one message and the loop moves on, so bills handled earlier
				// stay handled even when later ones are refused.
				msg.append("进度单").append(((Map) item).get("bill_no")).append(confirm ? "不存在或状态不符，不能确认；" : "未清算，不能回退；");
			} else if (confirm) {
				clearBillDAO.clear(bill, user);
			} else {
				clearBillDAO.unclear(bill, back, user);
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		// is_success is 0 if any bill was refused. error_msg joins the messages, each ending in a
		// semicolon.
		result.put("is_success", msg.length() == 0 ? "1" : "0");
		result.put("error_msg", msg.toString());
		return result;
	}
}
