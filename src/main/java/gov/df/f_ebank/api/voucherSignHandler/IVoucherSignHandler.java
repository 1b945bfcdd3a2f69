package gov.df.f_ebank.api.voucherSignHandler;

import gov.df.fap.util.xml.XMLData;

import java.util.Map;

/**
 * 接收凭证查询
 */
public interface IVoucherSignHandler {

	/** 先收取新凭证，再按参数查询：lsData 行，count 总数 */
	XMLData getSubsysData(Map<String, Object> params);

	/** 可选的凭证类型：lsData */
	XMLData getVt_code(Map<String, Object> params);
}
