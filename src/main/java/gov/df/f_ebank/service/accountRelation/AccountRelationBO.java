/*
 * Reads and settles rows of ebank_account_flow; both reads share one filter builder, and
 * getAccountData always includes flow_type 2 rows. updateRecSql either settles chosen pending rows
 * under a fresh rec_id, or reverts every row sharing a given rec_id.
 */
package gov.df.f_ebank.service.accountRelation;

import gov.df.f_ebank.api.accountRelation.IAccountRelation;
import gov.df.fap.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 账户流水对账：flow_type 1 系统流水、2 银行调整；rec_status 0 待平账、1 已平账
 */
@Service
public class AccountRelationBO implements IAccountRelation {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * 已平账流水及银行调整
	 */
	public XMLData getAccountData(Map<String, Object> params) {
		return query("(rec_status = 1 or flow_type = 2)", params);
	}

	/**
	 * 待平账流水
	 */
	public XMLData getAccountRelationData(Map<String, Object> params) {
		return query("rec_status = 0", params);
	}

	/**
	 * 有rec_id时取消该次平账，否则将ids（逗号分隔）所列的待平账流水平账
	 */
	@Transactional
	public void updateRecSql(Map<String, Object> params) {
		Object recId = params.get("rec_id");
		// An unknown rec_id updates no rows and raises no error.
		if (recId != null) {
			jdbcTemplate.update("update ebank_account_flow set rec_status = 0, rec_id = null where rec_id = ?", recId);
			return;
		}
		String ids = (String) params.get("ids");
		if (ids == null) {
			throw new IllegalArgumentException("请选择需要平账的流水！");
		}
		// One id per call ties this batch together, so the undo branch above can reverse it as a
		// unit.
		recId = UUID.randomUUID().toString();
		for (String id : ids.split(",")) {
			// The rec_status = 0 guard makes an already settled or repeated id fail. For "a,a",
			// the second a updates 0 rows and throws, and the transaction rolls back the first.
			// Ids are used untrimmed, so "a, b" looks up " b".
			if (jdbcTemplate.update("update ebank_account_flow set rec_status = 1, rec_id = ? where id = ? and rec_status = 0",
					recId, id) == 0) {
				throw new IllegalStateException("流水" + id + "不存在或已平账！");
			}
		}
	}

	private XMLData query(String where, Map<String, Object> params) {
		StringBuilder sql = new StringBuilder("select * from ebank_account_flow where ").append(where);
		List<Object> args = new ArrayList<Object>();
		String[][] filters = { { "account_no", "account_no = ?" }, { "finance_code", "finance_code = ?" },
				{ "set_year", "set_year = ?" }, { "start_date", "trans_date >= ?" }, { "end_date", "trans_date <= ?" } };
		// Only non-null params add a clause and a bound value, in table order. For example,
		// {finance_code: f, start_date: d} yields "... and finance_code = ? and trans_date >= ?"
		// with args [f, d]. Both date bounds are inclusive.
		for (String[] f : filters) {
			if (params.get(f[0]) != null) {
				sql.append(" and ").append(f[1]);
				args.add(params.get(f[0]));
			}
		}
		XMLData data = new XMLData();
		data.put("lsData", jdbcTemplate.queryForList(sql.append(" order by trans_date, id").toString(), args.toArray()));
		return data;
	}
}
