/*
 * Serves the balance configuration screen under /df/f_ebank/balanceConf by delegating to the
 * injected IEBankBalanceConf service. The list endpoint returns the service's records plus one
 * fixed heading entry under eleList. The delete and list endpoints report "success" or "fail" in
 * result. The save endpoint returns the service's own map unchanged.
 */
package gov.df.f_ebank.controller.config.balanceConf;

import gov.df.f_ebank.api.balanceConf.IEBankBalanceConf;
import gov.df.fap.api.log.ILog;

import java.util.Enumeration;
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
@RequestMapping(value = "/df/f_ebank/balanceConf")
public class EBankBalanceConfController {
	@Autowired
    private IEBankBalanceConf eBankBalanceConf;
	@Autowired
	private ILog log;
	
	/**
	 * Same single-value, non-empty filter as the other controllers; only
	 * saveOrUpdateBalanceConfInfo uses it.
	 */
	private Map<String,Object>showParams(HttpServletRequest request){
		Map<String,Object> params = new HashMap<String,Object>();
	    Enumeration<?> paramNames = request.getParameterNames();
	    while (paramNames.hasMoreElements()){
	      String paramName = (String)paramNames.nextElement();
	      String[] paramValues = request.getParameterValues(paramName);
	      if (paramValues.length==1){
	        String paramValue = paramValues[0];
	        if (paramValue.length()!=0){
	        	params.put(paramName, paramValue);
	        }
	      }
	    }
	    return params;
    }
	
	@RequestMapping(value = "/loadAllBalanceConfInfo.do", method = RequestMethod.GET)
    @ResponseBody
    public Map<String,Object> loadAllBalanceConfInfo(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<String, Object>();
        String financeCode=request.getParameter("financeCode");
        // result starts as success and is overwritten only in the catch block, so on failure
        // eleList is absent from the response.
        map.put("result", "success");
        try {
            // financeCode is passed as-is and is null when the parameter is missing.
            List list = eBankBalanceConf.loadAllBalanceConfInfo(financeCode);
            Map<String, String> bankInfo = new HashMap<String, String>();
            // The added entry uses the literal string "null" as its chr_id and an empty parent_id,
            // so client code that reads these fields must expect those exact values.
            bankInfo.put("chr_id", "null");
            bankInfo.put("show_name", "额度配置");
            bankInfo.put("parent_id", "");
            // The service's list is changed in place, so it must support add; a null or
            // unmodifiable list throws into the catch and yields fail.
            list.add(bankInfo);
            map.put("eleList", list);
        } catch (Exception e) {
            map.put("result", "fail");
            log.error(getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
        }
        return map;
    }
	
	@RequestMapping(value = "/delBalanceConfInfo.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> delBalanceConfInfo(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		String id = request.getParameter("chr_id");
		map.put("result", "success");
		try {
			// A null chr_id reaches the service unchanged when the parameter is missing.
			eBankBalanceConf.delBalanceConfInfo(id);
		} catch (Exception e) {
			map.put("result", "fail");
			log.error(getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		return map;
	}
	
	/**
	 * 保存额度配置信息
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/saveOrUpdateBalanceConfInfo.do", method = RequestMethod.POST)
    @ResponseBody
    public  Map<String,Object> saveOrUpdateBalanceConfInfo(HttpServletRequest request, HttpServletResponse response) {
        //封装参数
        Map<String,Object> mapParams = showParams(request);
		// No try/catch here, so any exception from the service propagates out of the handler
		// instead of producing a result map.
		Map<String,Object> map = eBankBalanceConf.saveOrUpdateBalanceConfInfo(mapParams);
        return map;
    }
	
}
