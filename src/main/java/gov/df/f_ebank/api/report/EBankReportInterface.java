/*
 * Declares report work: a paged data query, building a preview or Excel file from rows under
 * realPath, and deleting a preview file by name, which returns a boolean. Both file builders
 * declare Exception.
 */
package gov.df.f_ebank.api.report;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;

import java.io.File;
import java.util.List;

/**
 * 报表公共接口：查询、预览、导出Excel
 */
public interface EBankReportInterface {

	PageListBean getData(String reportType, String condition, String financeCode, String setYear, FPaginationDTO pageSet, String orderCondition);

	File getReportFile(List dataList, String isVoucher, String fileName, String realPath, String pagesize) throws Exception;

	boolean deletePreviewFile(String fileName);

	File getReportExcelFile(List dataList, String reportMoudleName, String realPath, String pagesize) throws Exception;
}
