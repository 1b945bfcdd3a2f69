/*
 * Keeps the ebank_stamp list of electronic seals per finance code. One call edits a single row
 * chosen by editType. Another pulls seal definitions from AsspClient and inserts or updates local
 * rows, matched by finance code and stamp_code. Seal ids are generated UUIDs, and stamp_code is
 * the key used for matching during the sync.
 */
package gov.df.f_ebank.service.config.stampManage;

import gov.df.assp.AsspClient;
import gov.df.f_ebank.api.config.stampManage.IEBankStampManage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 电子印章管理
 */
@Service
public class EBankStampManageBO implements IEBankStampManage {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private AsspClient asspClient;

	public Map<String, Object> findAllStamps(String financeCode) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Always reports success, even when the list is empty.
		map.put("result", "success");
		map.put("dataDetail", jdbcTemplate.queryForList("select stamp_id, stamp_code, stamp_name, stamp_type, finance_code"
				+ " from ebank_stamp where finance_code = ? order by stamp_code", financeCode));
		return map;
	}

	public Map<String, Object> saveOrUpdateOrDelStampInfo(String editType, String stampCode, String stampId,
			String stampName, String stampType, String financeCode) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "success");
		// editType picks the action: add, edit or del. Any other value changes nothing and reports
		// fail with a reason.
		if ("add".equals(editType)) {
			jdbcTemplate.update("insert into ebank_stamp (stamp_id, stamp_code, stamp_name, stamp_type, finance_code)"
					+ " values (?, ?, ?, ?, ?)", UUID.randomUUID().toString(), stampCode, stampName, stampType, financeCode);
		} else if ("edit".equals(editType)) {
			jdbcTemplate.update("update ebank_stamp set stamp_code = ?, stamp_name = ?, stamp_type = ?, finance_code = ?"
					+ " where stamp_id = ?", stampCode, stampName, stampType, financeCode, stampId);
		} else if ("del".equals(editType)) {
			// Bindings are removed first so no ebank_stamp_bind row is left pointing at a removed
			// seal.
			jdbcTemplate.update("delete from ebank_stamp_bind where stamp_id = ?", stampId);
			jdbcTemplate.update("delete from ebank_stamp where stamp_id = ?", stampId);
		} else {
			map.put("result", "fail");
			map.put("reason", "未知的操作类型：" + editType);
		}
		return map;
	}

	/**
	 * The whole sync runs in one transaction, so a runtime failure undoes every insert and update
	 * made by this call.
	 */
	@Transactional
	public void synStampInfo(String synType, String financeCode) {
		for (Map<String, Object> stamp : asspClient.getStamps(financeCode)) {
			List<String> ids = jdbcTemplate.queryForList("select stamp_id from ebank_stamp where finance_code = ? and stamp_code = ?",
					String.class, financeCode, stamp.get("stamp_code"));
			// When no local seal has this code, a new row is inserted with a new id. Otherwise
			// only the name and type of the first match are refreshed. Local seals missing from
			// the remote list are kept.
			if (ids.isEmpty()) {
				jdbcTemplate.update("insert into ebank_stamp (stamp_id, stamp_code, stamp_name, stamp_type, finance_code)"
						+ " values (?, ?, ?, ?, ?)", UUID.randomUUID().toString(), stamp.get("stamp_code"),
						stamp.get("stamp_name"), stamp.get("stamp_type"), financeCode);
			} else {
				jdbcTemplate.update("update ebank_stamp set stamp_name = ?, stamp_type = ? where stamp_id = ?",
						stamp.get("stamp_name"), stamp.get("stamp_type"), ids.get(0));
			}
		}
	}
}
