/*
 * Pulls new vouchers from the ASSP inbox into ebank_voucher_receive and serves paged queries over
 * that table. getSubsysData calls receive() before querying, so each query also takes whatever the
 * inbox holds at that moment. It then builds equality filters from the FILTERS keys present in
 * params and pages the result through PageQueryDAO. getVt_code lists voucher type codes,
 * optionally for one finance code.
 */
package gov.df.f_ebank.service.voucherSignHandler;

import gov.df.assp.AsspClient;
import gov.df.f_ebank.api.voucherSignHandler.IVoucherSignHandler;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.common.PageQueryDAO;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.xml.XMLData;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 接收凭证：从ASSP收取并查询
 */
@Service
public class VoucherSignHandlerBO implements IVoucherSignHandler {
	/**
	 * Each entry is both a params key and a column name appended to the SQL text. Values always go
	 * in as bind arguments.
	 */
	private static final String[] FILTERS = { "voucher_id", "vt_code", "finance_code", "set_year", "bill_no", "status" };

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private AsspClient assp;

	@Autowired
	private PageQueryDAO pageQueryDAO;

	public XMLData getSubsysData(Map<String, Object> params) {
		receive();
		StringBuilder sql = new StringBuilder("select * from ebank_voucher_receive where 1 = 1");
		List<Object> args = new ArrayList<Object>();
		for (String key : FILTERS) {
			// When set_year is absent, the params key "year" stands in for it.
			Object value = "set_year".equals(key) && params.get(key) == null ? params.get("year") : params.get(key);
			if (value != null) {
				sql.append(" and ").append(key).append(" = ?");
				args.add(value);
			}
		}
		FPaginationDTO page = null;
		// length and start must be strings and are cast as such. For example, length "10" and
		// start "20" give page size 10 and page 20 / 10 + 1 = 3. A length of "0" gives page 1, and
		// with no length the page passed on stays null.
		if (params.get("length") != null) {
			page = new FPaginationDTO();
			page.setPagecount(Integer.parseInt((String) params.get("length")));
			int start = params.get("start") == null ? 0 : Integer.parseInt((String) params.get("start"));
			page.setCurrpage(page.getPagecount() > 0 ? start / page.getPagecount() + 1 : 1);
		}
		// voucher_id breaks ties between vouchers received at the same moment, so the page order
		// is repeatable.
		PageListBean rows = pageQueryDAO.queryPage(sql.append(" order by receive_time desc, voucher_id").toString(), page, args.toArray());
		XMLData data = new XMLData();
		data.put("lsData", rows.getDataList());
		data.put("count", rows.getTotalrows());
		return data;
	}

	public XMLData getVt_code(Map<String, Object> params) {
		Object financeCode = params.get("finance_code");
		XMLData data = new XMLData();
		data.put("lsData", jdbcTemplate.queryForList("select distinct vt_code, vt_name from ebank_voucher_type"
				+ (financeCode == null ? "" : " where finance_code = ?") + " order by vt_code",
				financeCode == null ? new Object[0] : new Object[] { financeCode }));
		return data;
	}

	/**
	 * 收取ASSP收件箱中的新凭证，待签收
	 */
	private void receive() {
		List<Map<String, Object>> vouchers;
		try {
			vouchers = assp.takeInbox();
		} catch (IOException e) {
			// The checked IOException becomes unchecked, so getSubsysData stops before it reads
			// the table.
			throw new IllegalStateException("收取凭证失败：" + e.getMessage(), e);
		}
		for (Map<String, Object> v : vouchers) {
			// A voucher without set_year takes the current user's set year.
			Object year = v.get("set_year") == null ? WfUserContext.getCurrentUser().getSetYear() : v.get("set_year");
			// The signature list is stored as JSON array text. A voucher without signatures stores
			// "[]".
			Object signatures = v.get("signatures") == null ? "[]" : new JSONArray((List) v.get("signatures")).toString();
			// Keyed on voucher_id: a voucher taken again overwrites its row, resets status to 0,
			// clears error_msg and gets a new receive_time.
			jdbcTemplate.update("merge into ebank_voucher_receive (voucher_id, vt_code, finance_code, set_year, bill_no, voucher_xml, signatures,"
					+ " des, status, error_msg, receive_time) key(voucher_id) values (?, ?, ?, ?, ?, ?, ?, ?, 0, null, ?)", v.get("voucher_id"),
					v.get("vt_code"), v.get("finance_code"), year, v.get("bill_no"), v.get("xml"), signatures, v.get("des"),
					new Timestamp(System.currentTimeMillis()));
		}
	}
}
