/*
 * Bill helper shared by the payment, refund, collection and return services. Callers load
 * ebank_bill rows with find, then pass them to move or delete. Both of those first call check, so
 * every bill must be in an allowed status before anything is written. move records each status
 * change through BillStatusDAO. insert builds an INSERT from the map keys that match the table's
 * columns, and value turns empty strings and JSON nulls from the page into SQL nulls.
 */
package gov.df.f_ebank.service.pay;

import gov.df.f_ebank.service.common.BillStatusDAO;
import gov.df.fap.util.web.CurrentUser;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 单据的查找、状态校验、流转、删除与新增
 */
@Component
public class BillDAO {
	/**
	 * Payee columns that callers copy between maps, e.g. into an advance update or a refund bill.
	 */
	public static final String[] PAYEE = { "payee_account_no", "payee_account_name", "payee_account_bank", "payee_bank_no" };

	/**
	 * Process-wide counter behind newBillNo, shared by all threads of the running application.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private BillStatusDAO billStatusDAO;

	/**
	 * 按页面传来的 id（byId）或 bill_no、finance_code 取单据，vtCode 不为空时限定凭证类型；不存在即报错
	 */
	public List<Map<String, Object>> find(List items, String vtCode, boolean byId) {
		List<Map<String, Object>> bills = new ArrayList<Map<String, Object>>();
		for (Object o : items) {
			Map item = (Map) o;
			// The item keys depend on byId: "id" alone, or "bill_no" plus "finance_code".
			String sql = "select * from ebank_bill where " + (byId ? "id = ?" : "bill_no = ? and finance_code = ?");
			List<Object> args = new ArrayList<Object>(byId ? Arrays.asList(item.get("id"))
					: Arrays.asList(item.get("bill_no"), item.get("finance_code")));
			if (value(vtCode) != null) {
				sql += " and vt_code = ?";
				args.add(vtCode);
			}
			List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, args.toArray());
			if (rows.isEmpty()) {
				// One missing item aborts the whole call, so callers never act on a partial list;
				// when several rows match, all of them are added.
				throw new IllegalStateException("单据" + item.get(byId ? "id" : "bill_no") + "不存在！");
			}
			bills.addAll(rows);
		}
		return bills;
	}

	/**
	 * 状态不在 allowed 之内的单据不能办理 action
	 */
	public void check(List<Map<String, Object>> bills, String action, Integer... allowed) {
		for (Map<String, Object> bill : bills) {
			// status must be a non-null number. The first bill whose status is not among the
			// allowed values, e.g. 3 when 0, 1 and 2 are allowed, throws with the action label in
			// the message.
			if (!Arrays.asList(allowed).contains(((Number) bill.get("status")).intValue())) {
				throw new IllegalStateException("单据" + bill.get("bill_no") + "当前状态不能" + action + "！");
			}
		}
	}

	/**
	 * 校验状态后逐张改为 statusTo 并记流程日志，set 为同时更新的列（可为 null）
	 */
	public void move(List<Map<String, Object>> bills, String action, int statusTo, CurrentUser user, Map<String, Object> set,
			Integer... allowed) {
		// Every bill is checked before the first update, so one bill in the wrong status leaves
		// all of them untouched.
		check(bills, action, allowed);
		for (Map<String, Object> bill : bills) {
			if (set != null) {
				List<Object> args = new ArrayList<Object>(set.values());
				args.add(bill.get("id"));
				// Column names come from the map keys and values are bound in the same iteration
				// order, e.g. is_advance and payee_account_no give "set is_advance = ?,
				// payee_account_no = ? where id = ?".
				jdbcTemplate.update("update ebank_bill set " + String.join(" = ?, ", set.keySet()) + " = ? where id = ?", args.toArray());
			}
			billStatusDAO.changeStatus((String) bill.get("id"), statusTo, user, action);
		}
	}

	/**
	 * 校验状态后删除单据及其明细、流程日志
	 */
	public void delete(List<Map<String, Object>> bills, String action, Integer... allowed) {
		check(bills, action, allowed);
		for (Map<String, Object> bill : bills) {
			Object id = bill.get("id");
			// Rows that refer to the bill by bill_id are removed before the bill row itself.
			jdbcTemplate.update("delete from ebank_bill_detail where bill_id = ?", id);
			jdbcTemplate.update("delete from ebank_wf_log where bill_id = ?", id);
			jdbcTemplate.update("delete from ebank_bill where id = ?", id);
		}
	}

	/**
	 * 新增一行，只取表中有的列
	 */
	public void insert(String table, Map<String, Object> row) {
		List<String> columns = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (String column : jdbcTemplate.queryForList("select column_name from information_schema.columns where table_name = ?",
				String.class, table)) {
			if (row.containsKey(column)) {
				columns.add(column);
				args.add(value(row.get(column)));
			}
		}
		jdbcTemplate.update("insert into " + table + " (" + String.join(", ", columns) + ") values ("
				+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", args.toArray());
	}

	public static List<Map<String, Object>> item(String billNo, String financeCode) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("bill_no", billNo);
		item.put("finance_code", financeCode);
		return Arrays.asList(item);
	}

	public String newBillNo(String vtCode) {
		// The number is vtCode, then a 14-digit timestamp, then a 4-digit counter that wraps at
		// 10000, e.g. the 10001st call yields 0001.
		return vtCode + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", SEQ.incrementAndGet() % 10000);
	}

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * 页面值：空串与 JSON null 视为 null
	 */
	public static Object value(Object value) {
		return value instanceof JSONNull || "".equals(value) ? null : value;
	}
}
