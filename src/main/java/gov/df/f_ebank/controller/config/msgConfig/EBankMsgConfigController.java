/*
 * Exposes message-type configuration as JSON endpoints, each reading string request parameters
 * (usually financeCode) and delegating to the injected IEBankMsgConfig service. Four handlers
 * start their response map with result set to success, and switch it to fail with the exception
 * message as reason when the service throws, after logging the stack trace to ILog. Callers must
 * therefore check result rather than the HTTP status. saveOrUpdateFieldInfo instead forwards the
 * raw parameters and returns the service map directly. No state is kept beyond the two injected
 * beans.
 */
package gov.df.f_ebank.controller.config.msgConfig;

import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.fap.api.log.ILog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/df/msgConfig")
public class EBankMsgConfigController {

	@Autowired
	private IEBankMsgConfig msgConfig;
	
	@Autowired
	private ILog log;
	
	
	/**
	 * Handles GET only. A missing financeCode reaches the service as null, and on failure the
	 * response carries result and reason but no typeList key.
	 */
	@RequestMapping(value="/initMsgTypeTree.do",method= RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> initMsgTypeTree(HttpServletRequest request, HttpServletResponse response){
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		String financeCode = request.getParameter("financeCode");
		
		// Written before the call so the success path needs no further write; the catch block
		// overwrites it.
		map.put("result", "success");
		
		try {
			List typeList = msgConfig.loadAllMsgType(financeCode);
			map.put("typeList", typeList);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return map;
	}
	
	/**
	 * 验证编码是否存在
	 * 
	 * **/
	@RequestMapping(value="/isCodeExist.do",method= RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> isCodeExist(HttpServletRequest request, HttpServletResponse response){
		// The service takes the code first and the finance code second, the reverse of the order
		// in which the parameters are read below.
		Map<String, Object> map = new HashMap<String, Object>();
		
		String financeCode = request.getParameter("financeCode");
		String codeText = request.getParameter("codeText");
		
		map.put("result", "success");
		
		try {
			Boolean isExist = msgConfig.isCodeExist(codeText, financeCode);
			map.put("isExist", isExist);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		
		return map;
	}
	
	@RequestMapping(value="/getFieldListByChrcode.do",method= RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getFieldListByChrcode(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> map = new HashMap<String, Object>();
		
		String chr_code = request.getParameter("chr_code");
		String financeCode = request.getParameter("financeCode");
		
		map.put("result", "success");
		
		try {
			// Both lists are fetched before either is stored. If the voucher query throws after
			// the bill query succeeded, the response contains neither list.
			List billColumnList = msgConfig.getBillColumnConfig(chr_code, financeCode);
			List voucherColumnList = msgConfig.getVoucherColumnConfig(chr_code, financeCode);
			map.put("billColumnList", billColumnList);
			map.put("voucherColumnList", voucherColumnList);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		
		return map;
	}
	
	/**
	 * This handler has no try/catch, so a service exception propagates to Spring's exception
	 * handling instead of producing a fail map.
	 */
	@RequestMapping(value="/saveOrUpdateFieldInfo.do",method= RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> saveOrUpdateFieldInfo(HttpServletRequest request, HttpServletResponse response){
		// Values are copied as the raw strings the client sent, without parsing. getParameter
		// gives null for an absent parameter, so the service can receive null under any of these
		// four keys.
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("commonSetting", request.getParameter("commonSetting"));
		mapParams.put("billArray", request.getParameter("billArray"));
		mapParams.put("voucherArray", request.getParameter("voucherArray"));
		mapParams.put("financeCode", request.getParameter("financeCode"));
		
		// The response shape is whatever the service returns.
		Map<String, Object> map = msgConfig.saveOrUpdateFieldInfo(mapParams);
		return map;
	}
	
	@RequestMapping(value="/deleteInterfaceConfig.do",method= RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> deleteInterfaceConfig(HttpServletRequest request, HttpServletResponse response){
	
		Map<String, Object> map = new HashMap<String, Object>();
		
		String chr_code = request.getParameter("chr_code");
		String financeCode = request.getParameter("financeCode");
		
		// This default is always replaced by the branch below once the service returns.
		map.put("result", "success");
		
		try {
			Boolean isExist = msgConfig.deleteInterfaceConfig(chr_code, financeCode);
			// The Boolean is unboxed here, so a null return throws NullPointerException and ends
			// as fail in the catch block. False gives fail without a reason key.
			if(isExist){
				map.put("result", "success");
			}else{
				map.put("result", "fail");
			}
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		
		return map;
	}

}
