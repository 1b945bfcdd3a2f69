/*
 * Declares paged queries of balance limits by accountKind and of plan vouchers for one sumId, both
 * scoped by financeCode and setYear.
 */
package gov.df.f_ebank.api.planQuery;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;

import java.util.List;

/**
 * 额度、计划凭证查询
 */
public interface IEBankPlanQuery {

	PageListBean queryBalanceLimit(List eleList, String accountKind, String financeCode, String setYear,
			FPaginationDTO pageSet, String order);

	PageListBean doQueryPlanVoucher(String sumId, String accountKind, String setYear, String financeCode,
			FPaginationDTO pageSet, String order);
}
