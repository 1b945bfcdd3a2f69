/*
 * Runs a query built by the caller twice: once wrapped in count(*) for the total, and once for the
 * rows of one page. Both results are returned together in a PageListBean.
 */
package gov.df.f_ebank.service.common;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 分页查询：总条数与当前页数据
 */
@Component
public class PageQueryDAO {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/**
	 * @param sql 完整的查询语句（可带排序）
	 * @param page 分页设置，为空或每页条数为 0 时取全部
	 */
	public PageListBean queryPage(String sql, FPaginationDTO page, Object... args) {
		PageListBean bean = new PageListBean();
		bean.setTotalrows(jdbcTemplate.queryForObject("select count(*) from (" + sql + ") t", Integer.class, args));
		List rows;
		if (page == null || page.getPagecount() <= 0) {
			rows = jdbcTemplate.queryForList(sql, args);
		} else {
			// Pages count from 1, and a page of 0 or below is treated as 1. For example, 20 rows
			// per page on page 3 gives offset 40.
			int offset = (Math.max(page.getCurrpage(), 1) - 1) * page.getPagecount();
			rows = jdbcTemplate.queryForList(sql + " limit " + page.getPagecount() + " offset " + offset, args);
		}
		bean.setDataList(rows);
		return bean;
	}
}
