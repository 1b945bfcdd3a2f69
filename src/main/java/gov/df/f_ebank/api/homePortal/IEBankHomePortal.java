/*
 * Declares home portal reads and writes, each keyed by the CurrentUser: voucher sign data,
 * queryDirectAccreditStatus by setYear and vtCode, and listing or updating common menus.
 */
package gov.df.f_ebank.api.homePortal;

import gov.df.fap.util.web.CurrentUser;

import java.util.Map;

/**
 * 门户页面
 */
public interface IEBankHomePortal {

	Map<String, Object> queryVoucherSign(CurrentUser user);

	Map<String, Object> queryDirectAccreditStatus(CurrentUser user, String setYear, String vtCode);

	Map<String, Object> getAllCommonMenu(CurrentUser user);

	Map<String, Object> updateCommonMenu(CurrentUser user, String menuId, String menuCode, String menuName, String menuUrl, String flag);
}
