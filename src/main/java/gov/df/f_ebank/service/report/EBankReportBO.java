/*
 * Serves report data and turns rows into files. getData queries a report's data source with
 * finance code, year, page condition and order. getReportFile writes an HTML preview, and
 * getReportExcelFile writes an .xls workbook. Both writers split rows with pages and create the
 * target directory through dir, which also stores it in reportDir. deletePreviewFile removes files
 * only from that stored directory, so it relies on this instance having written a preview or
 * export earlier.
 */
package gov.df.f_ebank.service.report;

import gov.df.f_ebank.api.report.EBankReportInterface;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.common.PageQueryDAO;
import gov.df.f_ebank.service.common.RequestSql;
import gov.df.fap.bean.util.FPaginationDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.util.JSONUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 报表公共服务：分页查询、HTML 预览、Excel 导出
 */
@Service
public class EBankReportBO implements EBankReportInterface {
	@Autowired
	private ReportDataDAO reportDataDAO;
	@Autowired
	private PageQueryDAO pageQueryDAO;

	/** 最近一次生成预览的目录（web 根下 reportfile/） */
	private volatile File reportDir;

	public PageListBean getData(String reportType, String condition, String financeCode, String setYear, FPaginationDTO pageSet,
			String orderCondition) {
		// findReport prefers the report for this finance code and throws if the code is unknown.
		Map<String, Object> report = reportDataDAO.findReport(reportType, financeCode);
		Map<String, Object> filters = new HashMap<>();
		filters.put("finance_code", financeCode);
		filters.put("set_year", setYear);
		List<Object> args = new ArrayList<>();
		// select adds finance_code and set_year only if the data source has those columns. It puts
		// their values into args before RequestSql appends the condition's values.
		String sql = reportDataDAO.select((String) report.get("data_source"), filters, args) + RequestSql.where(condition, args)
				+ (StringUtils.isBlank(orderCondition) ? "" : " order by " + RequestSql.order(orderCondition));
		return pageQueryDAO.queryPage(sql, pageSet, args.toArray());
	}

	/** 每页 pagesize 条记录的 HTML 表格；isVoucher 为 "1" 时每条记录一页 */
	public File getReportFile(List dataList, String isVoucher, String fileName, String realPath, String pagesize) throws Exception {
		// In voucher mode each page holds one record, shown as a two-column key/value table.
		// Otherwise a page has a header row plus one row per record.
		boolean voucher = "1".equals(isVoucher);
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>").append(esc(fileName))
				.append("</title><style>table{border-collapse:collapse}th,td{border:1px solid #000;padding:2px 6px}")
				.append(".page{page-break-after:always;margin-bottom:20px}</style></head><body>");
		for (List<Map> page : pages(dataList, voucher ? "1" : pagesize)) {
			html.append("<div class=\"page\"><table>");
			// Columns come from the first row's keys on each page, so keys that appear only in
			// later rows are not shown.
			Set keys = page.isEmpty() ? Collections.emptySet() : page.get(0).keySet();
			if (voucher) {
				for (Object key : keys) {
					html.append("<tr><th>").append(esc(key)).append("</th><td>").append(esc(page.get(0).get(key))).append("</td></tr>");
				}
			} else {
				html.append("<tr>");
				for (Object key : keys) {
					html.append("<th>").append(esc(key)).append("</th>");
				}
				html.append("</tr>");
				for (Map row : page) {
					html.append("<tr>");
					for (Object key : keys) {
						html.append("<td>").append(esc(row.get(key))).append("</td>");
					}
					html.append("</tr>");
				}
			}
			html.append("</table></div>");
		}
		// getName strips any directory part from fileName. The millisecond suffix keeps repeated
		// previews from overwriting each other.
		File file = new File(dir(realPath), new File(fileName).getName() + "_" + System.currentTimeMillis() + ".html");
		// The file is written as UTF-8 to match the meta charset in the head.
		Files.write(file.toPath(), html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public boolean deletePreviewFile(String fileName) {
		// Returns false until dir has run at least once, since no directory is known yet.
		if (reportDir == null || fileName == null) {
			return false;
		}
		// Only the last name element is used, so the file must lie directly in the stored
		// directory.
		File file = new File(reportDir, new File(fileName).getName());
		return file.isFile() && file.delete();
	}

	/** 每页 pagesize 条记录一个工作表 */
	public File getReportExcelFile(List dataList, String reportMoudleName, String realPath, String pagesize) throws Exception {
		// The name has no timestamp, so a later export with the same module name replaces the
		// file.
		File file = new File(dir(realPath), new File(reportMoudleName).getName() + ".xls");
		try (HSSFWorkbook book = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			for (List<Map> page : pages(dataList, pagesize)) {
				// Sheets are named by position; for example, the third page becomes 第3页. An empty
				// page still gets a blank sheet.
				Sheet sheet = book.createSheet("第" + (book.getNumberOfSheets() + 1) + "页");
				if (page.isEmpty()) {
					continue;
				}
				Row head = sheet.createRow(0);
				int c = 0;
				for (Object key : page.get(0).keySet()) {
					head.createCell(c++).setCellValue(String.valueOf(key));
				}
				for (Map data : page) {
					// getLastRowNum plus one appends after the header, giving rows 1, 2, 3 and so
					// on for the records.
					Row row = sheet.createRow(sheet.getLastRowNum() + 1);
					c = 0;
					for (Object key : page.get(0).keySet()) {
						Object value = data.get(key);
						// Numbers become numeric cells, and null or JSON null values become empty
						// strings.
						if (value instanceof Number) {
							row.createCell(c++).setCellValue(((Number) value).doubleValue());
						} else {
							row.createCell(c++).setCellValue(JSONUtils.isNull(value) ? "" : value.toString());
						}
					}
				}
			}
			book.write(out);
		}
		return file;
	}

	private File dir(String realPath) {
		File dir = new File(realPath);
		dir.mkdirs();
		// reportDir is volatile so a later delete on another thread sees the latest directory. If
		// calls use different paths, the last one to run wins.
		reportDir = dir;
		return dir;
	}

	/** 按每页条数分页，至少一页；pagesize 为空或不大于 0 时全部一页 */
	private static List<List<Map>> pages(List rows, String pagesize) {
		// Example: 5 rows with pagesize 2 give pages of 2, 2 and 1. A blank or 0 pagesize puts all
		// rows on one page, and no rows still yields one empty page. A non-numeric pagesize throws
		// NumberFormatException.
		int size = StringUtils.isBlank(pagesize) ? 0 : Integer.parseInt(pagesize.trim());
		size = size > 0 ? size : Math.max(rows.size(), 1);
		List<List<Map>> pages = new ArrayList<>();
		int i = 0;
		do {
			// subList returns views of the source list, so the rows must not change while the
			// pages are in use.
			pages.add(rows.subList(i, Math.min(i + size, rows.size())));
			i += size;
		} while (i < rows.size());
		return pages;
	}

	private static String esc(Object value) {
		// Escapes &, < and > for HTML text; quotes are left unchanged.
		return JSONUtils.isNull(value) ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
