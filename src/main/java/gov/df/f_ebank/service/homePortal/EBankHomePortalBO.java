/*
 * Serves the home portal with plain JDBC queries: per-finance counts of bills in status 1,
 * per-status bill counts for one year and voucher type, and the user's saved common menus, which
 * it can also add or remove. Bill queries only see finance codes mapped to the user through the
 * shared USER_FINANCE subquery. Query results come back wrapped in a map under the "data" key.
 */
package gov.df.f_ebank.service.homePortal;

import gov.df.f_ebank.api.homePortal.IEBankHomePortal;
import gov.df.fap.util.web.CurrentUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 门户页面：待签章凭证、单据状态统计、常用菜单
 */
@Service
public class EBankHomePortalBO implements IEBankHomePortal {
	/**
	 * Appended right after a column name, so each query must bind the user id as its last
	 * argument, after any placeholders that come before it.
	 */
	private static final String USER_FINANCE = " in (select finance_code from ebank_user_finance where user_id = ?)";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** 用户各财政下各凭证类型待签章发送（状态 1）的凭证数 */
	public Map<String, Object> queryVoucherSign(CurrentUser user) {
		// The left join keeps bills whose voucher type has no row for that finance code; such a
		// group still gets its count, but vt_name is null.
		return data(jdbcTemplate.queryForList("select b.finance_code, b.vt_code, t.vt_name, count(*) num from ebank_bill b"
				+ " left join ebank_voucher_type t on t.vt_code = b.vt_code and t.finance_code = b.finance_code"
				+ " where b.status = 1 and b.finance_code" + USER_FINANCE
				+ " group by b.finance_code, b.vt_code, t.vt_name order by b.finance_code, b.vt_code", user.getUserId()));
	}

	/** 登录年度该凭证类型的单据按状态计数 */
	public Map<String, Object> queryDirectAccreditStatus(CurrentUser user, String setYear, String vtCode) {
		return data(jdbcTemplate.queryForList("select status, count(*) num from ebank_bill where set_year = ? and vt_code = ?"
				+ " and finance_code" + USER_FINANCE + " group by status order by status", setYear, vtCode, user.getUserId()));
	}

	public Map<String, Object> getAllCommonMenu(CurrentUser user) {
		return data(jdbcTemplate.queryForList("select menu_id, menu_code, menu_name, menu_url from ebank_common_menu where user_id = ?"
				+ " order by create_time, menu_code", user.getUserId()));
	}

	/** flag 为 "1" 时加为常用菜单，否则取消 */
	public Map<String, Object> updateCommonMenu(CurrentUser user, String menuId, String menuCode, String menuName, String menuUrl, String flag) {
		// Any other flag, null included, deletes the menu row; adding is an upsert keyed on
		// user_id and menu_id, so adding the same menu twice updates its fields instead of
		// failing.
		if ("1".equals(flag)) {
			jdbcTemplate.update("merge into ebank_common_menu (user_id, menu_id, menu_code, menu_name, menu_url) key (user_id, menu_id)"
					+ " values (?, ?, ?, ?, ?)", user.getUserId(), menuId, menuCode, menuName, menuUrl);
		} else {
			jdbcTemplate.update("delete from ebank_common_menu where user_id = ? and menu_id = ?", user.getUserId(), menuId);
		}
		Map<String, Object> map = new HashMap<>();
		map.put("result", "成功！");
		return map;
	}

	private static Map<String, Object> data(List rows) {
		Map<String, Object> map = new HashMap<>();
		map.put("data", rows);
		return map;
	}
}
