/*
 * Syncs DXP bank transactions into ebank_bill and builds agent clearing bills from paid vouchers.
 * Each transaction is upserted with its details and one account-flow row. Vouchers are grouped by
 * finance code and payer account into new status-0 clearing bills whose details copy the vouchers.
 * Clearing bills then move by status: register (0 to 1), cancel register (1 to 0), confirm (1 or
 * 2, passed to ClearBillDAO.clear), cancel confirm (4, passed to unclear) and return (0, the bill
 * is deleted and its vouchers detached). The bills helper checks a whole batch before any change,
 * and result builds the is_success/error_msg map returned to callers.
 */
package gov.df.f_ebank.service.agent;

import gov.df.dxp.DxpClient;
import gov.df.f_ebank.api.agent.IEBankAgentBusiness;
import gov.df.f_ebank.service.common.BillStatusDAO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 代理银行清算
 */
@Service
public class EBankAgentBusinessBO implements IEBankAgentBusiness {
	/** DXP交易中按原名写入单据的列 */
	private static final String[] COLUMNS = { "amount", "payer_account_no", "payer_account_name", "payer_account_bank",
			"payee_account_no", "payee_account_name", "payee_account_bank", "payee_bank_no", "card_no", "trans_date" };
	/**
	 * Sequence for clearing bill numbers, seeded with the clock in milliseconds at class load and
	 * shared by all instances. Each new bill takes the next value, so with seed N the first bill
	 * gets vtCode followed by N+1.
	 */
	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());

	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Autowired
	private BillStatusDAO billStatusDAO;
	@Autowired
	private ClearBillDAO clearBillDAO;
	@Autowired
	private DxpClient dxpClient;

	@Transactional
	public void dxpDataSyn(String bgnDate, String endDate, CurrentUser user, String payType, String chTxCode,
			String setYear, String financeCode) {
		// Each DXP transaction is matched to a bill by bill number, finance code, year and voucher
		// type. A match is updated in place and anything else is inserted, so a second sync over
		// the same dates finds the rows inserted the first time instead of adding new ones.
		for (Map<String, Object> trans : dxpClient.queryTransactions(bgnDate, endDate, payType, chTxCode, financeCode)) {
			List<String> ids = jdbcTemplate.queryForList("select id from ebank_bill where bill_no = ? and finance_code = ? and set_year = ? and vt_code = ?",
					String.class, trans.get("bill_no"), trans.get("finance_code"), setYear, trans.get("vt_code"));
			String id = ids.isEmpty() ? UUID.randomUUID().toString() : ids.get(0);
			// args holds the ten COLUMNS values, then trans_no and the id. This order fits both
			// the update, whose 12 placeholders end with agent_business_no and id, and the first
			// twelve columns of the insert.
			List<Object> args = new ArrayList<Object>();
			for (String column : COLUMNS) {
				args.add(trans.get(column));
			}
			args.add(trans.get("trans_no"));
			args.add(id);
			if (ids.isEmpty()) {
				// Seven more values complete the insert: 10 + 2 + 7 = 19, matching the 19
				// placeholders built from one "?" plus COLUMNS.length + 8 repeats. A transaction
				// without card_no starts at status 3, one with it at status 0.
				args.addAll(Arrays.asList(trans.get("bill_no"), trans.get("finance_code"), setYear, trans.get("vt_code"),
						trans.get("card_no") == null ? 3 : 0, user.getUserId(), new Timestamp(System.currentTimeMillis())));
				jdbcTemplate.update("insert into ebank_bill (" + String.join(", ", COLUMNS) + ", agent_business_no, id, bill_no, finance_code,"
						+ " set_year, vt_code, status, create_user, create_time) values (?" + ", ?".repeat(COLUMNS.length + 8) + ")", args.toArray());
				// Details are written only for newly inserted bills; an update leaves existing
				// detail rows as they are, and a missing details list writes none.
				List details = (List) trans.get("details");
				for (int i = 0; details != null && i < details.size(); i++) {
					Map detail = (Map) details.get(i);
					jdbcTemplate.update("insert into ebank_bill_detail (id, bill_id, bill_no, finance_code, set_year, amount, payee_account_name, remark)"
							+ " values (?, ?, ?, ?, ?, ?, ?, ?)", UUID.randomUUID().toString(), id, trans.get("bill_no"), trans.get("finance_code"),
							setYear, detail.get("amount"), detail.get("payee_account_name"), detail.get("remark"));
				}
			} else {
				jdbcTemplate.update("update ebank_bill set " + String.join(" = ?, ", COLUMNS) + " = ?, agent_business_no = ? where id = ?",
						args.toArray());
			}
			// The flow row reuses the bill id as its key, so the merge keeps one flow row per bill
			// and a later sync overwrites it.
			jdbcTemplate.update("merge into ebank_account_flow (id, account_no, finance_code, set_year, trans_date, amount, summary, flow_no)"
					+ " key(id) values (?, ?, ?, ?, ?, ?, ?, ?)", id, trans.get("payer_account_no"), trans.get("finance_code"), setYear,
					trans.get("trans_date"), trans.get("amount"), trans.get("summary"), trans.get("trans_no"));
		}
	}

	@Transactional
	public Map createAgentBill(List billnosAndFinanceCode, String vtCode, String setYear) {
		Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<String, List<Map<String, Object>>>();
		// Every voucher is checked before anything is written. A voucher that is missing, not at
		// status 3 or already tagged with agent_bill_no makes the method return an error map with
		// no changes.
		for (Object item : billnosAndFinanceCode) {
			Map<String, Object> voucher = clearBillDAO.findByNo((Map) item, setYear, null);
			if (voucher == null || ClearBillDAO.status(voucher) != 3 || voucher.get("agent_bill_no") != null) {
				return result("支付凭证" + ((Map) item).get("bill_no") + "不是未清算的已支付凭证，不能生成清算单！");
			}
			// The LinkedHashMap keeps groups in first-seen order, so bill numbers follow input
			// order. Vouchers keyed F1#A and F1#B yield two clearing bills.
			groups.computeIfAbsent(voucher.get("finance_code") + "#" + voucher.get("payer_account_no"),
					k -> new ArrayList<Map<String, Object>>()).add(voucher);
		}
		CurrentUser user = WfUserContext.getCurrentUser();
		for (List<Map<String, Object>> group : groups.values()) {
			Map<String, Object> first = group.get(0);
			String id = UUID.randomUUID().toString(), billNo = vtCode + SEQ.incrementAndGet();
			BigDecimal amount = BigDecimal.ZERO;
			for (Map<String, Object> voucher : group) {
				// The clearing bill amount is the sum of its vouchers' amounts, which must be
				// BigDecimal values; each voucher is tagged with the new bill number here.
				amount = amount.add((BigDecimal) voucher.get("amount"));
				jdbcTemplate.update("update ebank_bill set agent_bill_no = ? where id = ?", billNo, voucher.get("id"));
			}
			jdbcTemplate.update("insert into ebank_bill (id, bill_no, finance_code, set_year, vt_code, status, amount, payer_account_no,"
					+ " payer_account_name, payer_account_bank, create_user, create_time) values (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?)", id, billNo,
					first.get("finance_code"), setYear, vtCode, amount, first.get("payer_account_no"), first.get("payer_account_name"),
					first.get("payer_account_bank"), user.getUserId(), new Timestamp(System.currentTimeMillis()));
			// Must run after the tagging above. The insert-select copies one detail per voucher
			// now carrying agent_bill_no = billNo, keeping the voucher's own number and type as
			// ori_bill_no and ori_vt_code. The new clearing bill has no agent_bill_no, so it is
			// not copied into its own details.
			jdbcTemplate.update("insert into ebank_bill_detail (id, bill_id, bill_no, finance_code, set_year, amount, payee_account_no,"
					+ " payee_account_name, payee_account_bank, payee_bank_no, ori_bill_no, ori_vt_code) select random_uuid(), ?, ?, finance_code,"
					+ " set_year, amount, payee_account_no, payee_account_name, payee_account_bank, payee_bank_no, bill_no, vt_code from ebank_bill"
					+ " where agent_bill_no = ? and finance_code = ? and set_year = ?", id, billNo, billNo, first.get("finance_code"), setYear);
		}
		return result(null);
	}

	/**
	 * Returns vouchers whose agent_bill_no_old is set, which backAgentBill does when it detaches
	 * them; an item may match several rows.
	 */
	public List getPayVoucherBillByOldPayIds(List billnosAndFinanceCode, String setYear) {
		List list = new ArrayList();
		for (Object item : billnosAndFinanceCode) {
			list.addAll(jdbcTemplate.queryForList("select * from ebank_bill where bill_no = ? and finance_code = ? and set_year = ?"
					+ " and agent_bill_no_old is not null", ((Map) item).get("bill_no"), ((Map) item).get("finance_code"), setYear));
		}
		return list;
	}

	@Transactional
	public void fillRefundAgentMessage(List billnosAndFinanceCode, String setYear, String vtCode, String payDictateNo,
			String payMsgNo, String payEntrustDate, String num) {
		// Every listed bill must exist for the given type. A zero row count throws, and under the
		// transaction the updates already made for earlier items roll back.
		for (Object item : billnosAndFinanceCode) {
			if (jdbcTemplate.update("update ebank_bill set pay_dictate_no = ?, pay_msg_no = ?, pay_entrust_date = ? where bill_no = ?"
					+ " and finance_code = ? and set_year = ? and vt_code = ?", payDictateNo, payMsgNo, payEntrustDate,
					((Map) item).get("bill_no"), ((Map) item).get("finance_code"), setYear, vtCode) == 0) {
				throw new IllegalStateException("单据" + ((Map) item).get("bill_no") + "不存在！");
			}
		}
	}

	public void cancelfillRefundAgentMessage(List billnosAndFinanceCode, String setYear, String vtCode) {
		// Clears the three payment fields by writing null, with the same per-item existence check.
		fillRefundAgentMessage(billnosAndFinanceCode, setYear, vtCode, null, null, null, null);
	}

	@Transactional
	public Map registerAgentBill(List billIdsAndFinanceCode, String vtCode, String setYear) {
		return move(billIdsAndFinanceCode, vtCode, 0, 1, "REGISTER", "登记");
	}

	@Transactional
	public Map cancelRegisterAgentBill(List billIdsAndFinanceCode, String vtCode, String setYear) {
		return move(billIdsAndFinanceCode, vtCode, 1, 0, "CANCELREGISTER", "撤销登记");
	}

	@Transactional
	public void confirmAgentBill(List billIdsAndFinanceCode, String vtCode, String setYear) {
		CurrentUser user = user("CONFIRM");
		// Bills at status 1 or 2 may be confirmed; the whole list is checked before the first
		// clear call.
		for (Map<String, Object> bill : bills(billIdsAndFinanceCode, vtCode, "确认", 1, 2)) {
			clearBillDAO.clear(bill, user);
		}
	}

	@Transactional
	public void cancelConfirmAgentBill(List billIdsAndFinanceCode, String vtCode, String setYear) {
		CurrentUser user = user("CANCELCONFIRM");
		// Only bills at status 4 can have confirmation cancelled; unclear receives null as its
		// second argument.
		for (Map<String, Object> bill : bills(billIdsAndFinanceCode, vtCode, "取消确认", 4)) {
			clearBillDAO.unclear(bill, null, user);
		}
	}

	@Transactional
	public void backAgentBill(List billIdsAndFinanceCode, String vtCode, String setYear) {
		// Only status-0 bills can be returned. Vouchers tagged with the bill's number move it to
		// agent_bill_no_old and lose agent_bill_no, so they can join a new clearing bill. Then the
		// details, the workflow log and finally the bill row are deleted.
		for (Map<String, Object> bill : bills(billIdsAndFinanceCode, vtCode, "退回", 0)) {
			jdbcTemplate.update("update ebank_bill set agent_bill_no_old = agent_bill_no, agent_bill_no = null where agent_bill_no = ?"
					+ " and finance_code = ? and set_year = ?", bill.get("bill_no"), bill.get("finance_code"), bill.get("set_year"));
			// Each entry supplies table and key column, completed by " = ?" into statements such
			// as delete from ebank_bill where id = ?.
			for (String table : new String[] { "ebank_bill_detail where bill_id", "ebank_wf_log where bill_id", "ebank_bill where id" }) {
				jdbcTemplate.update("delete from " + table + " = ?", bill.get("id"));
			}
		}
	}

	public List findPayDetailByAgentBillNo(String billNo, String setYear, String financeCode) {
		return clearBillDAO.vouchers(billNo, financeCode, setYear);
	}

	public List findCollectedPayDetailByAgentBillNo(String billNo, String setYear, String financeCode) {
		// Reads the detail rows of the vouchers tagged with this clearing bill number, ordered by
		// bill_no.
		return jdbcTemplate.queryForList("select * from ebank_bill_detail where bill_id in (select id from ebank_bill where agent_bill_no = ?"
				+ " and finance_code = ? and set_year = ?) order by bill_no", billNo, financeCode, setYear);
	}

	/**
	 * Used by register and cancel register. A batch that fails the status check becomes an error
	 * map instead of an exception, and no status changes. Otherwise every bill moves from status
	 * from to status to, recorded under the given action.
	 */
	private Map move(List items, String vtCode, int from, int to, String actionType, String action) {
		List<Map<String, Object>> bills;
		try {
			bills = bills(items, vtCode, action, from);
		} catch (IllegalStateException e) {
			return result(e.getMessage());
		}
		CurrentUser user = user(actionType);
		for (Map<String, Object> bill : bills) {
			billStatusDAO.changeStatus((String) bill.get("id"), to, user, action);
		}
		return result(null);
	}

	/** 取清算单，有不存在或状态不符的就整批拒绝 */
	private List<Map<String, Object>> bills(List items, String vtCode, String action, int... statuses) {
		List<Map<String, Object>> bills = new ArrayList<Map<String, Object>>();
		for (Object item : items) {
			List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from ebank_bill where id = ? and finance_code = ? and vt_code = ?",
					((Map) item).get("id"), ((Map) item).get("finance_code"), vtCode);
			boolean allowed = false;
			for (int status : statuses) {
				// A row passes when it exists and its status equals any listed value; with
				// statuses 1 and 2, a bill at 2 passes and one at 0 fails.
				allowed |= !rows.isEmpty() && ClearBillDAO.status(rows.get(0)) == status;
			}
			if (!allowed) {
				// The message names the bill by its number when found and by the requested id when
				// not.
				throw new IllegalStateException("清算单" + (rows.isEmpty() ? ((Map) item).get("id") : rows.get(0).get("bill_no"))
						+ "不存在或状态不符，不能" + action + "！");
			}
			bills.add(rows.get(0));
		}
		return bills;
	}

	/**
	 * Sets the action type on the current user object from WfUserContext and returns that same
	 * object, so the action type stays set on it afterwards.
	 */
	private static CurrentUser user(String actionType) {
		CurrentUser user = WfUserContext.getCurrentUser();
		user.setActionType(actionType);
		return user;
	}

	/**
	 * is_success is "1" with an empty error_msg when errorMsg is null, otherwise "0" with the
	 * message.
	 */
	private static Map result(String errorMsg) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("is_success", errorMsg == null ? "1" : "0");
		result.put("error_msg", errorMsg == null ? "" : errorMsg);
		return result;
	}
}
