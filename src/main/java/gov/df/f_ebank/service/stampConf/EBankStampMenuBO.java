/*
 * Maintains stamp menus (code, name, voucher type code) in ebank_stamp_menu and lists system menus
 * from ebank_sys_menu. insert and update return the JDBC update count, or 2 when another row
 * already holds the menu_code. delete removes the menu's stamp binds before the menu itself.
 */
package gov.df.f_ebank.service.stampConf;

import gov.df.f_ebank.api.stampConf.IEBankStampMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 签章菜单维护
 */
@Service
public class EBankStampMenuBO implements IEBankStampMenu {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public List<Object> getMenus() {
		return new ArrayList<Object>(jdbcTemplate.queryForList(
				"select menu_id, menu_code, menu_name, vt_code from ebank_stamp_menu order by menu_code"));
	}

	public int insert(Map<String, Object> param) {
		// insert passes an empty string as the excluded id, so an existing row with this code
		// makes the insert return 2.
		if (codeTaken(param.get("menu_code"), "")) {
			return 2;
		}
		// A caller-supplied menu_id is kept. Otherwise a random UUID becomes the key.
		Object menuId = param.get("menu_id") == null ? UUID.randomUUID().toString() : param.get("menu_id");
		return jdbcTemplate.update("insert into ebank_stamp_menu (menu_id, menu_code, menu_name, vt_code) values (?, ?, ?, ?)",
				menuId, param.get("menu_code"), param.get("menu_name"), param.get("vt_code"));
	}

	public int update(Map<String, Object> param) {
		// The row's own id is excluded, so saving a menu under its unchanged code is not treated
		// as a clash.
		if (codeTaken(param.get("menu_code"), param.get("menu_id"))) {
			return 2;
		}
		return jdbcTemplate.update("update ebank_stamp_menu set menu_code = ?, menu_name = ?, vt_code = ? where menu_id = ?",
				param.get("menu_code"), param.get("menu_name"), param.get("vt_code"), param.get("menu_id"));
	}

	@Transactional
	public int delete(Map<String, Object> param) {
		// Binds go first, in the same transaction, so no bind is left pointing at a removed menu.
		jdbcTemplate.update("delete from ebank_stamp_bind where menu_id = ?", param.get("menu_id"));
		return jdbcTemplate.update("delete from ebank_stamp_menu where menu_id = ?", param.get("menu_id"));
	}

	public List<Object> getSysMenu() {
		return new ArrayList<Object>(jdbcTemplate.queryForList(
				"select menu_id, menu_code, menu_name from ebank_sys_menu order by menu_code"));
	}

	/**
	 * Counts rows that share the code but have a different id. Any count above zero means taken.
	 */
	private boolean codeTaken(Object menuCode, Object menuId) {
		return jdbcTemplate.queryForObject("select count(*) from ebank_stamp_menu where menu_code = ? and menu_id <> ?",
				Integer.class, menuCode, menuId) > 0;
	}
}
