/*
 * Declares entering collection bills from a raw info list, and deleting one by bill number and
 * finance code.
 */
package gov.df.f_ebank.api.pay;

import gov.df.fap.util.web.CurrentUser;

import java.util.List;

public interface IEBankPayCollectionBill {

	void inputCollectionBill(List info, String setYear, String vtCode, CurrentUser user);

	void doCollectionBillDelete(String billNo, String financeCode, String setYear, CurrentUser user);
}
