/*
 * Looks up a bill's status in ebank_bill by finance code, set year, voucher type and bill number.
 */
package gov.df.f_ebank.service.voucherStatusView;

import gov.df.f_ebank.api.voucherStatusView.IVoucherStatusView;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 凭证状态查询
 */
@Service
public class VoucherStatusViewBO implements IVoucherStatusView {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public int getVoucherStatus(String financeCode, String setYear, String vtCode, String voucherNo) {
		List<Integer> status = jdbcTemplate.queryForList("select status from ebank_bill where finance_code = ? and set_year = ?"
				+ " and vt_code = ? and bill_no = ?", Integer.class, financeCode, setYear, vtCode, voucherNo);
		// No matching bill is an error naming the number. With several matches, the first row's
		// status is returned.
		if (status.isEmpty()) {
			throw new IllegalStateException("凭证" + voucherNo + "不存在！");
		}
		return status.get(0);
	}
}
