/*
 * Declares creating bills from a listed batch, with or without an oriCode, and cancelling that
 * creation; each call returns a Map.
 */
package gov.df.f_ebank.api.billhandle;

import java.util.List;
import java.util.Map;

public interface IEBankBillHandle {

	Map doCreateBill(List billnosAndFinanceCode, String setYear, String vtCode);

	Map doCreateBillByBillNos(List billnosAndFinanceCode, String setYear, String vtCode, String oriCode);

	Map cancelCreateBill(List billnosAndFinanceCode, String setYear, String vtCode, String oriCode);
}
