/*
 * Declares agent bank clearing work. Most methods act on a batch list of bill identifiers with
 * finance codes, and every method is scoped by a setYear.
 */
package gov.df.f_ebank.api.agent;

import gov.df.fap.util.web.CurrentUser;

import java.util.List;
import java.util.Map;

/**
 * 代理银行清算
 */
public interface IEBankAgentBusiness {

	/** DXP交易数据同步 */
	void dxpDataSyn(String bgnDate, String endDate, CurrentUser user, String payType, String chTxCode,
			String setYear, String financeCode);

	Map createAgentBill(List billnosAndFinanceCode, String vtCode, String setYear);

	/** 退回过的支付凭证(带原清算单号) */
	List getPayVoucherBillByOldPayIds(List billnosAndFinanceCode, String setYear);

	/**
	 * Paired with cancelfillRefundAgentMessage below, which takes the same list, year and vtCode
	 * but none of the dictate, message, date or num values.
	 */
	void fillRefundAgentMessage(List billnosAndFinanceCode, String setYear, String vtCode, String payDictateNo,
			String payMsgNo, String payEntrustDate, String num);

	void cancelfillRefundAgentMessage(List billnosAndFinanceCode, String setYear, String vtCode);

	Map registerAgentBill(List billIdsAndFinanceCode, String vtCode, String setYear);

	Map cancelRegisterAgentBill(List billIdsAndFinanceCode, String vtCode, String setYear);

	void confirmAgentBill(List billIdsAndFinanceCode, String vtCode, String setYear);

	void cancelConfirmAgentBill(List billIdsAndFinanceCode, String vtCode, String setYear);

	void backAgentBill(List billIdsAndFinanceCode, String vtCode, String setYear);

	/**
	 * Both finders take a single agent bill number rather than a list, and return a raw List.
	 */
	List findPayDetailByAgentBillNo(String billNo, String setYear, String financeCode);

	List findCollectedPayDetailByAgentBillNo(String billNo, String setYear, String financeCode);
}
