/*
 * Finds report definitions and builds the base SELECT over a report's data source, which the
 * report services use for both paged and display queries.
 */
package gov.df.f_ebank.service.report;

import java.sql.ResultSetMetaData;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.util.JSONUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 报表的查找及其数据来源的查询
 */
@Component
public class ReportDataDAO {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 按编码取报表，同编码时本财政的优先 */
	public Map<String, Object> findReport(String reportCode, String financeCode) {
		// Several reports can share a code across finance codes. The case expression sorts the one
		// for this finance code first, and otherwise some other row comes first.
		List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from ebank_report where report_code = ?"
				+ " order by case when finance_code = ? then 0 else 1 end", reportCode, financeCode);
		if (list.isEmpty()) {
			throw new IllegalArgumentException("报表[" + reportCode + "]不存在！");
		}
		return list.get(0);
	}

	/**
	 * 数据来源的查询语句：filters 中属于数据来源字段且值不为空的项作为等值条件，值放入 args
	 */
	public String select(String dataSource, Map filters, List<Object> args) {
		// Reads only the column labels: where 1 = 0 returns no rows but still provides the
		// metadata.
		Set<String> columns = jdbcTemplate.query("select * from " + dataSource + " where 1 = 0", rs -> {
			Set<String> set = new HashSet<>();
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				set.add(meta.getColumnLabel(i).toLowerCase());
			}
			return set;
		});
		StringBuilder sql = new StringBuilder("select * from ").append(dataSource).append(" where 1 = 1");
		for (Object key : filters.keySet()) {
			Object value = filters.get(key);
			// Example: filters {finance_code: 001, set_year: ''} over a source with both columns
			// add only finance_code = ?. Keys are matched to columns case-insensitively, and keys
			// that are not columns are ignored.
			if (columns.contains(String.valueOf(key).toLowerCase()) && !JSONUtils.isNull(value) && !"".equals(value.toString())) {
				sql.append(" and ").append(key).append(" = ?");
				args.add(value);
			}
		}
		return sql.toString();
	}
}
