/*
 * Declares ordinary clearing: paged loads of clear bills and notes and of their details, plus
 * confirming and returning progress bills per finance code.
 */
package gov.df.f_ebank.api.payClear;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.util.List;
import java.util.Map;

/**
 * 普通清算
 */
public interface IEBankPayClear {

	/**
	 * The bill and note lists filter by status and WhereObject; the detail lists instead take one
	 * bill number or id plus an order string.
	 */
	PageListBean loadPayClearBillData(String status, String financeCode, String setYear, WhereObject condition,
			FPaginationDTO pageSet);

	PageListBean loadPayClearDetailData(String billNo, String financeCode, String setYear, FPaginationDTO pageSet,
			String order);

	PageListBean loadPayClearNoteData(String status, String financeCode, String setYear, WhereObject condition,
			FPaginationDTO pageSet);

	PageListBean loadPayClearNoteDetailData(String billId, String financeCode, String setYear,
			FPaginationDTO pageSet, String order);

	/** 确认进度单 */
	Map doCommonPayByFinanceCode(CurrentUser user, String vtCode, List billnosAndFinanceCode, String setYear,
			boolean isWf);

	/** 回退进度单 */
	Map doReturnEXFundByFinanceCode(CurrentUser user, String vtCode, List billnosAndFinanceCode, String setYear,
			boolean isWf, String isBH);
}
