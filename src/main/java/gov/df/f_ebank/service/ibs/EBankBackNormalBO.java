/*
 * Returns vouchers to the finance side or rejects them, working through BillDAO inside a
 * class-level transaction. Returning looks bills up by bill_no and finance code and checks that
 * each is in status -1 to 2. It then sends one envelope per bill through AsspClient and only
 * afterwards deletes the bills with their details and workflow logs. Rejecting moves bills in
 * status 0 to 2 to status -1.
 */
package gov.df.f_ebank.service.ibs;

import gov.df.assp.AsspClient;
import gov.df.f_ebank.api.ibs.IEBankBackNormal;
import gov.df.f_ebank.service.pay.BillDAO;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 凭证驳回、退回财政
 */
@Service
@Transactional
public class EBankBackNormalBO implements IEBankBackNormal {
	@Autowired
	private BillDAO billDAO;
	@Autowired
	private AsspClient asspClient;

	public Map<String, Object> backPayVoucherBillNoDeleteWfAndData(CurrentUser user, String setYear, List<Map<String, Object>> billnosAndFinanceCode,
			String vtCode, String advice) throws Exception {
		List<Map<String, Object>> bills = billDAO.find(billnosAndFinanceCode, vtCode, false);
		billDAO.check(bills, "退回财政", -1, 0, 1, 2);
		for (Map<String, Object> bill : bills) {
			Map<String, Object> envelope = new HashMap<String, Object>();
			envelope.put("vt_code", bill.get("vt_code"));
			envelope.put("finance_code", bill.get("finance_code"));
			envelope.put("bill_no", bill.get("bill_no"));
			// Built by string concatenation, so a null column ends up as the literal text null
			// inside its element.
			envelope.put("xml", "<Voucher><VtCode>" + bill.get("vt_code") + "</VtCode><BillNo>" + bill.get("bill_no") + "</BillNo><Amount>"
					+ bill.get("amount") + "</Amount><Back>1</Back></Voucher>");
			envelope.put("signatures", new ArrayList<Object>());
			envelope.put("des", advice);
			asspClient.send("CB", "CZ", envelope);
		}
		// Runs only after every send has returned; a send that throws stops the method before any
		// bill is deleted.
		billDAO.delete(bills, "退回财政", -1, 0, 1, 2);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("result", "退回成功！");
		return result;
	}

	public void doProcessBack(CurrentUser user, String setYear, List<Map<String, Object>> billnosAndFinanceCode, String vtCode) {
		billDAO.move(billDAO.find(billnosAndFinanceCode, vtCode, false), "驳回", -1, user, null, 0, 1, 2);
	}
}
