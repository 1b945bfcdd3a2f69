/*
 * Handles three POST requests that create bills, create them by bill numbers, or cancel their
 * creation, for a JSON list of bill numbers with finance codes. Each handler reads setYear, vtCode
 * and the billnosAndFinanceCode JSON text from request parameters; the second and third also read
 * oriCode. The text is parsed into a list and passed to the injected bill-handling service. The
 * service's is_success and error_msg entries are then mapped to a flag/result map, with flag "1"
 * meaning success and "0" meaning failure. Every exception is logged and turned into flag "0"
 * instead of reaching the client.
 */
package gov.df.f_ebank.controller.common.billhandle;

import gov.df.f_ebank.api.billhandle.IEBankBillHandle;
import gov.df.fap.api.log.ILog;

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

/**
 * 相关票据建立的业务方法的调用类
 * 
 */
@Controller
@RequestMapping("/df/f_ebank/common/billhandle")
public class EBankCommonBillHandleController {
	@Autowired
	private ILog log;
	@Autowired
	private IEBankBillHandle eBankBillHandle;

	/**
	 * 根据传过来的票据单号集合，调用相应的接口方法，获得对应的数据对象
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doCreateBill.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doCreateBill(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// 获取参数集合
			String setYear = request.getParameter("setYear");
			String vtCode = request.getParameter("vtCode");
			String subBillIds = request.getParameter("billnosAndFinanceCode");
			
			
			// Each ":null," is rewritten to an empty string before parsing, so
			// {"billno":null,"code":"01"} parses as {"billno":"","code":"01"}. A null that is the
			// last value of an object is followed by "}" rather than ",", so it is not rewritten.
			// If the parameter is absent, subBillIds is null, and the resulting exception lands in
			// the catch block with flag "0".
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
			Map returnMap = eBankBillHandle.doCreateBill(billnosAndFinanceCode, setYear, vtCode);
			// Success needs the exact String "1" under is_success. A missing key, "0" or an
			// Integer 1 all take the failure branch.
			if("1".equals(returnMap.get("is_success"))){
				result.put("flag", "1");
				result.put("result", "");
			}else{
				result.put("flag", "0");
				// The service's error text is passed through unchanged and is null if the service
				// supplied none.
				result.put("result",  returnMap.get("error_msg"));
			}
		} catch (Exception e) {
			// The flag is set before the branch, so both the no-data message and the raw exception
			// message are reported as failures.
			result.put("flag", "0");
			// Both the Chinese message and the Oracle code ORA-00942 mean a missing table or view,
			// which this module reports as no data for the chosen year.
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
				result.put("result", "该年度数据不存在");
			} else {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Takes the same parameters as doCreateBill plus oriCode, which is forwarded as the fourth
	 * argument. It parses and answers in the same way.
	 */
	@RequestMapping(value = "/doCreateBillByBillNos.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doCreateBillByBillNos(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// 获取参数集合
			String setYear = request.getParameter("setYear");
			String vtCode = request.getParameter("vtCode");
			String oriCode = request.getParameter("oriCode");
			String subBillIds = request.getParameter("billnosAndFinanceCode");
			// The same ":null," rewrite as in doCreateBill; it must happen before parsing, because
			// the rewrite works on the raw text.
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
			Map returnMap = eBankBillHandle.doCreateBillByBillNos(billnosAndFinanceCode, setYear, vtCode,oriCode);
			
			if("1".equals(returnMap.get("is_success"))){
				result.put("flag", "1");
				result.put("result", "");
			}else{
				result.put("flag", "0");
				result.put("result", returnMap.get("error_msg"));
			}
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
				result.put("result", "该年度数据不存在");
			} else {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Reverses bill creation for the listed bills, using the same parameters and flag/result
	 * answer as doCreateBillByBillNos.
	 */
	@RequestMapping(value = "/doCancelCreateBill.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doCancelCreateBill(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// 获取参数集合
			String setYear = request.getParameter("setYear");
			String vtCode = request.getParameter("vtCode");
			String oriCode = request.getParameter("oriCode");
			String subBillIds = request.getParameter("billnosAndFinanceCode");
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
			Map returnMap = eBankBillHandle.cancelCreateBill(billnosAndFinanceCode, setYear, vtCode,oriCode);
			if("1".equals(returnMap.get("is_success"))){
				result.put("flag", "1");
				result.put("result", "");
			}else{
				result.put("flag", "0");
				result.put("result",  returnMap.get("error_msg"));
			}
		} catch (Exception e) {
			result.put("flag", "0");
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
				result.put("result", "该年度数据不存在");
			} else {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
				result.put("result", e.getMessage());
			}
		}
		return result;
	}
	
}
