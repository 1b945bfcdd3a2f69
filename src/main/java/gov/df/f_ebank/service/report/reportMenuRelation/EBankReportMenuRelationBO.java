/*
 * Keeps the links between reports and system menus in ebank_report_menu. It lists every menu
 * flagged for one report, adds or removes one report-menu pair, lists the reports linked to a
 * menu, and lists reports as tree rows. The request-based methods read report_id and menu_id from
 * request parameters and wrap their answer through result().
 */
package gov.df.f_ebank.service.report.reportMenuRelation;

import gov.df.f_ebank.api.report.reportMenuRelation.IEBankReportMenuRelation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 报表与菜单的关联
 */
@Service
public class EBankReportMenuRelationBO implements IEBankReportMenuRelation {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 可关联的菜单，is_checked 标出已与 report_id 关联的 */
	public Map<String, Object> getReMenu(HttpServletRequest request, HttpServletResponse response) {
		// The report_id test sits in the ON clause, not in WHERE, so every menu comes back. A menu
		// without a link gets is_checked 0, and a missing report_id matches no link, so every row
		// gets 0.
		return result(jdbcTemplate.queryForList("select m.menu_id, m.menu_code, m.menu_name, case when r.menu_id is null then 0 else 1 end is_checked"
				+ " from ebank_sys_menu m left join ebank_report_menu r on r.menu_id = m.menu_id and r.report_id = ? order by m.menu_code",
				request.getParameter("report_id")));
	}

	public Map<String, Object> updateReportMenu(HttpServletRequest request, HttpServletResponse response) {
		// MERGE with KEY matches on the report_id and menu_id pair, so linking the same pair twice
		// still leaves one row.
		jdbcTemplate.update("merge into ebank_report_menu key (report_id, menu_id) values (?, ?)", request.getParameter("report_id"),
				request.getParameter("menu_id"));
		return result(null);
	}

	public Map<String, Object> delReportMenu(HttpServletRequest request, HttpServletResponse response) {
		jdbcTemplate.update("delete from ebank_report_menu where report_id = ? and menu_id = ?", request.getParameter("report_id"),
				request.getParameter("menu_id"));
		return result(null);
	}

	public Map<String, Object> getMenuReportView(HttpServletRequest request, HttpServletResponse response) {
		return result(jdbcTemplate.queryForList("select r.* from ebank_report r join ebank_report_menu m on m.report_id = r.report_id"
				+ " where m.menu_id = ? order by r.report_code", request.getParameter("menu_id")));
	}

	public Map<String, Object> findAllReport(Map<String, Object> params) {
		String financeCode = (String) params.get("finance_code");
		// The where clause and the argument passed at the next call follow the same null test, so
		// the placeholder count always matches the arguments. Each row gets the text 'null' as
		// parent_id, not SQL NULL.
		String sql = "select report_id, report_code, report_name, data_source, finance_code, report_code || ' ' || report_name show_name,"
				+ " 'null' parent_id from ebank_report" + (financeCode == null ? "" : " where finance_code = ?") + " order by report_code";
		Map<String, Object> map = new HashMap<>();
		map.put("eleList", financeCode == null ? jdbcTemplate.queryForList(sql) : jdbcTemplate.queryForList(sql, financeCode));
		return map;
	}

	/**
	 * Always answers success. dataDetail is added only for non-null rows, so update and delete
	 * answer without it.
	 */
	private static Map<String, Object> result(List rows) {
		Map<String, Object> map = new HashMap<>();
		map.put("result", "success");
		if (rows != null) {
			map.put("dataDetail", rows);
		}
		return map;
	}
}
