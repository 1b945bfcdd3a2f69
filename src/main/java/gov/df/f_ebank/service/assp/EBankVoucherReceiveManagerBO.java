/*
 * Signs for received vouchers stored in ebank_voucher_receive. The signatures are verified against
 * the voucher XML, VoucherHandler parses the XML, and the result is written as status-0 bills with
 * details. The receive row is then marked signed (status 1) or failed (status -1 with the error).
 * Signing is reached through updateVoucherStatus with action "1" or through reSignVoucher for rows
 * in given statuses; other actions set the status directly.
 */
package gov.df.f_ebank.service.assp;

import gov.df.assp.AsspClient;
import gov.df.f_ebank.api.assp.IEBankVoucherReceiveManager;
import gov.df.fap.util.web.CurrentUser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 接收凭证的签收：验签后存为单据
 */
@Service
public class EBankVoucherReceiveManagerBO implements IEBankVoucherReceiveManager {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private AsspClient assp;

	@Autowired
	private VoucherHandler voucherHandler;

	@Autowired
	private PlatformTransactionManager transactionManager;

	public void updateVoucherStatus(String voucherId, CurrentUser user, String action, int setYear) {
		Map<String, Object> voucher = find(voucherId, setYear);
		if ("1".equals(action)) {
			// Signing happens unless the stored status equals the Integer 1, so an already signed
			// voucher is not turned into bills twice.
			if (!Integer.valueOf(1).equals(voucher.get("status"))) {
				signFor(voucher, user);
			}
		} else {
			// Any other action must be numeric and becomes the new status with user and time; a
			// non-numeric action makes parseInt throw.
			jdbcTemplate.update("update ebank_voucher_receive set status = ?, sign_user = ?, sign_time = ? where voucher_id = ?",
					Integer.parseInt(action), user.getUserId(), VoucherHandler.now(), voucherId);
		}
	}

	public void reSignVoucher(String voucherId, CurrentUser user, String[] voucherStatus) {
		Map<String, Object> voucher = find(voucherId, null);
		// Allowed statuses may come as separate entries or comma lists: {"-1,0", "2"} becomes -1,
		// 0 and 2, so a voucher at -1 is signed again.
		if (Arrays.asList(String.join(",", voucherStatus).split(",")).contains(String.valueOf(voucher.get("status")))) {
			signFor(voucher, user);
		}
	}

	public void updateErrorMsg(String voucherId, String errorMsg, int setYear) {
		jdbcTemplate.update("update ebank_voucher_receive set error_msg = ? where voucher_id = ? and set_year = ?", errorMsg, voucherId, setYear);
	}

	private Map<String, Object> find(String voucherId, Integer setYear) {
		// Without setYear the lookup ignores the year; either way the first matching row is used.
		List<Map<String, Object>> rows = setYear == null
				? jdbcTemplate.queryForList("select * from ebank_voucher_receive where voucher_id = ?", voucherId)
				: jdbcTemplate.queryForList("select * from ebank_voucher_receive where voucher_id = ? and set_year = ?", voucherId, setYear);
		if (rows.isEmpty()) {
			throw new IllegalStateException("凭证" + voucherId + "不存在！");
		}
		return rows.get(0);
	}

	/**
	 * 签收：验证各签章，凭证数据存为状态0的单据及明细；验签不过或出错时记为签收失败
	 */
	private void signFor(Map<String, Object> voucher, CurrentUser user) {
		String vtCode = (String) voucher.get("vt_code");
		String financeCode = (String) voucher.get("finance_code");
		String xml = (String) voucher.get("voucher_xml");
		// Any exception, whether from verification, parsing or the writes, ends in the catch
		// below, which marks the voucher failed with the exception's message.
		try {
			// Every stored signature must verify against the unchanged XML before anything is
			// parsed or written.
			for (Object o : new JSONArray((String) voucher.get("signatures")).toList()) {
				Map signature = (Map) o;
				if (!assp.verify(financeCode, (String) signature.get("stamp_code"), xml, (String) signature.get("signature"))) {
					throw new IllegalStateException("签章" + signature.get("stamp_code") + "验证失败！");
				}
			}
			List<Map<String, Object>> bills = voucherHandler.parseXml(vtCode, financeCode, xml);
			// The bills, their details and the status-1 mark are written in one transaction, so a
			// failure part way leaves none of them. The failure mark in the catch runs outside it.
			new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
				String id = null;
				for (Map<String, Object> bill : bills) {
					// details is removed so the remaining keys are only bill columns for insert.
					List<Map<String, Object>> details = (List<Map<String, Object>>) bill.remove("details");
					id = UUID.randomUUID().toString();
					// The voucher's bill number fills in only when the XML gave none or an empty
					// one, since parseXml stores empty text as null.
					bill.putIfAbsent("bill_no", voucher.get("bill_no"));
					bill.put("id", id);
					bill.put("vt_code", vtCode);
					bill.put("finance_code", financeCode);
					bill.put("set_year", voucher.get("set_year"));
					bill.put("status", 0);
					bill.put("create_user", user.getUserId());
					bill.put("create_time", VoucherHandler.now());
					insert("ebank_bill", bill);
					for (Map<String, Object> detail : details) {
						detail.put("id", UUID.randomUUID().toString());
						detail.put("bill_id", id);
						detail.put("bill_no", bill.get("bill_no"));
						detail.put("finance_code", financeCode);
						detail.put("set_year", voucher.get("set_year"));
						insert("ebank_bill_detail", detail);
					}
				}
				// bill_id gets the id of the last bill written; with no Voucher elements in the
				// XML it is null.
				jdbcTemplate.update("update ebank_voucher_receive set status = 1, error_msg = null, bill_id = ?, sign_user = ?, sign_time = ?"
						+ " where voucher_id = ?", id, user.getUserId(), VoucherHandler.now(), voucher.get("voucher_id"));
			});
		} catch (Exception e) {
			jdbcTemplate.update("update ebank_voucher_receive set status = -1, error_msg = ? where voucher_id = ?", e.getMessage(),
					voucher.get("voucher_id"));
		}
	}

	/**
	 * Column names and values come from the same map's key set and value collection, iterated in
	 * the same order, so each value lands in its column.
	 */
	private void insert(String table, Map<String, Object> row) {
		jdbcTemplate.update("insert into " + table + " (" + String.join(", ", row.keySet()) + ") values ("
				+ String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
	}
}
