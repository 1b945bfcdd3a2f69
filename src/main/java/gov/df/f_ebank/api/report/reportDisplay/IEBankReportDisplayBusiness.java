/*
 * Declares report display for the current user: data for one query map, the mould for a reportSeq,
 * and data for several queries on one page.
 */
package gov.df.f_ebank.api.report.reportDisplay;

import gov.df.fap.util.web.CurrentUser;

import java.util.List;
import java.util.Map;

/**
 * 报表展示
 */
public interface IEBankReportDisplayBusiness {

	Map<String, Object> getReportDataInfo(CurrentUser user, Map queryMap);

	Map<String, Object> getMouldbyReportId(CurrentUser user, String reportSeq, String financeCode);

	Map<String, Object> getMultiReportDataInfo(CurrentUser user, List<Map> queryList, String pageNo, String dataSource);
}
