/*
 * Moves a clearing bill in ebank_bill, together with the vouchers whose agent_bill_no names it,
 * between statuses through BillStatusDAO. clear and unclear expect a full row as findByNo returns
 * it: they read its id, bill_no, finance_code and set_year, and change the vouchers before the
 * bill inside one transaction.
 */
package gov.df.f_ebank.service.agent;

import gov.df.f_ebank.service.common.BillStatusDAO;
import gov.df.f_ebank.service.common.RequestSql;
import gov.df.fap.util.web.CurrentUser;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 清算单(进度单)及其支付凭证的清算、取消清算
 */
@Component
public class ClearBillDAO {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private BillStatusDAO billStatusDAO;

	/** 按单号、区划、年度(及类型)取单据，没有时为 null */
	public Map<String, Object> findByNo(Map item, String setYear, String vtCode) {
		// A null vtCode matches bills of any type.
		List<Map<String, Object>> rows = vtCode == null
				? jdbcTemplate.queryForList("select * from ebank_bill where bill_no = ? and finance_code = ? and set_year = ?",
						item.get("bill_no"), item.get("finance_code"), setYear)
				: jdbcTemplate.queryForList("select * from ebank_bill where bill_no = ? and finance_code = ? and set_year = ? and vt_code = ?",
						item.get("bill_no"), item.get("finance_code"), setYear, vtCode);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** 清算单的支付凭证 */
	public List<Map<String, Object>> vouchers(Object billNo, Object financeCode, Object setYear) {
		// Ordering by bill_no keeps status changes in the same order on every call.
		return jdbcTemplate.queryForList("select * from ebank_bill where agent_bill_no = ? and finance_code = ? and set_year = ? order by bill_no",
				billNo, financeCode, setYear);
	}

	/** 清算：清算单及其支付凭证置为已清算 */
	@Transactional
	public void clear(Map<String, Object> bill, CurrentUser user) {
		for (Map<String, Object> voucher : vouchers(bill.get("bill_no"), bill.get("finance_code"), bill.get("set_year"))) {
			// Any unchecked exception rolls back every status change made by this call.
			billStatusDAO.changeStatus((String) voucher.get("id"), 4, user, "清算");
		}
		billStatusDAO.changeStatus((String) bill.get("id"), 4, user, "清算");
	}

	/** 取消清算：支付凭证回到已支付，清算单回到 status，为空时回到清算前的状态 */
	@Transactional
	public void unclear(Map<String, Object> bill, Integer status, CurrentUser user) {
		for (Map<String, Object> voucher : vouchers(bill.get("bill_no"), bill.get("finance_code"), bill.get("set_year"))) {
			billStatusDAO.changeStatus((String) voucher.get("id"), 3, user, "取消清算");
		}
		if (status == null) {
			// Restores the status_from of the newest log entry that moved this bill to 4, so a
			// bill cleared from 2 returns to 2. If no such entry exists, the bill becomes 1.
			List<Integer> from = jdbcTemplate.queryForList("select status_from from ebank_wf_log where bill_id = ? and status_to = 4 order by log_time desc limit 1",
					Integer.class, bill.get("id"));
			status = from.isEmpty() ? 1 : from.get(0);
		}
		billStatusDAO.changeStatus((String) bill.get("id"), status, user, "取消清算");
	}

	public static int status(Map<String, Object> bill) {
		// A null status throws NullPointerException.
		return ((Number) bill.get("status")).intValue();
	}

	/** 调用方给出的条件与排序 */
	public static String where(String condition, String order) {
		// The fragment starts with a space so it can follow an existing where clause. For example,
		// where("a = 1", null) gives " and a = 1", and null or blank parts are omitted.
		return (condition == null || condition.trim().isEmpty() ? "" : " and " + condition)
				+ (order == null || order.trim().isEmpty() ? "" : " order by " + RequestSql.order(order));
	}
}
