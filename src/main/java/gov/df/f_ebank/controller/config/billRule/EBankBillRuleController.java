/*
 * Handles the bill merge rule screen under /df/f_ebank/billRule by delegating to the injected
 * IEBankBillRule service. It follows the same pattern as the balance configuration controller.
 * Listing adds a fixed heading entry to the service's records, deletion reports "success" or
 * "fail", and save returns the service's map directly.
 */
package gov.df.f_ebank.controller.config.billRule;

import gov.df.f_ebank.api.billRule.IEBankBillRule;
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
@RequestMapping(value = "/df/f_ebank/billRule")
public class EBankBillRuleController {
	@Autowired
    private IEBankBillRule eBankBillRule;
	@Autowired
	private ILog log;

	/**
	 * Keeps only parameters with exactly one non-empty value; for example, ?x=&y=5 yields just y
	 * -> "5".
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

	@RequestMapping(value = "/loadAllBillInfo.do", method = RequestMethod.GET)
    @ResponseBody
    public Map<String,Object> loadAllBillInfo(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<String, Object>();
        String financeCode = request.getParameter("financeCode");
        // Set before the call and replaced by fail only in the catch block, which also leaves
        // eleList unset.
        map.put("result", "success");
        try {
            // The returned list must be non-null and support add for the entry below; otherwise
            // the exception lands in the catch.
            List list = eBankBillRule.loadAllBillInfo(financeCode);
            Map<String, String> bankInfo = new HashMap<String, String>();
            // The literal string "null" as chr_id and the empty parent_id are what clients receive
            // for this added entry.
            bankInfo.put("chr_id", "null");
            bankInfo.put("show_name", "合单规则");
            bankInfo.put("parent_id", "");
            list.add(bankInfo);
            map.put("eleList", list);
        } catch (Exception e) {
            map.put("result", "fail");
            log.error(getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
        }
        return map;
    }

    @RequestMapping(value = "/delbillInfo.do",method=RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> delbillInfo(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		String id = request.getParameter("chr_id");
		map.put("result", "success");
		try {
			// The chr_id value goes to the service unchanged, including null when the parameter is
			// absent.
			eBankBillRule.delBillInfo(id);
		} catch (Exception e) {
			map.put("result", "fail");
			log.error(getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

    @RequestMapping(value = "/saveOrUpdateBillRuleInfo.do",method=RequestMethod.POST)
    @ResponseBody
    public Map<String,Object> saveOrUpdateBillRuleInfo(HttpServletRequest request, HttpServletResponse response) {
        Map<String,Object> mapParams = showParams(request);
        // Exceptions from the service are not caught and propagate out of the handler, unlike the
        // list and delete endpoints.
        Map<String,Object> map = eBankBillRule.saveOrUpdateBillRuleInfo(mapParams);
        return map;
    }
}
