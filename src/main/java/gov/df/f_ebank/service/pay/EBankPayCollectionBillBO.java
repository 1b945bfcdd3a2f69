/*
 * Creates collection bills from page rows and deletes them through BillDAO. Each new bill gets a
 * fresh UUID id, a generated bill number when none was given, status 0, and the creating user and
 * time. Deletion accepts only bills still in status 0.
 */
package gov.df.f_ebank.service.pay;

import gov.df.f_ebank.api.pay.IEBankPayCollectionBill;
import gov.df.fap.util.web.CurrentUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 收款单录入、删除
 */
@Service
@Transactional
public class EBankPayCollectionBillBO implements IEBankPayCollectionBill {
	@Autowired
	private BillDAO billDAO;

	public void inputCollectionBill(List info, String setYear, String vtCode, CurrentUser user) {
		for (Object o : info) {
			// Copies the page row so the added keys leave the caller's map unchanged; keys that
			// are not ebank_bill columns are dropped by insert.
			Map<String, Object> bill = new HashMap<String, Object>((Map) o);
			bill.put("id", UUID.randomUUID().toString());
			if (BillDAO.value(bill.get("bill_no")) == null) {
				bill.put("bill_no", billDAO.newBillNo(vtCode));
			}
			bill.put("vt_code", vtCode);
			bill.put("set_year", setYear);
			bill.put("status", 0);
			bill.put("create_user", user.getUserId());
			bill.put("create_time", BillDAO.now());
			billDAO.insert("ebank_bill", bill);
		}
	}

	public void doCollectionBillDelete(String billNo, String financeCode, String setYear, CurrentUser user) {
		billDAO.delete(billDAO.find(BillDAO.item(billNo, financeCode), null, false), "删除", 0);
	}
}
