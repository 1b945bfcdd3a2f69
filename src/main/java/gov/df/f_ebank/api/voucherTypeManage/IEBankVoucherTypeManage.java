/*
 * Declares voucher type and signing position upkeep: a tree listing, save-or-update and delete
 * from parameter maps, a sync that reads the servlet request, and a type list per financeCode.
 */
package gov.df.f_ebank.api.voucherTypeManage;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IEBankVoucherTypeManage {

	/** {"eleList": 凭证类型及其签章位置的树节点（可修改的列表）} */
	Map<String, Object> findAllBillandPosition(Map<String, Object> params);

	Map<String, Object> saveOrUpdateElebillInfo(Map<String, Object> params);

	/** 删除凭证类型（连同其签章位置）或签章位置 */
	Map<String, Object> delElebillInfo(Map<String, Object> params);

	/** 从ASSP同步 financeCode 的凭证类型及签章位置 */
	Map<String, Object> creSynBillAndPosition(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> initBillTypeList(String financeCode);
}
