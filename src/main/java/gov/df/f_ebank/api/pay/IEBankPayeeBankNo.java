/*
 * Declares payee bank number upkeep: bank, province and city lookups, a paged list, writing a
 * number onto a bill or batch detail by id, and saving or deleting entries keyed by unitedBankNo.
 */
package gov.df.f_ebank.api.pay;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;

import java.util.List;

/**
 * 联行号维护及录入
 */
public interface IEBankPayeeBankNo {

	List getBankleitzahl();

	List getBankProvince();

	List getBankCity(String provinceCode);

	PageListBean getPayeeBankNoList(String condition, FPaginationDTO page, String order);

	void inputBillPayeeBankNo(String id, String financeCode, String unitedBankNo, String payeeBankName,
			String payeeAccountNo, String setYear);

	/**
	 * Takes the same arguments as inputBillPayeeBankNo, but here the id names a batch detail
	 * rather than a bill.
	 */
	void inputBatchDetailPayeeBankNo(String id, String financeCode, String unitedBankNo, String payeeBankName,
			String payeeAccountNo, String setYear);

	void savePayeeBank(String provinceCode, String provinceName, String cityCode, String cityName,
			String bankleitzahlCode, String bankleitzahlName, String unitedBankNo, String unitedBankName);

	void deletePayeeBank(String unitedBankNo);
}
