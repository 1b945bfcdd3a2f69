/*
 * Manages card records in ebank_pay_card. It lists them page by page, limited to the finance codes
 * linked to the user, changes status and fields, inserts with a card_no duplicate check, deletes,
 * and sends each card to finance as a signed voucher. Incoming maps may key a column by its name
 * or by the same name without underscores, and the value helper resolves both forms for these
 * reads. The partial update builds its SET clause only from the FIELDS present in the map. It then
 * resolves agency and card bank codes into id, code and name triples.
 */
package gov.df.f_ebank.service.payCardManage;

import gov.df.f_ebank.api.payCardManage.IpayCardManage;
import gov.df.f_ebank.bean.payCard.EBankPayCardDTO;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.assp.VoucherHandler;
import gov.df.f_ebank.service.common.PageQueryDAO;
import gov.df.f_ebank.service.common.RequestSql;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 公务卡管理（ebank_pay_card，card_id 即卡号；is_send 已发送财政）
 */
@Service
public class PayCardManageBO implements IpayCardManage {

	/** 修改时可改的列；页面表单的键为去掉下划线的列名 */
	private static final String[] FIELDS = { "card_holder", "card_holder_no", "card_holder_rank", "credit_num",
			"mobile_num", "card_type", "card_status", "card_begin_date", "card_end_date", "card_made_date", "remark" };

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private PageQueryDAO pageQueryDAO;

	@Autowired
	private VoucherHandler voucherHandler;

	public Map<String, Object> getPayCardInfo(CurrentUser user, WhereObject condition, FPaginationDTO pageSet) {
		// The user id is the first bound value because it fills the subquery placeholder, which
		// comes before any placeholders RequestSql adds.
		List<Object> args = new ArrayList<Object>(Collections.singletonList(user.getUserId()));
		String special = RequestSql.where(condition.getSpecialSql(), args);
		// A blank special condition adds no AND, so the clause never ends in a dangling AND. A
		// null orderBy sorts by card_no.
		String sql = "select * from ebank_pay_card where finance_code in (select finance_code from ebank_user_finance where user_id = ?)"
				+ (special.trim().length() == 0 ? "" : " and " + special) + " order by "
				+ (condition.getOrderBy() == null ? "card_no" : RequestSql.order(condition.getOrderBy()));
		PageListBean page = pageQueryDAO.queryPage(sql, pageSet, args.toArray());
		Map<String, Object> map = new HashMap<String, Object>();
		// Wraps the page as count (the total number of rows) and list (this page's rows).
		map.put("count", page.getTotalrows());
		map.put("list", page.getDataList());
		return map;
	}

	/**
	 * Updates only card_status, one statement per card. It returns true even when no row matched.
	 */
	public boolean payCardChange(List dataList, CurrentUser user) {
		for (Object o : dataList) {
			Map card = (Map) o;
			jdbcTemplate.update("update ebank_pay_card set card_status = ? where card_id = ?", value(card, "card_status"),
					value(card, "card_id"));
		}
		return true;
	}

	public boolean payCardChange(Map dataMap, CurrentUser user) {
		// The no-op assignment card_id = card_id lets every later column be appended with a
		// leading comma, even when no field is present.
		StringBuilder sql = new StringBuilder("update ebank_pay_card set card_id = card_id");
		List<Object> args = new ArrayList<Object>();
		for (String field : FIELDS) {
			// Example: a map with cardholder and mobile_num yields set card_id = card_id,
			// card_holder = ?, mobile_num = ?. Empty strings are stored as null.
			if (dataMap.containsKey(field) || dataMap.containsKey(field.replace("_", ""))) {
				Object v = value(dataMap, field);
				sql.append(", ").append(field).append(" = ?");
				args.add("".equals(v) ? null : v);
			}
		}
		// Agency and card bank accept either a chr_id or a chr_code. queryForMap throws when zero
		// or several rows match, which aborts the whole update.
		Object agency = dataMap.get("agency"), bank = dataMap.get("cardbank");
		if (agency != null && !"".equals(agency)) {
			sql.append(", agency_id = ?, agency_code = ?, agency_name = ?");
			addDetail(args, getAgencyDetail(agency.toString()));
		}
		if (bank != null && !"".equals(bank)) {
			sql.append(", card_bank_id = ?, card_bank_code = ?, card_bank_name = ?");
			addDetail(args, getcardBankDetail(bank.toString()));
		}
		// The value for the card_id condition is taken from the map's card_no (or cardno) key, in
		// line with the class note that card_id is the card number.
		args.add(value(dataMap, "card_no"));
		// Returns true only if at least one row was updated.
		return jdbcTemplate.update(sql.append(" where card_id = ?").toString(), args.toArray()) > 0;
	}

	public Map getAgencyDetail(String agency) {
		return jdbcTemplate.queryForMap("select chr_id, chr_code, chr_name from ebank_agency where chr_id = ? or chr_code = ?",
				agency, agency);
	}

	public Map getcardBankDetail(String cardBank) {
		return jdbcTemplate.queryForMap("select chr_id, chr_code, chr_name from ebank_bank where chr_id = ? or chr_code = ?",
				cardBank, cardBank);
	}

	public boolean savePayCard(EBankPayCardDTO dto) {
		// Returns false without inserting when the card number already exists. The check and the
		// insert run as separate statements.
		if (jdbcTemplate.queryForObject("select count(*) from ebank_pay_card where card_no = ?", Integer.class,
				dto.getCardNo()) > 0) {
			return false;
		}
		// Twenty-two columns are bound in order from the DTO, and card_id is stored as the DTO
		// gives it.
		jdbcTemplate.update("insert into ebank_pay_card (card_id, card_no, card_holder, card_holder_no, card_holder_rank,"
				+ " credit_num, mobile_num, card_type, card_status, card_begin_date, card_end_date, card_made_date, card_year,"
				+ " agency_id, agency_code, agency_name, card_bank_id, card_bank_code, card_bank_name, set_year, finance_code,"
				+ " remark) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", dto.getCardId(),
				dto.getCardNo(), dto.getCardHolder(), dto.getCardHolderNo(), dto.getCardHolderRank(), dto.getCreditNum(),
				dto.getMobileNum(), dto.getCardType(), dto.getCardStatus(), dto.getCardBeginDate(), dto.getCardEndDate(),
				dto.getCardMadeDate(), dto.getCardYear(), dto.getAgencyID(), dto.getAgencyCode(), dto.getAgencyName(),
				dto.getCardBankID(), dto.getCardBankCode(), dto.getCardBankName(), dto.getSet_year(), dto.getFinance_code(),
				dto.getRemark());
		return true;
	}

	public void deletePayCard(List cardList) {
		for (Object card : cardList) {
			// Each entry is a map whose card_id (or cardid) selects the row to delete.
			jdbcTemplate.update("delete from ebank_pay_card where card_id = ?", value((Map) card, "card_id"));
		}
	}

	public Map<String, Object> sendCardInfoToCZ(CurrentUser user, List cardIdsAndFinanceCode, String userId, String setYear,
			String vtCode) {
		for (Object o : cardIdsAndFinanceCode) {
			// finance_code is read directly rather than through value, so only the underscored key
			// is recognised here.
			String financeCode = String.valueOf(((Map) o).get("finance_code"));
			Map<String, Object> card = jdbcTemplate.queryForMap("select * from ebank_pay_card where card_id = ?",
					value((Map) o, "card_id"));
			// One XML document is built per card, with the card row as its only body item and no
			// detail rows.
			String xml = voucherHandler.buildXml(vtCode, financeCode, Collections.singletonList(card),
					Collections.<Object, List<Map<String, Object>>> emptyMap());
			// The card is signed and sent with the fixed codes CB and CZ, using its card_id and
			// card_no. is_send is set to 1 only after that call returns. An exception stops the
			// loop, and cards sent earlier stay marked as sent.
			voucherHandler.signAndSend(vtCode, financeCode, (String) card.get("card_id"), (String) card.get("card_no"), xml,
					"CB", "CZ", null);
			jdbcTemplate.update("update ebank_pay_card set is_send = 1 where card_id = ?", card.get("card_id"));
		}
		Map<String, Object> result = new HashMap<String, Object>();
		// is_success is always 1 here; a failure surfaces as an exception instead.
		result.put("is_success", "1");
		return result;
	}

	/**
	 * Appends id, code and name in the same order as the three placeholders appended just before.
	 */
	private static void addDetail(List<Object> args, Map detail) {
		args.add(detail.get("chr_id"));
		args.add(detail.get("chr_code"));
		args.add(detail.get("chr_name"));
	}

	/** 列值：键为列名或去掉下划线的列名 */
	private static Object value(Map map, String column) {
		// Example: for card_status the key card_status is tried first, then cardstatus. A key that
		// is present with a null value returns null without falling back.
		return map.containsKey(column) ? map.get(column) : map.get(column.replace("_", ""));
	}
}
