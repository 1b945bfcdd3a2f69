/*
 * Builds voucher XML for ebank_bill rows and drives signing, saving and sending through
 * VoucherHandler. Each public sign or resend method only fixes the sign flag and the from and to
 * parties, then calls each. each handles every bill on its own, collects failures instead of
 * stopping, and after signing moves the bill's status forward with BillStatusDAO. bills loads the
 * requested rows and throws when a number is missing; details loads detail rows keyed by bill id
 * for buildXml.
 */
package gov.df.f_ebank.service.assp;

import gov.df.f_ebank.api.assp.IAsspNormalBO;
import gov.df.f_ebank.service.common.BillStatusDAO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 电子凭证报文生成、签章、发送
 */
@Service
public class AsspNormalBO implements IAsspNormalBO {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private VoucherHandler voucherHandler;

	@Autowired
	private BillStatusDAO billStatusDAO;

	public String generalXMLDataBySetManager(String vtCode, String rgCode, String setYear, WhereObject where, List billNos, boolean flag) {
		List<Map<String, Object>> bills = bills(vtCode, rgCode, setYear, billNos, where);
		// Details are handed over keyed by bill id, which is how buildXml finds them for each row.
		return voucherHandler.buildXml(vtCode, rgCode, bills, details(bills));
	}

	public Map<String, Object> signAndSaveAndSendFromPBToCZ(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode, boolean isFlow) {
		return each(user, billnosAndFinanceCode, setYear, vtCode, true, "PB", "CZ", null, isFlow);
	}

	public Map<String, Object> signAndSaveAndSendFromPBToCB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode, boolean isFlow) {
		return each(user, billnosAndFinanceCode, setYear, vtCode, true, "PB", "CB", null, isFlow);
	}

	public Map<String, Object> signAndSaveFromPBToCB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode, boolean isFlow) {
		// to is null here, so the voucher is signed and saved but not sent.
		return each(user, billnosAndFinanceCode, setYear, vtCode, true, "PB", null, null, isFlow);
	}

	public Map<String, Object> sendSignFromCBToPB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode, boolean isFlow) {
		return each(user, billnosAndFinanceCode, setYear, vtCode, true, "CB", "PB", null, isFlow);
	}

	public Map<String, Object> signAndSaveAndSendFromPBToCZAsCB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode, String des, boolean isFlow) {
		return each(user, billnosAndFinanceCode, setYear, vtCode, true, "CB", "CZ", des, isFlow);
	}

	public Map<String, Object> reSendNoticeBySendVoucherForPBToCZ(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode) {
		// The resend methods pass sign = false, so the stored signed voucher is sent again and no
		// status changes.
		return each(user, billnosAndFinanceCode, setYear, vtCode, false, "PB", "CZ", null, false);
	}

	public Map<String, Object> reSendNoticeBySendVoucherForPBToCB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode) {
		return each(user, billnosAndFinanceCode, setYear, vtCode, false, "PB", "CB", null, false);
	}

	public Map<String, Object> reSendNoticeBySendVoucherForCBToPB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode) {
		return each(user, billnosAndFinanceCode, setYear, vtCode, false, "CB", "PB", null, false);
	}

	public Map<String, Object> reSendNoticeBySendVoucherForCBToCZ(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode) {
		return each(user, billnosAndFinanceCode, setYear, vtCode, false, "CB", "CZ", null, false);
	}

	/**
	 * 逐张单据签章（或取已签章凭证）并发送，失败的单据及原因记入error_msg，成功的保留
	 */
	private Map<String, Object> each(CurrentUser user, List items, String setYear, String vtCode, boolean sign, String from, String to,
			String des, boolean isFlow) {
		StringBuilder errors = new StringBuilder();
		// A failure on one bill is recorded and the loop goes on, so bills handled before and
		// after it keep their results.
		for (Object item : items) {
			Map row = (Map) item;
			String billNo = (String) row.get("bill_no");
			try {
				String financeCode = (String) row.get("finance_code");
				// The row's own set_year wins; setYear is used only when it is null or empty.
				Object year = row.get("set_year") == null || "".equals(row.get("set_year")) ? setYear : row.get("set_year");
				List<Map<String, Object>> bills = bills(vtCode, financeCode, year, Collections.singletonList(billNo), null);
				String id = (String) bills.get(0).get("id");
				if (sign) {
					String xml = voucherHandler.buildXml(vtCode, financeCode, bills, details(bills));
					voucherHandler.signAndSend(vtCode, financeCode, id, billNo, xml, from, to, des);
				} else {
					voucherHandler.resend(vtCode, id, from, to);
				}
				// status is the value read before signing, so the change below depends on where
				// the bill stood when the call began.
				int status = ((Number) bills.get(0).get("status")).intValue();
				// Worked cases: a bill at 0 or 1 that is sent (to not null) goes to 2. A bill at 0
				// signed without sending, in a flow call whose action type is NEXT, goes to 1. All
				// other cases keep the status.
				if (sign && to != null && (status == 0 || status == 1)) {
					billStatusDAO.changeStatus(id, 2, user, "签章发送");
				} else if (sign && isFlow && status == 0 && "NEXT".equals(user.getActionType())) {
					billStatusDAO.changeStatus(id, 1, user, "签章");
				}
			} catch (Exception e) {
				errors.append("单据").append(billNo).append("：").append(e.getMessage()).append("；");
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		// is_success is "1" only when no bill failed; error_msg is added only on failure and lists
		// each failed bill number with its message.
		result.put("is_success", errors.length() == 0 ? "1" : "0");
		if (errors.length() > 0) {
			result.put("error_msg", errors.toString());
		}
		return result;
	}

	private List<Map<String, Object>> bills(String vtCode, String financeCode, Object setYear, List billNos, WhereObject where) {
		List<Object> args = new ArrayList<Object>();
		args.add(vtCode);
		args.add(financeCode);
		args.add(setYear);
		args.addAll(billNos);
		// There is one placeholder per requested number, so two numbers give bill_no in (?, ?),
		// and args holds type, finance code, year and both numbers.
		String sql = "select * from ebank_bill where vt_code = ? and finance_code = ? and set_year = ? and bill_no in ("
				+ String.join(", ", Collections.nCopies(billNos.size(), "?")) + ")";
		// The where object's extra SQL and order are appended as text, not bound.
		if (where != null && where.getSpecialSql() != null) {
			sql += " " + where.getSpecialSql();
		}
		if (where != null && where.getOrderBy() != null) {
			sql += " order by " + where.getOrderBy();
		}
		List<Map<String, Object>> bills = jdbcTemplate.queryForList(sql, args.toArray());
		// Every requested number must appear among the rows. A missing one throws, which each
		// turns into an error for that bill.
		for (Object billNo : billNos) {
			if (bills.stream().noneMatch(bill -> billNo.equals(bill.get("bill_no")))) {
				throw new IllegalStateException("单据" + billNo + "不存在！");
			}
		}
		return bills;
	}

	private Map<Object, List<Map<String, Object>>> details(List<Map<String, Object>> bills) {
		Map<Object, List<Map<String, Object>>> details = new HashMap<Object, List<Map<String, Object>>>();
		for (Map<String, Object> bill : bills) {
			// One query per bill; a bill without details maps to an empty list.
			details.put(bill.get("id"), jdbcTemplate.queryForList("select * from ebank_bill_detail where bill_id = ?", bill.get("id")));
		}
		return details;
	}
}
