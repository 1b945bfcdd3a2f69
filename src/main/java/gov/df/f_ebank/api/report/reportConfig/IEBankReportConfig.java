/*
 * Declares report configuration: saving and deleting reports, storing and reading moulds per
 * report and page number, and exporting a report to text that impReportInfo reads back for a
 * financeCode.
 */
package gov.df.f_ebank.api.report.reportConfig;

import java.util.List;
import java.util.Map;

/**
 * 报表配置
 */
public interface IEBankReportConfig {

	Map<String, Object> saveOrUpdateReportInfo(Map<String, Object> params);

	void deleteReportInfo(String reportId);

	void saveMouldInfo(Map<String, Object> params);

	List queryMouldByReportId(String reportId);

	String queryMouldInfo(String reportId, String pageNo);

	void saveMould(Map<String, Object> params);

	void deleteReportMouldByPageNo(Map<String, Object> params);

	/** 报表及其模板导出为一段文本 */
	String expReportInfo(String reportId) throws Exception;

	/** 读入导出的文本，存为 financeCode 的报表 */
	Map<String, Object> impReportInfo(byte[] bytes, String financeCode, Map<String, Object> map) throws Exception;
}
