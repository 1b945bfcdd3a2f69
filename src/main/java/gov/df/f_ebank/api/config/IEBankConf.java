/*
 * Declares reads of finance organizations, either all of them or per user, and of the available
 * set years.
 */
package gov.df.f_ebank.api.config;

import gov.df.fap.util.web.CurrentUser;

import java.util.List;

public interface IEBankConf {

	/** 所有启用的财政机构 {chr_code, chr_name}，可修改的列表 */
	List getFinanceOrgData();

	/** 当前用户有权的财政机构 */
	List getFinanceOrgData(CurrentUser user);

	/** 所有年度 */
	List getSetYear();
}
