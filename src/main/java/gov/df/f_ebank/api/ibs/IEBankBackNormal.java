/*
 * Declares two ways to send listed bills back. One takes an advice text, returns a Map and
 * declares Exception; doProcessBack takes neither the advice nor returns anything.
 */
package gov.df.f_ebank.api.ibs;

import gov.df.fap.util.web.CurrentUser;

import java.util.List;
import java.util.Map;

public interface IEBankBackNormal {

	/** 退回财政并删除单据、明细及流程日志 */
	Map<String, Object> backPayVoucherBillNoDeleteWfAndData(CurrentUser user, String setYear, List<Map<String, Object>> billnosAndFinanceCode, String vtCode, String advice) throws Exception;

	void doProcessBack(CurrentUser user, String setYear, List<Map<String, Object>> billnosAndFinanceCode, String vtCode);
}
