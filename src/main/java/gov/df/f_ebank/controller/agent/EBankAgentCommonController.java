/*
 * Spring MVC controller whose POST endpoints under /df/f_ebank/agent turn request parameters into
 * calls on the injected agent-bank business service, and return a map that Spring writes as the
 * response body. The bill endpoints read a year, a bank code and a JSON array of bill entries.
 * They rewrite ":null," before parsing with json-lib, delegate, and report "flag" as "1" or "0"
 * with text under "result". Each endpoint catches every exception and logs the message with its
 * stack trace. Oracle ORA-00942 (table or view does not exist) becomes a fixed per-year message.
 * getOriginalPayData is a plain public helper with no mapping that groups pay records by region
 * and old agent bill number.
 */
package gov.df.f_ebank.controller.agent;

import gov.df.f_ebank.api.agent.IEBankAgentBusiness;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/df/f_ebank/agent")
public class EBankAgentCommonController {
	/**
	 * Every endpoint delegates its work to this service. The controller keeps no per-request state
	 * in fields, so one instance can serve all requests.
	 */
	@Autowired
	private IEBankAgentBusiness eBankAgentBusiness;
	/**
	 * Used only in catch blocks. The exception message and the full stack trace are joined into
	 * one string and logged under this class name.
	 */
	@Autowired
	private ILog log;

	/**
	 * Synchronizes DXP data for a date range, transaction type and pay type. Unlike the other
	 * endpoints, the reply carries only a "result" text and no "flag", so success and failure
	 * differ only by that text.
	 */
	@RequestMapping(value = "/doSynPayBill.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doSynPayBill(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String financeCode = request.getParameter("finance_code");// 财政区划
			String bgn_date = request.getParameter("bgn_date");// 开始
			String end_date = request.getParameter("end_date");// 结束
			String ch_tx_code = request.getParameter("ch_tx_code");// 交易类别
			String pay_type = request.getParameter("pay_type");// 支付方式
			// The operator comes from WfUserContext, not from a request parameter, and is passed
			// to the service with the filter values.
			CurrentUser user = WfUserContext.getCurrentUser();
			eBankAgentBusiness.dxpDataSyn(bgn_date, end_date, user, pay_type,
					ch_tx_code, setYear, financeCode);
			result.put("result", "DXP数据同步成功！");
		} catch (Exception e) {
			// The null check keeps indexOf from failing on exceptions without a message. Both the
			// localized Oracle text and the ORA-00942 code are tested, so the match holds
			// whichever form the driver reports.
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				// This endpoint's wording refers to the year's table, while the other endpoints
				// use a message about the year's data.
				result.put("result", "该年度表不存在");
			} else {
				// Any other failure returns the raw exception message, which can be null.
				result.put("result", e.getMessage());
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
			}
		}
		return result;
	}

	/**
	 * Mapped to doCreateAgentBill.do although the Java method is named doCreateBill. A failure
	 * reported by the service through its return map also yields flag "0", with the service's
	 * error_msg as the text.
	 */
	@RequestMapping(value = "/doCreateAgentBill.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doCreateBill(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String vtCode = request.getParameter("vtCode");// 代理银行代码
			String subBillIds = request.getParameter("billnosAndFinanceCode");
			// A missing parameter makes replaceAll throw, which the catch block reports as flag
			// "0". The regex turns a JSON null followed by a comma into an empty string, e.g.
			// {"bill_no":null,"finance_code":"1"} becomes {"bill_no":"","finance_code":"1"}. A
			// null that ends an object (":null}") is not matched and stays null.
			subBillIds=subBillIds.replaceAll(":null,", ":\"\",");
			// json-lib yields a JSONArray, a raw List whose elements for object input are
			// JSONObject maps. It is handed to the service unchanged.
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds);
			Map returnMap = eBankAgentBusiness.createAgentBill(
					billnosAndFinanceCode, vtCode, setYear);
			// "1".equals(...) treats a missing or non-"1" is_success as failure. A null returnMap
			// would throw here and land in the catch block.
			if ("1".equals(returnMap.get("is_success"))) {
				result.put("flag", "1");
				result.put("result", "");
			} else {
				result.put("flag", "0");
				result.put("result", returnMap.get("error_msg"));
			}
		} catch (Exception e) {
			// The flag is set before the message is classified, so each failure branch reports
			// "0".
			result.put("flag", "0");
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				result.put("result", e.getMessage());
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
			}
		}
		return result;
	}

	/**
	 * Builds keys as financeCode + "#" + agent_bill_no_old, each mapping to a list of bill_no +
	 * "#" + financeCode. Example: rows (3400, A1, B1) and (3400, A1, B2) give {"3400#A1":
	 * ["B1#3400", "B2#3400"]}. An empty lookup result returns an empty map. A null field is
	 * concatenated as the text "null".
	 */
	public Map getOriginalPayData(List billnosAndFinanceCode,String set_year){
		Map dataMap=null;
		Map allRgMap = new HashMap();
		List list_return=eBankAgentBusiness.getPayVoucherBillByOldPayIds(billnosAndFinanceCode,set_year);
		int n=list_return.size();
		for(int i=0;i<n;i++){
			dataMap=(Map)list_return.get(i);
			String financeCode=(String)dataMap.get("finance_code");
			String agent_bill_no_old=(String)dataMap.get("agent_bill_no_old");
			// The first row for a key creates its list. Later rows with the same key append to it,
			// so insertion order within a group follows the service's row order.
			if(allRgMap.containsKey(financeCode+"#"+agent_bill_no_old)){
				List datalist=(List)allRgMap.get(financeCode+"#"+agent_bill_no_old);
				datalist.add(dataMap.get("bill_no")+"#"+financeCode);
			}else{
				List datalist=new ArrayList();
				datalist.add(dataMap.get("bill_no")+"#"+financeCode);
				allRgMap.put(financeCode+"#"+agent_bill_no_old, datalist);
			}
		}
		return allRgMap;
	}
	/**
	 * 填写代理银行退款 信息
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doRefundAgentInput.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doRefundAgentInput(HttpServletRequest request,
			HttpServletResponse response) {
		// Records refund details (instruction number, message number, entrust date, count) against
		// the selected bills. The count arrives as a string and is passed on unparsed.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String vtCode = request.getParameter("vtCode");// 代理银行代码
			String pay_dictate_no = request.getParameter("pay_dictate_no");// 指令号
			String pay_msg_no = request.getParameter("pay_msg_no");// 报文号
			String pay_entrust_date = request.getParameter("pay_entrust_date");// 委托日期
			String subBillIds = request.getParameter("billnosAndFinanceCode");
			String num = request.getParameter("num");// 笔数
			// Same null-to-empty rewrite as the other bill endpoints, and it has the same limit on
			// a trailing null.
			subBillIds=subBillIds.replaceAll(":null,", ":\"\",");
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds);
			eBankAgentBusiness.fillRefundAgentMessage(billnosAndFinanceCode,
					setYear, vtCode, pay_dictate_no, pay_msg_no,
					pay_entrust_date, num);
			// Success here means only that the service call returned without throwing. No return
			// map is checked.
			result.put("flag", "1");
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else if (e.getMessage() != null
					&& (e.getMessage().indexOf("值太大") != -1
					|| e.getMessage().indexOf("ORA-12899") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "存在输入值过长的字段，请简化或联系管理员修改数据库！");
			} else {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 撤销填写代理银行退款 信息
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doCancelRefundAgentInput.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doCancelRefundAgentInput(HttpServletRequest request,
			HttpServletResponse response) {
		// Reverses the refund entry for the selected bills. It takes the same bank code and bill
		// array parameter names as the refund endpoint, and success is again only the absence of
		// an exception.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String vtCode = request.getParameter("vtCode");// 代理银行代码
			String subBillIds = request.getParameter("billnosAndFinanceCode");
			subBillIds=subBillIds.replaceAll(":null,", ":\"\",");
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds);
			eBankAgentBusiness.cancelfillRefundAgentMessage(
					billnosAndFinanceCode, setYear, vtCode);
			result.put("flag", "1");
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 登记代理银行清算单 信息
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doRegisterAgentBill.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> registerAgentBill(HttpServletRequest request,
			HttpServletResponse response) {
		// This and the following bill endpoints read vt_code and billIdsAndFinanceCode. The create
		// and refund endpoints use vtCode and billnosAndFinanceCode, so callers must send the
		// names each endpoint expects.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String vtCode = request.getParameter("vt_code");// 代理银行代码
			String subBillIds = request.getParameter("billIdsAndFinanceCode");
			subBillIds=subBillIds.replaceAll(":null,", ":\"\",");
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds);
			Map returnMap = eBankAgentBusiness.registerAgentBill(
					billnosAndFinanceCode, vtCode, setYear);
			// Like creation, registration can fail without throwing. The service then sets
			// is_success to something other than "1" and supplies error_msg, which is returned as
			// the text.
			if ("1".equals(returnMap.get("is_success"))) {
				result.put("flag", "1");
				result.put("result", "");
			} else {
				result.put("flag", "0");
				result.put("result", returnMap.get("error_msg"));
			}
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 撤销登记代理银行清算单 信息
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doCancelRegisterAgentBill.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> cancelRegisterAgentBill(HttpServletRequest request,
			HttpServletResponse response) {
		// Reverses a registration. It reads the same parameters and reports service failures
		// through is_success and error_msg in the same way.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String vtCode = request.getParameter("vt_code");// 代理银行代码
			String subBillIds = request.getParameter("billIdsAndFinanceCode");
			subBillIds=subBillIds.replaceAll(":null,", ":\"\",");
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds);
			Map returnMap = eBankAgentBusiness.cancelRegisterAgentBill(
					billnosAndFinanceCode, vtCode, setYear);
			if ("1".equals(returnMap.get("is_success"))) {
				result.put("flag", "1");
				result.put("result", "");
			} else {
				result.put("flag", "0");
				result.put("result", returnMap.get("error_msg"));
			}
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 确定代理银行清算单 信息
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doConfirmAgentBill.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doConfirmAgentBill(HttpServletRequest request,
			HttpServletResponse response) {
		// Confirms the selected settlement bills. On success the reply holds only "flag" with no
		// "result" key, unlike the register and cancel-register endpoints.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String vtCode = request.getParameter("vt_code");// 代理银行代码
			String subBillIds = request.getParameter("billIdsAndFinanceCode");
			subBillIds=subBillIds.replaceAll(":null,", ":\"\",");
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds);
			// The service's return value, if any, is ignored. Only an exception turns the flag to
			// "0".
			eBankAgentBusiness.confirmAgentBill(
					billnosAndFinanceCode, vtCode, setYear);
			result.put("flag", "1");
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 取消确认代理银行清算单 信息
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doCancelConfirmAgentBill.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doCancelConfirmAgentBill(HttpServletRequest request,
			HttpServletResponse response) {
		// Cancels a confirmation. Its parameter handling and success and failure replies match the
		// confirm endpoint.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String vtCode = request.getParameter("vt_code");// 代理银行代码
			String subBillIds = request.getParameter("billIdsAndFinanceCode");
			subBillIds=subBillIds.replaceAll(":null,", ":\"\",");
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds);
			eBankAgentBusiness.cancelConfirmAgentBill(
					billnosAndFinanceCode, vtCode, setYear);
			result.put("flag", "1");
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 返回原始单据
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doBackAgentBill.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doBackAgentBill(HttpServletRequest request,
			HttpServletResponse response) {
		// Returns the selected bills by calling backAgentBill. On success, as with confirm, only
		// "flag" is set.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String vtCode = request.getParameter("vt_code");// 代理银行代码
			String subBillIds = request.getParameter("billIdsAndFinanceCode");
			subBillIds=subBillIds.replaceAll(":null,", ":\"\",");
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds);
			eBankAgentBusiness.backAgentBill(
					billnosAndFinanceCode, vtCode, setYear);
			result.put("flag", "1");
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 代理银行清算单查看明细
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/dofindPayDetailDataByAgentBillNO.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> dofindPayDetailDataByAgentBillNO(HttpServletRequest request,
			HttpServletResponse response) {
		// Reads a single bill_no and finance_code rather than a JSON array, so no null rewrite or
		// parsing happens here. On success the service's list is returned under "detailList".
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String billNo = request.getParameter("bill_no");// 清算单号
			String financeCode = request.getParameter("finance_code");// 财政区划
			// Argument order is bill number, year, region. This differs from the parameter read
			// order above, so keep it aligned with the service signature when editing.
			List list = eBankAgentBusiness.findPayDetailByAgentBillNo(billNo,
					setYear, financeCode);
			result.put("flag", "1");
			result.put("detailList", list);
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 归集户清算单查看明细
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/dofindPayCollectDataByAgentBillNO.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> dofindPayCollectDataByAgentBillNO(
			HttpServletRequest request, HttpServletResponse response) {
		// Same request and response shape as the detail lookup, but it asks the service for the
		// collected-account pay details of the given bill.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String setYear = request.getParameter("set_year");// 设置年度
			String billNo = request.getParameter("bill_no");// 清算单号
			String financeCode = request.getParameter("finance_code");// 财政区划
			// An empty result still gives flag "1", and "detailList" holds whatever list the
			// service returned, empty or not.
			List list = eBankAgentBusiness.findCollectedPayDetailByAgentBillNo(
					billNo, setYear, financeCode);
			result.put("flag", "1");
			result.put("detailList", list);
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

}
