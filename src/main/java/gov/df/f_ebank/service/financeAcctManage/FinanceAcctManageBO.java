/*
 * Reads and writes ebank_account rows and the lookups its pages need, namely account types and the
 * bank list. Every read returns its rows under the lsData key of an XMLData. COLUMNS fixes both
 * the grid filters and the column order used by inserts and updates.
 */
package gov.df.f_ebank.service.financeAcctManage;

import gov.df.f_ebank.api.financeAcctManage.IFinanceAcctManage;
import gov.df.fap.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 银行账户管理
 */
@Service
public class FinanceAcctManageBO implements IFinanceAcctManage {

	/**
	 * Order matters, because updateRecSql binds values in this order.
	 */
	private static final List<String> COLUMNS = Arrays.asList("account_no", "account_name", "account_type",
			"bank_code", "bank_name", "finance_code", "enabled");

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public XMLData getGridData(Map<String, Object> params) {
		StringBuilder sql = new StringBuilder("select * from ebank_account where 1 = 1");
		List<Object> args = new ArrayList<Object>();
		for (String column : COLUMNS) {
			Object value = params.get(column);
			if (value != null) {
				// Name columns match by substring, so account_name Tax becomes like %Tax%. Other
				// columns match exactly, and null values add no filter.
				boolean like = column.endsWith("_name");
				sql.append(" and ").append(column).append(like ? " like ?" : " = ?");
				args.add(like ? "%" + value + "%" : value);
			}
		}
		return lsData(sql.append(" order by finance_code, account_no").toString(), args.toArray());
	}

	public XMLData getAccountType(Map<String, Object> params) {
		return lsData("select chr_code, chr_name from ebank_account_type order by chr_code");
	}

	public XMLData getBankTree(Map<String, Object> params) {
		// These are the same bank rows as EBankManageBO.findAllBank returns, without the parent_id
		// column.
		return lsData("select chr_id, chr_code, chr_name, org_code, bank_type, chr_code || ' ' || chr_name show_name"
				+ " from ebank_bank order by chr_code");
	}

	/**
	 * 无chr_id时新增，否则修改
	 */
	public void updateRecSql(Map<String, Object> params) {
		List<Object> args = new ArrayList<Object>();
		for (String column : COLUMNS) {
			// A missing enabled value is stored as 1, while other missing columns are stored as
			// null.
			args.add(params.get(column) == null && "enabled".equals(column) ? 1 : params.get(column));
		}
		Object chrId = params.get("chr_id");
		if (chrId == null) {
			// chr_id goes first to match the insert column list: chr_id plus the seven columns
			// fill the eight placeholders.
			args.add(0, UUID.randomUUID().toString());
			jdbcTemplate.update("insert into ebank_account (chr_id, " + String.join(", ", COLUMNS)
					+ ") values (?, ?, ?, ?, ?, ?, ?, ?)", args.toArray());
		} else {
			// For updates chr_id is bound last, in the where clause.
			args.add(chrId);
			jdbcTemplate.update("update ebank_account set " + String.join(" = ?, ", COLUMNS) + " = ? where chr_id = ?",
					args.toArray());
		}
	}

	public void delRecSql(Map<String, Object> params) {
		jdbcTemplate.update("delete from ebank_account where chr_id = ?", params.get("chr_id"));
	}

	/**
	 * 账户类型为空时取全部类型，否则取逗号分隔的各类型
	 */
	public XMLData getAccount(String financeCode, String accountType) {
		StringBuilder sql = new StringBuilder("select * from ebank_account where finance_code = ?");
		List<Object> args = new ArrayList<Object>();
		args.add(financeCode);
		if (accountType != null && accountType.length() > 0) {
			String[] types = accountType.split(",");
			// Example: "01,02" gives in (?, ?) with args 01 and 02, and a single type gives in
			// (?).
			sql.append(" and account_type in (?").append(", ?".repeat(types.length - 1)).append(")");
			args.addAll(Arrays.asList(types));
		}
		return lsData(sql.append(" order by account_no").toString(), args.toArray());
	}

	public XMLData getAccountForSingleType(String financeCode, String accountType) {
		return lsData("select * from ebank_account where finance_code = ? and account_type = ? order by account_no",
				financeCode, accountType);
	}

	private XMLData lsData(String sql, Object... args) {
		XMLData data = new XMLData();
		// The rows are a list of column maps as returned by JdbcTemplate.
		data.put("lsData", jdbcTemplate.queryForList(sql, args));
		return data;
	}
}
