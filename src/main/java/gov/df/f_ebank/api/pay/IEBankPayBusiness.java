/*
 * Declares payment steps over lists of bill maps with finance codes: advance and its cancellation,
 * refund cancellation, pay, delete, next and recall. It also has next and recall keyed by an
 * agentBusinessNo, and a card pay export lookup.
 */
package gov.df.f_ebank.api.pay;

import gov.df.fap.util.web.CurrentUser;

import java.util.List;
import java.util.Map;

public interface IEBankPayBusiness {

	/**
	 * Advance takes payee details in payeeMessage; the two cancel calls below take isReturn,
	 * vtCode and isFlow instead.
	 */
	Map<String, Object> doCommonAdvance(CurrentUser user, List<Map<String, Object>> billIdList, String setYear, String btype, String dc, Map<String, Object> payeeMessage);

	Map<String, Object> doCommonCancelAdvance(CurrentUser user, String setYear, List<Map<String, Object>> billIdList, String btype, String dc, String isReturn, String vtCode, boolean isFlow);

	Map<String, Object> doCancelRefund(CurrentUser user, String setYear, List<Map<String, Object>> billIdList, String btype, String dc, String isReturn, String vtCode, boolean isFlow);

	/**
	 * isFlow appears on the pay and cancel calls but not on delete, next or recall.
	 */
	Map<String, Object> doCommonPay(CurrentUser user, List<Map<String, Object>> billIdsAndFinanceCode, String setYear, String btype, boolean isFlow);

	void doCommonDelete(CurrentUser user, String setYear, List<Map<String, Object>> billnosAndFinanceCode, String vtCode);

	void doCommonNext(CurrentUser user, String setYear, List<Map<String, Object>> billnosAndFinanceCode, String vtCode);

	void doCommonRecall(CurrentUser user, String setYear, List<Map<String, Object>> billnosAndFinanceCode, String vtCode);

	/**
	 * Batch form of doAgentBusinessNoNext: it takes a list and returns a Map, while the
	 * single-bill form takes billNo and financeCode and returns nothing.
	 */
	Map<String, Object> doBatchAgentBusinessNoNext(String agentBusinessNo, List<Map<String, Object>> billIdsAndFinanceCode, CurrentUser user, String setYear, String vtCode);

	void doAgentBusinessNoNext(String agentBusinessNo, String billNo, String financeCode, CurrentUser user, String setYear, String vtCode);

	void doAgentBusinessNoRecall(String billNo, String financeCode, CurrentUser user, String setYear, String vtCode);

	/** 公务卡支付导出：fileName、message */
	Map<String, Object> getBusinessCardPayExportMessage(String id, String financeCode, int setYear);
}
