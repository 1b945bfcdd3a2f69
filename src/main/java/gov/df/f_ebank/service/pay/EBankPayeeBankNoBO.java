/*
 * Reads and maintains the ebank_payee_bank lookup of united bank numbers, and writes a chosen bank
 * number, bank name and account number onto a bill row or a bill detail row. The three
 * distinct-value queries feed cascading pickers: bank type, province, then the cities of one
 * province. The paged list builds its WHERE and ORDER BY through RequestSql, with the condition's
 * values bound as parameters. The two input methods share one SET clause.
 */
package gov.df.f_ebank.service.pay;

import gov.df.f_ebank.api.pay.IEBankPayeeBankNo;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.common.PageQueryDAO;
import gov.df.f_ebank.service.common.RequestSql;
import gov.df.fap.bean.util.FPaginationDTO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 联行号维护及录入
 */
@Service
public class EBankPayeeBankNoBO implements IEBankPayeeBankNo {

	/**
	 * Shared tail of both update statements. Its four placeholders are bound in the order bank no,
	 * bank name, account no, id, so callers must pass arguments in that order.
	 */
	private static final String SET_PAYEE = " set payee_bank_no = ?, payee_account_bank = ?, payee_account_no = ? where id = ?";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private PageQueryDAO pageQueryDAO;

	public List getBankleitzahl() {
		return jdbcTemplate.queryForList("select distinct bankleitzahl_code, bankleitzahl_name from ebank_payee_bank"
				+ " order by bankleitzahl_code");
	}

	public List getBankProvince() {
		return jdbcTemplate.queryForList("select distinct province_code, province_name from ebank_payee_bank"
				+ " order by province_code");
	}

	/**
	 * Cities are filtered by province, so the caller needs a province code from getBankProvince
	 * first.
	 */
	public List getBankCity(String provinceCode) {
		return jdbcTemplate.queryForList("select distinct city_code, city_name from ebank_payee_bank"
				+ " where province_code = ? order by city_code", provinceCode);
	}

	/**
	 * condition、order 为页面给出的条件与排序，条件中的值改为参数
	 */
	public PageListBean getPayeeBankNoList(String condition, FPaginationDTO page, String order) {
		List<Object> args = new ArrayList<Object>();
		// RequestSql.where appends the condition's values to args as it builds the clause, so args
		// must reach queryPage in that same order. A null or empty order falls back to
		// united_bank_no.
		String sql = "select * from ebank_payee_bank where 1 = 1 " + RequestSql.where(condition, args)
				+ " order by " + (order == null || order.length() == 0 ? "united_bank_no" : RequestSql.order(order));
		return pageQueryDAO.queryPage(sql, page, args.toArray());
	}

	public void inputBillPayeeBankNo(String id, String financeCode, String unitedBankNo, String payeeBankName,
			String payeeAccountNo, String setYear) {
		// The statement binds only the bank number, bank name, account number and id. An id that
		// matches no row updates nothing and raises no error.
		jdbcTemplate.update("update ebank_bill" + SET_PAYEE, unitedBankNo, payeeBankName, payeeAccountNo, id);
	}

	public void inputBatchDetailPayeeBankNo(String id, String financeCode, String unitedBankNo, String payeeBankName,
			String payeeAccountNo, String setYear) {
		jdbcTemplate.update("update ebank_bill_detail" + SET_PAYEE, unitedBankNo, payeeBankName, payeeAccountNo, id);
	}

	public void savePayeeBank(String provinceCode, String provinceName, String cityCode, String cityName,
			String bankleitzahlCode, String bankleitzahlName, String unitedBankNo, String unitedBankName) {
		// The insert does not first check whether the united_bank_no already exists.
		jdbcTemplate.update("insert into ebank_payee_bank (united_bank_no, united_bank_name, province_code, province_name,"
				+ " city_code, city_name, bankleitzahl_code, bankleitzahl_name) values (?, ?, ?, ?, ?, ?, ?, ?)",
				unitedBankNo, unitedBankName, provinceCode, provinceName, cityCode, cityName, bankleitzahlCode,
				bankleitzahlName);
	}

	public void deletePayeeBank(String unitedBankNo) {
		// Deletes every row with this bank number. Bills keep the values already written into
		// their own payee_bank_no columns.
		jdbcTemplate.update("delete from ebank_payee_bank where united_bank_no = ?", unitedBankNo);
	}
}
