/*
 * Shared load, save and delete for the flat configuration tables, each keyed by a generated
 * chr_id. Table and column names are joined into the SQL text, so callers pass their own
 * constants.
 */
package gov.df.f_ebank.service.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 配置表（银行、合单规则、额度配置）的树节点、保存、删除
 */
@Component
public class ConfTreeDAO {

	@Autowired
	private JdbcTemplate jdbc;

	/** 财政机构的配置行，带 show_name 与顶层 parent_id "null" */
	public List<Map<String, Object>> load(String table, String financeCode) {
		return jdbc.queryForList("select t.*, chr_code || ' ' || chr_name show_name, 'null' parent_id from " + table
				+ " t where finance_code = ? order by chr_code", financeCode);
	}

	/** 无 chr_id 时新增，否则修改；各列取同名参数 */
	public Map<String, Object> save(String table, String[] cols, Map<String, Object> params) {
		Map<String, Object> map = new HashMap<String, Object>();
		String id = (String) params.get("chr_id");
		boolean insert = id == null;
		Object[] args = new Object[cols.length + 1];
		for (int i = 0; i < cols.length; i++) {
			args[i] = params.get(cols[i]);
		}
		args[cols.length] = insert ? UUID.randomUUID().toString() : id;
		try {
			// For cols chr_code and chr_name, this runs insert ... (chr_code, chr_name, chr_id)
			// values (?, ?, ?) or update ... set chr_code = ?, chr_name = ? where chr_id = ?. In
			// both statements chr_id is the last argument.
			jdbc.update(insert ? "insert into " + table + " (" + String.join(", ", cols) + ", chr_id) values ("
					+ "?, ".repeat(cols.length) + "?)" : "update " + table + " set " + String.join(" = ?, ", cols)
					+ " = ? where chr_id = ?", args);
			map.put("result", "success");
			map.put("chr_id", args[cols.length]);
		} catch (DataAccessException e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
		}
		return map;
	}

	public void delete(String table, String chrId) {
		jdbc.update("delete from " + table + " where chr_id = ?", chrId);
	}
}
