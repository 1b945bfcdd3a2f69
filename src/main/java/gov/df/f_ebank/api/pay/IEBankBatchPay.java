/*
 * Declares batch pay and card bill work: paged loads of batch details, card bills, card details
 * and confirm data; paying one card bill or a batch of bills; and doConfirm driven by an
 * agentBusinessNo.
 */
package gov.df.f_ebank.api.pay;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.util.List;
import java.util.Map;

/**
 * 批量支付、公务卡账单
 */
public interface IEBankBatchPay {

	PageListBean loadBatchPayDetailData(String status, String financeCode, String setYear, WhereObject condition,
			FPaginationDTO pageSet, String vtCode);

	PageListBean loadPayCardBillData(String status, String financeCode, String setYear, WhereObject condition,
			FPaginationDTO pageSet);

	PageListBean loadPayCardDetailData(String billNo, String financeCode, String setYear, FPaginationDTO pageSet,
			WhereObject condition);

	/** 公务卡账单还款 */
	Map<String, Object> doPayCardPay(Map bill);

	/**
	 * Batch pay takes a raw list of bills plus a CurrentUser and setYear, whereas doPayCardPay
	 * takes one bill map and no user.
	 */
	Map<String, Object> doBatchBillPay(CurrentUser user, String setYear, List bills);

	PageListBean loadPayCardConfirmData(Map bill, FPaginationDTO pageSet, WhereObject condition);

	/** operationType 确认/取消确认 */
	Map<String, Object> doConfirm(List confirmBills, String operationType, String agentBusinessNo);
}
