package gov.df.f_ebank.api.assp;

import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.util.List;
import java.util.Map;

/**
 * 电子凭证报文生成、签章、发送
 */
public interface IAsspNormalBO {

	/** 按报文配置生成所列单据的凭证报文XML */
	String generalXMLDataBySetManager(String vtCode, String rgCode, String setYear, WhereObject where, List billNos, boolean flag);

	/** 签章并发送至财政 */
	Map<String, Object> signAndSaveAndSendFromPBToCZ(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode, boolean isFlow);

	/** 签章并发送至代理银行 */
	Map<String, Object> signAndSaveAndSendFromPBToCB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode, boolean isFlow);

	/** 仅签章保存 */
	Map<String, Object> signAndSaveFromPBToCB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode, boolean isFlow);

	/** 代理银行签章并发送至人行 */
	Map<String, Object> sendSignFromCBToPB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode, boolean isFlow);

	/** 以代理银行身份签章并发送至财政，des为凭证描述 */
	Map<String, Object> signAndSaveAndSendFromPBToCZAsCB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode, String des, boolean isFlow);

	/** 重新发送至财政 */
	Map<String, Object> reSendNoticeBySendVoucherForPBToCZ(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode);

	/** 重新发送至代理银行 */
	Map<String, Object> reSendNoticeBySendVoucherForPBToCB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode);

	/** 代理银行重新发送至人行 */
	Map<String, Object> reSendNoticeBySendVoucherForCBToPB(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode);

	/** 代理银行重新发送至财政 */
	Map<String, Object> reSendNoticeBySendVoucherForCBToCZ(CurrentUser user, List billnosAndFinanceCode, String userId, String setYear, String vtCode);
}
