/*
 * Maintains message-format configurations keyed by chr_code and finance_code. Each one has a type
 * row in ebank_msg_type plus ordered lists of bill columns and voucher fields. Reads sort the
 * child rows by disp_order. Saving upserts the type row and rebuilds both lists from JSON sent by
 * the page, and deleting removes the child rows before the type row. Every statement uses WHERE,
 * which binds chr_code first and finance_code second.
 */
package gov.df.f_ebank.service.msgConfig;

import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.fap.api.log.ILog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * 报文（凭证格式）配置：报文类型 ebank_msg_type，单据字段 ebank_msg_bill_column，凭证字段 ebank_msg_voucher_field
 */
@Service
public class EBankMsgConfigBO implements IEBankMsgConfig {

	private static final String WHERE = " where chr_code = ? and finance_code = ?";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private ILog log;

	public List loadAllMsgType(String financeCode) {
		// show_name joins code and name with one space, e.g. code 01 and name Cash give "01 Cash".
		return jdbcTemplate.queryForList("select chr_code, chr_name, finance_code, chr_code || ' ' || chr_name show_name"
				+ " from ebank_msg_type where finance_code = ? order by chr_code", financeCode);
	}

	/**
	 * Looks only at ebank_msg_type; child rows without a type row still report false.
	 */
	public Boolean isCodeExist(String chrCode, String financeCode) {
		return jdbcTemplate.queryForObject("select count(*) from ebank_msg_type" + WHERE, Integer.class, chrCode,
				financeCode) > 0;
	}

	public List getBillColumnConfig(String chrCode, String financeCode) {
		return jdbcTemplate.queryForList("select column_code, column_name from ebank_msg_bill_column" + WHERE
				+ " order by disp_order", chrCode, financeCode);
	}

	public List getVoucherColumnConfig(String chrCode, String financeCode) {
		return jdbcTemplate.queryForList("select field_code, field_name, bill_column, is_detail from ebank_msg_voucher_field"
				+ WHERE + " order by disp_order", chrCode, financeCode);
	}

	/**
	 * 保存报文类型（commonSetting: chr_code, chr_name），并替换其单据字段（billArray: column_code, column_name）
	 * 与凭证字段（voucherArray: field_code, field_name, bill_column, is_detail），顺序即数组顺序
	 */
	@Transactional
	public Map<String, Object> saveOrUpdateFieldInfo(Map<String, Object> params) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// Each parameter must be a JSON string. A missing or malformed value throws during
			// parsing, which happens before any write, and lands in the catch below.
			JSONObject common = new JSONObject((String) params.get("commonSetting"));
			String chrCode = common.getString("chr_code");
			Object financeCode = params.get("financeCode");
			JSONArray bills = new JSONArray((String) params.get("billArray"));
			JSONArray vouchers = new JSONArray((String) params.get("voucherArray"));
			// Upsert keyed on chr_code and finance_code, so saving an existing code renames it
			// instead of failing.
			jdbcTemplate.update("merge into ebank_msg_type (chr_code, chr_name, finance_code) key(chr_code, finance_code)"
					+ " values (?, ?, ?)", chrCode, common.optString("chr_name"), financeCode);
			// Both child lists are wiped and reinserted as a whole, so entries left out of the
			// arrays are gone after saving.
			jdbcTemplate.update("delete from ebank_msg_bill_column" + WHERE, chrCode, financeCode);
			jdbcTemplate.update("delete from ebank_msg_voucher_field" + WHERE, chrCode, financeCode);
			for (int i = 0; i < bills.length(); i++) {
				JSONObject bill = bills.getJSONObject(i);
				// disp_order is the 1-based array position, e.g. the third element of billArray is
				// stored with 3.
				jdbcTemplate.update("insert into ebank_msg_bill_column (chr_code, finance_code, column_code, column_name,"
						+ " disp_order) values (?, ?, ?, ?, ?)", chrCode, financeCode, bill.getString("column_code"),
						bill.optString("column_name"), i + 1);
			}
			for (int i = 0; i < vouchers.length(); i++) {
				JSONObject field = vouchers.getJSONObject(i);
				jdbcTemplate.update("insert into ebank_msg_voucher_field (chr_code, finance_code, field_code, field_name,"
						+ " bill_column, is_detail, disp_order) values (?, ?, ?, ?, ?, ?, ?)", chrCode, financeCode,
						field.getString("field_code"), field.optString("field_name"), field.optString("bill_column"),
						field.optInt("is_detail"), i + 1);
			}
			map.put("result", "success");
		} catch (Exception e) {
			// The exception is swallowed, so without this the transaction would commit a half-done
			// save; marking it rollback-only undoes the writes while the caller still gets a fail
			// result.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			map.put("result", "fail");
			map.put("reason", e.getMessage());
		}
		return map;
	}

	@Transactional
	public Boolean deleteInterfaceConfig(String chrCode, String financeCode) {
		jdbcTemplate.update("delete from ebank_msg_bill_column" + WHERE, chrCode, financeCode);
		jdbcTemplate.update("delete from ebank_msg_voucher_field" + WHERE, chrCode, financeCode);
		// The return value reflects only the type row, so a code that has child rows but no type
		// row yields false.
		return jdbcTemplate.update("delete from ebank_msg_type" + WHERE, chrCode, financeCode) > 0;
	}
}
