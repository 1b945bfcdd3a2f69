/*
 * Creates and manages refund bills, each drawn from one detail line of an earlier bill. DETAIL
 * adds a refundable_amount to each line. inputPayRefund checks the requested money against it,
 * then inserts a status-0 bill and a detail line that points back through ori_detail_id. Voiding,
 * sending and recalling reuse BillDAO with statuses 0 and 1.
 */
package gov.df.f_ebank.service.pay;

import gov.df.f_ebank.api.pay.IEBankPayRefund;
import gov.df.f_ebank.service.common.RequestSql;
import gov.df.fap.util.web.CurrentUser;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 退款：原单明细及可退金额、退款单录入、作废、送审、撤销
 */
@Service
@Transactional
public class EBankPayRefundBO implements IEBankPayRefund {
	/**
	 * refundable_amount is the line amount minus refunds drawn from it by bills not in status -1,
	 * e.g. a 100 line with 30 in a live refund and 20 in a -1 bill leaves 70.
	 */
	private static final String DETAIL = "select d.*, d.amount - coalesce((select sum(r.amount) from ebank_bill_detail r"
			+ " join ebank_bill b on b.id = r.bill_id where r.ori_detail_id = d.id and b.status <> -1), 0) refundable_amount"
			+ " from ebank_bill_detail d join ebank_bill o on o.id = d.bill_id where ";

	@Autowired
	private BillDAO billDAO;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public List getOriBillDetailList(String financeCode, String billNo, String oriVtCode, String setYear, CurrentUser user, String order) {
		return jdbcTemplate.queryForList(DETAIL + "o.bill_no = ? and o.finance_code = ? and o.vt_code = ? and o.set_year = ?"
				+ (order == null ? "" : " " + RequestSql.order(order)), billNo, financeCode, oriVtCode, setYear);
	}

	public void inputPayRefund(List billIdsAndFinanceCode, String isBatchAllRefund, String vtCode, String setYear, String refundReason,
			String refundMoney, CurrentUser user, String oriBillNo, String financeCode) {
		for (Object o : billIdsAndFinanceCode) {
			Object lineId = ((Map) o).get("id");
			List<Map<String, Object>> lines = jdbcTemplate.queryForList(DETAIL + "d.id = ?", lineId);
			if (lines.isEmpty()) {
				throw new IllegalStateException("明细" + lineId + "不存在！");
			}
			Map<String, Object> line = lines.get(0);
			BigDecimal rest = new BigDecimal(line.get("refundable_amount").toString());
			// isBatchAllRefund "1" refunds each line's whole remainder and ignores refundMoney;
			// otherwise the same refundMoney applies to every line.
			BigDecimal money = "1".equals(isBatchAllRefund) ? rest : new BigDecimal(refundMoney);
			// e.g. with rest 70, amounts from 0.01 to 70 pass, while 0, negatives or 70.01 throw
			// and abort the transaction.
			if (money.signum() <= 0 || money.compareTo(rest) > 0) {
				throw new IllegalStateException("退款金额" + money + "须大于0且不超过可退金额" + rest + "！");
			}
			// Payer, agency and classification fields come from the original bill; its bill_no and
			// vt_code are aliased so they land in ori_bill_no and ori_vt_code.
			Map<String, Object> bill = jdbcTemplate.queryForMap("select finance_code, set_year, payer_account_no, payer_account_name,"
					+ " payer_account_bank, agency_code, exp_func_code, exp_eco_code, fund_type_code, pay_type_code, bill_no ori_bill_no,"
					+ " vt_code ori_vt_code from ebank_bill where id = ?", line.get("bill_id"));
			for (String key : BillDAO.PAYEE) {
				bill.put(key, line.get(key));
			}
			String billId = UUID.randomUUID().toString();
			bill.put("id", billId);
			bill.put("bill_no", billDAO.newBillNo(vtCode));
			bill.put("vt_code", vtCode);
			bill.put("status", 0);
			bill.put("amount", money);
			bill.put("remark", refundReason);
			bill.put("create_user", user.getUserId());
			bill.put("create_time", BillDAO.now());
			billDAO.insert("ebank_bill", bill);
			// The same map is reused for the detail row with a new id, bill_id pointing at the new
			// bill, and ori_detail_id; insert keeps only the keys that are detail columns.
			bill.put("id", UUID.randomUUID().toString());
			bill.put("bill_id", billId);
			bill.put("ori_detail_id", lineId);
			billDAO.insert("ebank_bill_detail", bill);
		}
	}

	public void doCommonRefundDelete(CurrentUser user, String setYear, List billIdsAndFinanceCode, String vtCode) {
		billDAO.delete(billDAO.find(billIdsAndFinanceCode, vtCode, true), "作废", 0);
	}

	public void doCommonRefundNext(CurrentUser user, String setYear, List billIdsAndFinanceCode, String vtCode) {
		billDAO.move(billDAO.find(billIdsAndFinanceCode, vtCode, true), "送审", 1, user, null, 0);
	}

	public void doCancelRefundNext(CurrentUser user, String setYear, List billIdsAndFinanceCode, String vtCode) {
		billDAO.move(billDAO.find(billIdsAndFinanceCode, vtCode, true), "撤销送审", 0, user, null, 1);
	}
}
