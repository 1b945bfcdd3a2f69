package gov.df.f_ebank.api.assp;

import gov.df.fap.util.web.CurrentUser;

/**
 * 接收凭证的签收
 */
public interface IEBankVoucherReceiveManager {

	/** 签收（或拒签）一张接收凭证，action为目标状态 */
	void updateVoucherStatus(String voucherId, CurrentUser user, String action, int setYear);

	/** 状态在所给之列的凭证重新签收 */
	void reSignVoucher(String voucherId, CurrentUser user, String[] voucherStatus);

	/** 记录错误信息 */
	void updateErrorMsg(String voucherId, String errorMsg, int setYear);
}
