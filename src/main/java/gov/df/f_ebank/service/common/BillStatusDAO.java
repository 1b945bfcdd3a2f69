/*
 * Records status changes of ebank_bill rows. changeStatus reads the current status and type,
 * writes the new status, then appends an ebank_wf_log row holding both the old and the new status.
 * QueryBO.findWorkFlowLog reads these log rows back.
 */
package gov.df.f_ebank.service.common;

import gov.df.fap.util.web.CurrentUser;

import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 单据状态变更及其流程日志
 */
@Component
public class BillStatusDAO {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public void changeStatus(String billId, int statusTo, CurrentUser user, String remark) {
		// The row is read before the update so the log gets the old status. queryForMap throws
		// when the id matches no row or more than one.
		Map<String, Object> bill = jdbcTemplate.queryForMap("select status, vt_code from ebank_bill where id = ?", billId);
		jdbcTemplate.update("update ebank_bill set status = ? where id = ?", statusTo, billId);
		writeLog(billId, (String) bill.get("vt_code"), ((Number) bill.get("status")).intValue(), statusTo, user, remark);
	}

	public void writeLog(String billId, String vtCode, int statusFrom, int statusTo, CurrentUser user, String remark) {
		// Action type and user id come from the given user, and the log time is the server clock.
		jdbcTemplate.update("insert into ebank_wf_log (id, bill_id, vt_code, action_type, status_from, status_to, user_id, remark, log_time)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?)", UUID.randomUUID().toString(), billId, vtCode, user.getActionType(),
				statusFrom, statusTo, user.getUserId(), remark, new Timestamp(System.currentTimeMillis()));
	}
}
