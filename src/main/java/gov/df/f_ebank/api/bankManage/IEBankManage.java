/*
 * Declares bank listing, save-or-update from a parameter map, and delete by chrId.
 */
package gov.df.f_ebank.api.bankManage;

import java.util.Map;

public interface IEBankManage {

	/** {"eleList": 可修改的银行列表} */
	Map<String, Object> findAllBank();

	Map<String, Object> saveOrUpdateBankInfo(Map<String, Object> params);

	void delElebankInfo(String chrId);
}
