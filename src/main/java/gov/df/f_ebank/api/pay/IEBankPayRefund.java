/*
 * Declares refund work: reading the original bill's details, entering a refund against oriBillNo
 * with a reason and amount, and deleting, advancing or cancelling refunds in batches.
 */
package gov.df.f_ebank.api.pay;

import gov.df.fap.util.web.CurrentUser;

import java.util.List;

public interface IEBankPayRefund {

	List getOriBillDetailList(String financeCode, String billNo, String oriVtCode, String setYear, CurrentUser user, String order);

	/**
	 * refundMoney arrives as a String, as does the isBatchAllRefund flag.
	 */
	void inputPayRefund(List billIdsAndFinanceCode, String isBatchAllRefund, String vtCode, String setYear, String refundReason, String refundMoney, CurrentUser user, String oriBillNo, String financeCode);

	void doCommonRefundDelete(CurrentUser user, String setYear, List billIdsAndFinanceCode, String vtCode);

	void doCommonRefundNext(CurrentUser user, String setYear, List billIdsAndFinanceCode, String vtCode);

	void doCancelRefundNext(CurrentUser user, String setYear, List billIdsAndFinanceCode, String vtCode);
}
