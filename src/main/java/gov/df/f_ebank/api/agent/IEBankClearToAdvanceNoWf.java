/*
 * Declares clearing of advance bills without a workflow. It offers a paged read of agent bills and
 * the doQueryClearmoneyRecount read for one billNo, plus confirm, pay trade and pay query calls
 * over a bill list, each returning a Map.
 */
package gov.df.f_ebank.api.agent;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;

import java.util.List;
import java.util.Map;

/**
 * 借款单消账(不带工作流)
 */
public interface IEBankClearToAdvanceNoWf {

	PageListBean queryAgentBill(String status, String condition, String financeCode, String setYear,
			FPaginationDTO pageSet, String order);

	PageListBean doQueryClearmoneyRecount(String billNo, String setYear, String financeCode, FPaginationDTO pageSet,
			String order);

	/** clearType "0" 消账, "-1" 取消消账 */
	Map<String, Object> clearToAdvanceConfirm(List billnosAndFinanceCode, String clearType, String setYear);

	Map<String, Object> clearToAdvancePayTrade(List billnosAndFinanceCode, String setYear);

	Map<String, Object> clearToAdvancePayQuery(List billnosAndFinanceCode, String setYear);
}
