/*
 * Returns report data for display. ReportDataDAO finds the report by code and finance code, and
 * rows come from its data source, filtered by those query map entries that match its columns.
 * getMouldbyReportId supplies the first page's template and the data source. The page then passes
 * that data source back to getMultiReportDataInfo to fetch one row list per selected item.
 */
package gov.df.f_ebank.service.report.reportDisplay;

import gov.df.f_ebank.api.report.reportConfig.IEBankReportConfig;
import gov.df.f_ebank.api.report.reportDisplay.IEBankReportDisplayBusiness;
import gov.df.f_ebank.service.report.ReportDataDAO;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 报表展示：按报表的数据来源查询数据
 */
@Service
public class EBankReportDisplayBusinessBO implements IEBankReportDisplayBusiness {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private ReportDataDAO reportDataDAO;
	@Autowired
	private IEBankReportConfig eBankReportConfig;

	/** queryMap: report_code、finance_code 确定报表，其余为等值条件 */
	public Map<String, Object> getReportDataInfo(CurrentUser user, Map queryMap) {
		// report_code and finance_code also stay in the filters, and they narrow the rows only if
		// the data source has columns with those names.
		Map<String, Object> report = reportDataDAO.findReport((String) queryMap.get("report_code"), (String) queryMap.get("finance_code"));
		Map<String, Object> result = new HashMap<>();
		result.put("report_id", report.get("report_id"));
		result.put("data", rows((String) report.get("data_source"), queryMap));
		return result;
	}

	/** 报表首页模板及数据来源 */
	public Map<String, Object> getMouldbyReportId(CurrentUser user, String reportSeq, String financeCode) {
		Map<String, Object> report = reportDataDAO.findReport(reportSeq, financeCode);
		Map<String, Object> result = new HashMap<>();
		result.put("report_id", report.get("report_id"));
		result.put("data_source", report.get("data_source"));
		// Only page 1's template is fetched; the value is null if that page has none.
		result.put("mould", eBankReportConfig.queryMouldInfo((String) report.get("report_id"), "1"));
		return result;
	}

	/** data: 每个选中项的数据 */
	public Map<String, Object> getMultiReportDataInfo(CurrentUser user, List<Map> queryList, String pageNo, String dataSource) {
		List<Object> data = new ArrayList<>();
		for (Map item : queryList) {
			// Runs one query per item, so the result list lines up with queryList by index.
			data.add(rows(dataSource, item));
		}
		Map<String, Object> result = new HashMap<>();
		result.put("data", data);
		return result;
	}

	private List<Map<String, Object>> rows(String dataSource, Map filters) {
		List<Object> args = new ArrayList<>();
		String sql = reportDataDAO.select(dataSource, filters, args);
		// select builds the SQL and args together, so the placeholders and values stay in step.
		return jdbcTemplate.queryForList(sql, args.toArray());
	}
}
