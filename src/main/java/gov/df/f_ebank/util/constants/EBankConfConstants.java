package gov.df.f_ebank.util.constants;

/**
 * 电子支付配置常量
 */
public class EBankConfConstants {

	/** “全部”财政机构的编码 */
	public static final String ALL_FINANCE_ORG_CODE = "000000";
}
