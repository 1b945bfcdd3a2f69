/*
 * Declares message format configuration per financeCode: listing types, checking whether a code
 * exists, reading bill and voucher column settings, saving fields, and deleting a configuration.
 */
package gov.df.f_ebank.api.msgConfig;

import java.util.List;
import java.util.Map;

/**
 * 报文（凭证格式）配置
 */
public interface IEBankMsgConfig {

	List loadAllMsgType(String financeCode);

	Boolean isCodeExist(String chrCode, String financeCode);

	List getBillColumnConfig(String chrCode, String financeCode);

	List getVoucherColumnConfig(String chrCode, String financeCode);

	Map<String, Object> saveOrUpdateFieldInfo(Map<String, Object> params);

	Boolean deleteInterfaceConfig(String chrCode, String financeCode);
}
