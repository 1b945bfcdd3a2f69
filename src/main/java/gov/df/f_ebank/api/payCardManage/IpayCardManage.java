/*
 * Declares pay card upkeep: paged reads, status and field changes, agency and card bank detail
 * lookups, save, delete, and sendCardInfoToCZ.
 */
package gov.df.f_ebank.api.payCardManage;

import gov.df.f_ebank.bean.payCard.EBankPayCardDTO;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.util.List;
import java.util.Map;

/**
 * 公务卡管理
 */
public interface IpayCardManage {

	/** 一页公务卡：count、list */
	Map<String, Object> getPayCardInfo(CurrentUser user, WhereObject condition, FPaginationDTO pageSet);

	/** 批量改状态 */
	boolean payCardChange(List dataList, CurrentUser user);

	/** 修改一张卡 */
	boolean payCardChange(Map dataMap, CurrentUser user);

	/** 预算单位：chr_id、chr_code、chr_name */
	Map getAgencyDetail(String agency);

	/** 发卡银行：chr_id、chr_code、chr_name */
	Map getcardBankDetail(String cardBank);

	/** 卡号已存在时为false */
	boolean savePayCard(EBankPayCardDTO dto);

	/**
	 * Takes a raw list and returns nothing, so unlike savePayCard it gives no success flag.
	 */
	void deletePayCard(List cardList);

	/** 发送公务卡信息至财政：is_success、error_msg */
	Map<String, Object> sendCardInfoToCZ(CurrentUser user, List cardIdsAndFinanceCode, String userId, String setYear,
			String vtCode);
}
