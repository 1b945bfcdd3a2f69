/*
 * Builds the bill list query from request parameters. It adds exact filters on four columns, then
 * an optional free condition and order checked by RequestSql. Paging comes from either DataTables
 * start/length or a pageInfo pair, and the result is handed to PageQueryDAO.
 */
package gov.df.f_ebank.service.common;

import gov.df.f_ebank.api.common.Query;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 单据通用查询、流程日志查询
 */
@Service
public class QueryBO implements Query {
	@Autowired
	private PageQueryDAO pageQueryDAO;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public PageListBean queryByRequest(HttpServletRequest request, HttpServletResponse response) {
		StringBuilder sql = new StringBuilder("select * from ebank_bill where 1 = 1");
		List<Object> args = new ArrayList<Object>();
		for (String key : new String[] { "vt_code", "finance_code", "set_year", "status" }) {
			String value = request.getParameter(key);
			// Empty or missing parameters add no filter, and values are bound as strings.
			if (value != null && value.length() > 0) {
				sql.append(" and ").append(key).append(" = ?");
				args.add(value);
			}
		}
		String condition = request.getParameter("condition");
		String order = request.getParameter("order");
		// RequestSql appends the condition's string values to args after the fixed filters, so
		// placeholders stay in order. It throws IllegalArgumentException on any text it does not
		// accept.
		sql.append(RequestSql.where(condition, args)).append(order == null || order.length() == 0 ? " order by bill_no" : " " + RequestSql.order(order));
		FPaginationDTO page = new FPaginationDTO();
		if ("true".equals(request.getParameter("isDataTables"))) {
			int start = request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"));
			int pageSize = request.getParameter("length") == null ? 0 : Integer.parseInt(request.getParameter("length"));
			page.setPagecount(pageSize);
			// Example: start 40 with length 20 gives page 3. A length of 0 or -1 leaves pagecount
			// at or below 0, which PageQueryDAO reads as all rows.
			page.setCurrpage(pageSize == 0 ? 1 : start / pageSize + 1);
		} else if (request.getParameter("pageInfo") != null) {
			String[] pageInfo = request.getParameter("pageInfo").split(",");
			page.setPagecount(Integer.parseInt(pageInfo[0]));
			// pageInfo holds the page size, then a zero-based page index, so "20,2" gives page 3.
			page.setCurrpage(Integer.parseInt(pageInfo[1]) + 1);
		}
		return pageQueryDAO.queryPage(sql.toString(), page, args.toArray());
	}

	public List findWorkFlowLog(String id, String financeCode, String vtCode, String setYear, String statusCode) {
		// Returns the bill's ebank_wf_log rows, oldest first.
		return jdbcTemplate.queryForList("select * from ebank_wf_log where bill_id = ? order by log_time", id);
	}
}
