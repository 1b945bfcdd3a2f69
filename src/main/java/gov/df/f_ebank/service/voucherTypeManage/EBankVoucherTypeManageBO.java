/*
 * Keeps voucher types (ebank_voucher_type) and their stamp positions (ebank_voucher_position) for
 * a tree editor, and copies them from ASSP. findAllBillandPosition returns both levels in one flat
 * list linked by chr_id and parent_id. saveOrUpdateElebillInfo uses parent_id to tell a type from
 * a position. creSynBillAndPosition matches each ASSP type and position to an existing row by code
 * through idOf, then inserts or updates through saveType and savePosition. Answers carry result
 * plus a reason on failure.
 */
package gov.df.f_ebank.service.voucherTypeManage;

import gov.df.assp.AsspClient;
import gov.df.f_ebank.api.voucherTypeManage.IEBankVoucherTypeManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 电子凭证类型及签章位置
 */
@Service
public class EBankVoucherTypeManageBO implements IEBankVoucherTypeManage {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private AsspClient asspClient;

	public Map<String, Object> findAllBillandPosition(Map<String, Object> params) {
		// The filter is read from the camel-case key financeCode, unlike the finance_code key the
		// other services use.
		Object financeCode = params.get("financeCode");
		String where = financeCode == null ? "" : " where t.finance_code = ?";
		Object[] args = financeCode == null ? new Object[0] : new Object[] { financeCode };
		// Type rows use vt_id as chr_id and the text 'null' as parent_id. They come first in the
		// list.
		List<Object> list = new ArrayList<Object>(jdbcTemplate.queryForList("select t.vt_id chr_id, t.vt_code || ' ' || t.vt_name show_name,"
				+ " 'null' parent_id, t.vt_code, t.vt_name, t.finance_code from ebank_voucher_type t" + where
				+ " order by t.finance_code, t.vt_code", args));
		// Position rows point at their type through parent_id = vt_id. The same where clause and
		// arguments fit here because the join brings in t.finance_code.
		list.addAll(jdbcTemplate.queryForList("select p.position_id chr_id, p.position_code || ' ' || p.position_name show_name,"
				+ " p.vt_id parent_id, p.position_code, p.position_name from ebank_voucher_position p"
				+ " join ebank_voucher_type t on t.vt_id = p.vt_id" + where
				+ " order by t.finance_code, t.vt_code, p.position_code", args));
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("eleList", list);
		return map;
	}

	public Map<String, Object> saveOrUpdateElebillInfo(Map<String, Object> params) {
		String id = (String) params.get("chr_id");
		Object parentId = params.get("parent_id");
		try {
			// Both a missing parent_id and the text "null" that the listing emits mark a voucher
			// type.
			if (parentId == null || "null".equals(parentId)) {
				saveType(id, params.get("vt_code"), params.get("vt_name"), params.get("finance_code"));
			} else {
				savePosition(id, parentId, params.get("position_code"), params.get("position_name"));
			}
		} catch (DataAccessException e) {
			// Only DataAccessException becomes a fail answer, using the deepest cause's message.
			// Other exceptions propagate.
			return result("fail", "保存失败：" + e.getMostSpecificCause().getMessage());
		}
		return result("success", null);
	}

	@Transactional
	public Map<String, Object> delElebillInfo(Map<String, Object> params) {
		Object id = params.get("chr_id");
		// One id serves both cases: it removes a position with that id, or all positions of a type
		// with that id. The type delete then runs in the same transaction, so a type's positions
		// go before the type.
		jdbcTemplate.update("delete from ebank_voucher_position where position_id = ? or vt_id = ?", id, id);
		jdbcTemplate.update("delete from ebank_voucher_type where vt_id = ?", id);
		return result("success", null);
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> creSynBillAndPosition(HttpServletRequest request, HttpServletResponse response) {
		String financeCode = request.getParameter("financeCode");
		try {
			// Each ASSP type is looked up by finance code and vt_code. A found vt_id means update,
			// none means insert, and either way the returned id becomes the parent for the
			// positions. The method is not transactional, so rows saved before a
			// DataAccessException stay saved.
			for (Map<String, Object> vt : asspClient.getVoucherTypes(financeCode)) {
				String vtId = saveType(idOf("select vt_id from ebank_voucher_type where finance_code = ? and vt_code = ?",
						financeCode, vt.get("vt_code")), vt.get("vt_code"), vt.get("vt_name"), financeCode);
				// Positions are matched within their type by position_code. Rows absent from ASSP
				// are not touched.
				for (Map<String, Object> p : (List<Map<String, Object>>) vt.get("positions")) {
					savePosition(idOf("select position_id from ebank_voucher_position where vt_id = ? and position_code = ?",
							vtId, p.get("position_code")), vtId, p.get("position_code"), p.get("position_name"));
				}
			}
		} catch (DataAccessException e) {
			return result("fail", "同步凭证类型失败：" + e.getMostSpecificCause().getMessage());
		}
		return result("success", null);
	}

	public Map<String, Object> initBillTypeList(String financeCode) {
		String sql = "select vt_id, vt_code, vt_name, finance_code from ebank_voucher_type";
		// Without a finance code, all types come back ordered by finance code and then code.
		Map<String, Object> map = result("success", null);
		map.put("dataDetail", financeCode == null ? jdbcTemplate.queryForList(sql + " order by finance_code, vt_code")
				: jdbcTemplate.queryForList(sql + " where finance_code = ? order by vt_code", financeCode));
		return map;
	}

	/**
	 * A null id inserts under a new UUID. Otherwise only code and name change, not finance_code.
	 * The id used is returned either way.
	 */
	private String saveType(String vtId, Object vtCode, Object vtName, Object financeCode) {
		if (vtId == null) {
			vtId = UUID.randomUUID().toString();
			jdbcTemplate.update("insert into ebank_voucher_type (vt_id, vt_code, vt_name, finance_code) values (?, ?, ?, ?)",
					vtId, vtCode, vtName, financeCode);
		} else {
			jdbcTemplate.update("update ebank_voucher_type set vt_code = ?, vt_name = ? where vt_id = ?", vtCode, vtName, vtId);
		}
		return vtId;
	}

	/**
	 * Same insert-or-update choice as saveType, but no id is returned.
	 */
	private void savePosition(String positionId, Object vtId, Object positionCode, Object positionName) {
		if (positionId == null) {
			jdbcTemplate.update("insert into ebank_voucher_position (position_id, vt_id, position_code, position_name)"
					+ " values (?, ?, ?, ?)", UUID.randomUUID().toString(), vtId, positionCode, positionName);
		} else {
			jdbcTemplate.update("update ebank_voucher_position set position_code = ?, position_name = ? where position_id = ?",
					positionCode, positionName, positionId);
		}
	}

	/**
	 * Returns the first matching id, or null when none matches. That null makes the save helpers
	 * insert.
	 */
	private String idOf(String sql, Object... args) {
		List<String> ids = jdbcTemplate.queryForList(sql, String.class, args);
		return ids.isEmpty() ? null : ids.get(0);
	}

	/**
	 * reason is added only when given, so success answers hold result alone.
	 */
	private Map<String, Object> result(String result, String reason) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", result);
		if (reason != null) {
			map.put("reason", reason);
		}
		return map;
	}
}
