package gov.df.f_ebank.api.voucherStatusView;

/**
 * 凭证状态查询
 */
public interface IVoucherStatusView {

	/** 单据状态 */
	int getVoucherStatus(String financeCode, String setYear, String vtCode, String voucherNo);
}
