/*
 * Computes the remaining quota for each group of configured elements. Plan vouchers add their
 * amount, and the configured payment voucher types subtract theirs. Rows are grouped by the
 * element columns that ebank_balance_conf sets for the account kind. queryBalanceLimit returns the
 * grouped rows tagged with a sum_id, and doQueryPlanVoucher takes a sum_id back to list that
 * group's plan vouchers, so both rely on the same element list. Voucher type codes come from
 * ebank_param for each finance code.
 */
package gov.df.f_ebank.service.planQuery;

import gov.df.f_ebank.api.planQuery.IEBankPlanQuery;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.agent.ClearBillDAO;
import gov.df.f_ebank.service.common.PageQueryDAO;
import gov.df.fap.bean.util.FPaginationDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 额度查询：计划凭证金额减去按相同要素已支付的金额，按额度配置的要素分组
 */
@Service
public class EBankPlanQueryBO implements IEBankPlanQuery {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private PageQueryDAO pageQueryDAO;

	/** eleList 每项 {ele_code, ele_value}；每行的 sum_id 为其分组要素值以 # 相连 */
	public PageListBean queryBalanceLimit(List eleList, String accountKind, String financeCode, String setYear,
			FPaginationDTO pageSet, String order) {
		List<String> codes = eleCodes(accountKind, financeCode);
		// param throws if plan_vt_code or pay_vt_code is unset. pay_vt_code holds a
		// comma-separated list.
		String plan = param("plan_vt_code", financeCode), columns = String.join(", ", codes);
		List<String> pays = Arrays.asList(param("pay_vt_code", financeCode).split(","));
		// Values are bound in SQL order: three plan codes for the case expressions, then finance
		// code, year and plan code for the filter, then one value per payment code.
		List<Object> args = new ArrayList<Object>(Arrays.asList(plan, plan, plan, financeCode, setYear, plan));
		args.addAll(pays);
		// Example: a plan of 100 and payments of 30 and 20 in one group give plan_amount 100,
		// pay_amount 50 and balance_amount 50. Plans count unless their status is -1; payments
		// count only in status 3 or 4.
		StringBuilder sql = new StringBuilder("select " + columns + ", sum(case when vt_code = ? then amount else 0 end) plan_amount,"
				+ " sum(case when vt_code = ? then 0 else amount end) pay_amount, sum(case when vt_code = ? then amount else -amount end)"
				+ " balance_amount from ebank_bill where finance_code = ? and set_year = ? and (vt_code = ? and status <> -1 or vt_code in ("
				+ String.join(", ", Collections.nCopies(pays.size(), "?")) + ") and status in (3, 4))");
		for (Object item : eleList) {
			String code = (String) ((Map) item).get("ele_code");
			// Element codes are checked against the configuration before they go into the SQL, so
			// only configured column names are appended.
			if (!codes.contains(code)) {
				throw new IllegalArgumentException("要素" + code + "不在额度配置中！");
			}
			sql.append(" and ").append(code).append(" = ?");
			args.add(((Map) item).get("ele_value"));
		}
		// Without an order, rows sort by the group columns.
		sql.append(" group by ").append(columns).append(ClearBillDAO.where(null, order == null || order.isEmpty() ? columns : order));
		PageListBean bean = pageQueryDAO.queryPage(sql.toString(), pageSet, args.toArray());
		for (Object row : bean.getDataList()) {
			List<String> values = new ArrayList<String>();
			for (String code : codes) {
				Object value = ((Map) row).get(code);
				// Null values become empty strings. For example, codes a,b with values 01 and null
				// give the sum_id 01#.
				values.add(value == null ? "" : value.toString());
			}
			((Map) row).put("sum_id", String.join("#", values));
		}
		return bean;
	}

	public PageListBean doQueryPlanVoucher(String sumId, String accountKind, String setYear, String financeCode,
			FPaginationDTO pageSet, String order) {
		List<String> codes = eleCodes(accountKind, financeCode);
		List<Object> args = new ArrayList<Object>(Arrays.asList(param("plan_vt_code", financeCode), financeCode, setYear));
		// The -1 limit keeps trailing empty values, so 01# splits into 01 and an empty string, one
		// value per element code.
		args.addAll(Arrays.asList(sumId.split("#", -1)));
		StringBuilder sql = new StringBuilder("select * from ebank_bill where vt_code = ? and status <> -1 and finance_code = ? and set_year = ?");
		for (String code : codes) {
			// coalesce lets a null column match the empty string that sum_id holds for null
			// values.
			sql.append(" and coalesce(").append(code).append(", '') = ?");
		}
		return pageQueryDAO.queryPage(sql + ClearBillDAO.where(null, order), pageSet, args.toArray());
	}

	/** 账户类型的额度配置要素 */
	private List<String> eleCodes(String accountKind, String financeCode) {
		// Only the first configuration row is used, and spaces are removed before splitting on
		// commas.
		List<String> list = jdbcTemplate.queryForList("select ele_codes from ebank_balance_conf where account_kind = ? and finance_code = ?",
				String.class, accountKind, financeCode);
		if (list.isEmpty()) {
			throw new IllegalStateException("账户类型" + accountKind + "未配置额度要素！");
		}
		return Arrays.asList(list.get(0).replace(" ", "").split(","));
	}

	private String param(String key, String financeCode) {
		// Parameters are looked up by code, with the finance code as rg_code, and the first match
		// wins.
		List<String> list = jdbcTemplate.queryForList("select chr_value from ebank_param where chr_code = ? and rg_code = ?", String.class,
				key, financeCode);
		if (list.isEmpty()) {
			throw new IllegalStateException("未设置参数" + key + "！");
		}
		return list.get(0);
	}
}
