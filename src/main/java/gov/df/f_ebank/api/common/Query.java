/*
 * Declares a paged bill query that reads its inputs straight from the servlet request, and a
 * lookup of workflow log entries for one bill id.
 */
package gov.df.f_ebank.api.common;

import gov.df.f_ebank.bean.query.PageListBean;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Query {

	/** 按请求参数分页查询单据 */
	PageListBean queryByRequest(HttpServletRequest request, HttpServletResponse response);

	List findWorkFlowLog(String id, String financeCode, String vtCode, String setYear, String statusCode);
}
