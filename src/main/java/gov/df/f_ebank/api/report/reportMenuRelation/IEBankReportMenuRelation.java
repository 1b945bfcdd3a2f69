/*
 * Declares linking reports to menus. Four calls read their inputs directly from the servlet
 * request and response, while findAllReport takes a parameter map; every call returns a Map.
 */
package gov.df.f_ebank.api.report.reportMenuRelation;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 报表与菜单的关联
 */
public interface IEBankReportMenuRelation {

	Map<String, Object> getReMenu(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> updateReportMenu(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> delReportMenu(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> getMenuReportView(HttpServletRequest request, HttpServletResponse response);

	/** "eleList": 报表树节点（可增加元素的列表） */
	Map<String, Object> findAllReport(Map<String, Object> params);
}
