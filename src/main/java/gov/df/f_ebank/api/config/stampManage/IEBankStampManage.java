package gov.df.f_ebank.api.config.stampManage;

import java.util.Map;

/**
 * Electronic stamps per finance organisation: list, edit and sync.
 */
public interface IEBankStampManage {

	/** 财政机构的电子印章 */
	Map<String, Object> findAllStamps(String financeCode);

	/** editType: add 新增, edit 修改, del 删除 */
	Map<String, Object> saveOrUpdateOrDelStampInfo(String editType, String stampCode, String stampId, String stampName,
			String stampType, String financeCode);

	/** 从ASSP同步财政机构的印章 */
	void synStampInfo(String synType, String financeCode);
}
