/*
 * Decides which stamp signs each position of a menu's voucher type, per finance code, through rows
 * in ebank_stamp_bind. getAddrByMenuIdFinance goes from a stamp menu to its voucher type for the
 * finance code, then to that type's positions, and shows any bound stamp for each position.
 * getStampByMenuAddr lists the finance code's stamps with an is_bind flag for one menu and
 * position, and updateMenuAddrStampFinance binds or unbinds one stamp. Menus come from the
 * injected IEBankStampMenu, and every answer passes through success().
 */
package gov.df.f_ebank.service.stampConf;

import gov.df.f_ebank.api.stampConf.IEBankStampConf;
import gov.df.f_ebank.api.stampConf.IEBankStampMenu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 签章配置：菜单凭证类型各签章位置由哪个印章签章（按财政机构）
 */
@Service
public class EBankStampConfBO implements IEBankStampConf {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private IEBankStampMenu stampMenu;

	public Map<String, Object> getMenus() {
		return success(stampMenu.getMenus());
	}

	public Map<String, Object> getStampByMenuAddr(String menuId, String addrId, String financeCode) {
		// A bind counts only if its finance_code equals the stamp's own. Stamps of other finance
		// codes never appear, and is_bind is the text '0' or '1'.
		return success(jdbcTemplate.queryForList("select s.stamp_id, s.stamp_code, s.stamp_name, s.stamp_type,"
				+ " case when b.bind_id is null then '0' else '1' end is_bind from ebank_stamp s"
				+ " left join ebank_stamp_bind b on b.stamp_id = s.stamp_id and b.menu_id = ? and b.position_code = ?"
				+ " and b.finance_code = s.finance_code where s.finance_code = ? order by s.stamp_code", menuId, addrId,
				financeCode));
	}

	@Transactional
	public Map<String, Object> updateMenuAddrStampFinance(String menuId, String addrId, String stampId,
			String financeCode, String flag) {
		// Flag "1" first clears every bind of this menu, position and finance code, then inserts
		// one. This leaves at most one stamp per position, and @Transactional commits the delete
		// and the insert together.
		if ("1".equals(flag)) {
			jdbcTemplate.update("delete from ebank_stamp_bind where menu_id = ? and position_code = ? and finance_code = ?",
					menuId, addrId, financeCode);
			jdbcTemplate.update("insert into ebank_stamp_bind (bind_id, menu_id, position_code, finance_code, stamp_id)"
					+ " values (?, ?, ?, ?, ?)", UUID.randomUUID().toString(), menuId, addrId, financeCode, stampId);
		} else {
			// Any other flag, null included, removes only the given stamp's bind and leaves other
			// stamps' binds in place.
			jdbcTemplate.update("delete from ebank_stamp_bind where menu_id = ? and position_code = ? and finance_code = ?"
					+ " and stamp_id = ?", menuId, addrId, financeCode, stampId);
		}
		return success(null);
	}

	public Map<String, Object> getAddrByMenuIdFinance(String menuId, String financeCode, String btnId) {
		// addr_id repeats position_code, and position_code is the value the other methods match as
		// addrId. The left joins keep positions with no bind, with null stamp columns. A menu
		// whose vt_code has no voucher type for the finance code yields no rows. financeCode is
		// passed first because its placeholder comes first in the joins.
		return success(jdbcTemplate.queryForList("select p.position_code addr_id, p.position_code, p.position_name,"
				+ " s.stamp_id, s.stamp_code, s.stamp_name from ebank_stamp_menu m"
				+ " join ebank_voucher_type t on t.vt_code = m.vt_code and t.finance_code = ?"
				+ " join ebank_voucher_position p on p.vt_id = t.vt_id"
				+ " left join ebank_stamp_bind b on b.menu_id = m.menu_id and b.position_code = p.position_code"
				+ " and b.finance_code = t.finance_code left join ebank_stamp s on s.stamp_id = b.stamp_id"
				+ " where m.menu_id = ? order by p.position_code", financeCode, menuId));
	}

	/**
	 * errorCode is always "0". dataDetail is set only for non-null data.
	 */
	private Map<String, Object> success(Object data) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("errorCode", "0");
		map.put("result", "成功！");
		if (data != null) {
			map.put("dataDetail", data);
		}
		return map;
	}
}
