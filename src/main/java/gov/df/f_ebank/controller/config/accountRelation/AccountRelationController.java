/*
 * Exposes three POST endpoints under /df/f_ebank/accountRelation that pass request parameters to
 * the injected IAccountRelation service and wrap the outcome in a JSON map. Each handler flattens
 * the request through showParams and then calls the service. Success is reported as errorCode "0",
 * and failure as errorCode "-1" with the exception message in result. The two read endpoints also
 * copy the service's lsData entry into dataDetail, while the update endpoint returns only the
 * status keys.
 */
package gov.df.f_ebank.controller.config.accountRelation;

import gov.df.f_ebank.api.accountRelation.IAccountRelation;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.xml.XMLData;

import java.util.Enumeration;
import java.util.HashMap;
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
@RequestMapping(value = "/df/f_ebank/accountRelation")
public class AccountRelationController {
    @Autowired
    private IAccountRelation setService;
	@Autowired
	private ILog log;

	/**
	 * Turns the request into the service's parameter map, keeping a parameter only when it has
	 * exactly one value and that value is non-empty.
	 */
	private Map<String,Object>showParams(HttpServletRequest request){
		Map<String,Object> params = new HashMap<String,Object>();
	    Enumeration<?> paramNames = request.getParameterNames();
	    while (paramNames.hasMoreElements()){
	      String paramName = (String)paramNames.nextElement();
	      String[] paramValues = request.getParameterValues(paramName);
	      // Example: ?c=3 yields c -> "3", while ?a=1&a=2 (two values) and ?b= (empty value) add
	      // no key; the values array is non-null because the name came from getParameterNames.
	      if (paramValues.length==1){
	        String paramValue = paramValues[0];
	        if (paramValue.length()!=0){
	        	params.put(paramName, paramValue);
	        }
	      }
	    }
	    return params;
    }

	/**
	 * 获取对账流水历史及已导入银行调整数据
	 * @param request
	 * @param response
	 * @return
	 */
	@SuppressWarnings("unchecked")
    @RequestMapping(value = "/getAccountData.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getAccountData(HttpServletRequest request, HttpServletResponse response) {
		Map<String,Object> map = new HashMap<String, Object>();
		try {
	        Map<String, Object> mapParams = showParams(request);
	        // Only the lsData entry of the returned XMLData reaches the client; a null return
	        // throws inside the try and is reported as errorCode -1.
	        XMLData xmlData = setService.getAccountData(mapParams);
            map.put("dataDetail", xmlData.get("lsData"));
            map.put("result", "成功！");
            map.put("errorCode", "0");
		}catch (Exception e) {
            // The message and full stack trace are logged under this class name, but the client
            // sees only getMessage(), which can be null.
            log.error(getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
            map.put("errorCode", "-1");
            map.put("result", e.getMessage());
        }
		return map;
	}
	
	/**
	 * 获取待平账流水数据
	 * @param request
	 * @param response
	 * @return
	 */
	@SuppressWarnings("unchecked")
    @RequestMapping(value = "/getAccountRelationData.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getAccountRelationData(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
        try {
            Map<String, Object> mapParams = showParams(request);
            // Same response shape and error handling as getAccountData; only the service query
            // differs.
            XMLData xmlData = setService.getAccountRelationData(mapParams);
            map.put("dataDetail", xmlData.get("lsData"));
            map.put("result", "成功！");
            map.put("errorCode", "0");
        } catch (Exception e) {
            log.error(getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
            map.put("errorCode", "-1");
            map.put("result", e.getMessage());
        }
        return map;
	}
	
	/**
	 * 更新相关流水的sql语句
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/updateRecSql.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> updateRecSql(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
	        //封装参数
	        Map<String, Object> mapParams = showParams(request);
	        // Success depends only on the call not throwing; nothing from the service is returned
	        // to the client.
	        setService.updateRecSql(mapParams);
            map.put("result", "成功！");
            map.put("errorCode", "0");
        } catch (Exception e) {
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
            map.put("errorCode", "-1");
            map.put("result", e.getMessage());
        }
        return map;
    }
}
