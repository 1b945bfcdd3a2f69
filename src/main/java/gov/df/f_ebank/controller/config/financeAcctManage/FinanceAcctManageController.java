/*
 * Spring MVC controller serving POST endpoints that read and change bank account records and their
 * links through the injected IFinanceAcctManage service. Most endpoints use showParams to turn the
 * request's single-valued, non-empty parameters into a map and hand it to the service. Query
 * endpoints then copy the "lsData" entry of the returned XMLData into "dataDetail". Each endpoint
 * answers with a map whose "errorCode" is "0" on success or "-1" when the service call throws; on
 * failure "result" carries the exception message and the stack trace goes to the injected log. The
 * two account lookups instead read finance_code and accountType by name and put the data itself
 * under "result".
 */
package gov.df.f_ebank.controller.config.financeAcctManage;

import gov.df.f_ebank.api.financeAcctManage.IFinanceAcctManage;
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

/**
 * 银行账户之间的关联设置
 */
@Controller
@RequestMapping(value = "/df/f_ebank/financeAcctManage")
public class FinanceAcctManageController {

	
	/**
	 * Injected by Spring; each endpoint delegates all reads and writes to this service, so the
	 * controller holds no state of its own.
	 */
	@Autowired
	private IFinanceAcctManage setService;
	
	@Autowired
	private ILog log;
	
	
	/**
	 * 收集请求中只有单个非空值的参数
	 */
	private Map<String, Object> showParams(HttpServletRequest request) {
	     // Parameters sent with more than one value are dropped rather than merged, and so are
	     // empty ones: for a=1&a=2&b=&c=x the map holds only c -> "x". Values stay Strings even
	     // though the map is typed for Object, and a service cannot tell an empty field from a
	     // missing one.
	     Map map = new HashMap();
	     Enumeration paramNames = request.getParameterNames();
	     while (paramNames.hasMoreElements()) {
	      String paramName = (String) paramNames.nextElement();
	      String[] paramValues = request.getParameterValues(paramName);
	      if (paramValues.length == 1) {
	       String paramValue = paramValues[0];
	       if (paramValue.length() != 0) {
	        map.put(paramName, paramValue);
	       }
	      }
	     }
	     return map;
	}
	

	/**
	 * 查询银行账户信息
	 * @return
	 */
	@RequestMapping(value = "/getGridData.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getGridData(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> mapParams = showParams(request);
			XMLData xmlData = setService.getGridData(mapParams);
			// If the service returns null, the call to get throws a NullPointerException, which
			// the catch below reports as errorCode "-1".
			map.put("dataDetail", xmlData.get("lsData"));
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			// An exception from the service or from reading its result does not escape the
			// handler, so the client still receives a JSON map. Only the log keeps the stack
			// trace, while "result" shows the bare message, which may be null.
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	}
	
	/**
	 * 查询账户类型信息
	 * @return
	 */
	@RequestMapping(value = "/getAccountType.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getAccountType(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> mapParams = showParams(request);
			XMLData xmlData = setService.getAccountType(mapParams);
			map.put("dataDetail", xmlData.get("lsData"));
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	}
	

	/**
	 * 银行账户树
	 * @return
	 */
	@RequestMapping(value = "/getBankTree.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getBankTree(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> mapParams = showParams(request);
			XMLData xmlData = setService.getBankTree(mapParams);
			map.put("dataDetail", xmlData.get("lsData"));
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	}
	
	
	/**
	 * 保存银行账户信息
	 * @return
	 */
	@RequestMapping(value = "/updateRecSql.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> updateRecSql(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> mapParams = showParams(request);
			// The write returns nothing to check, so success is reported whenever updateRecSql
			// completes without throwing.
			setService.updateRecSql(mapParams);
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			// ORA-12899 or a message containing "值太大" means a value exceeded its column width, so
			// a fixed hint replaces the raw database text.
			if (e.getMessage() != null && (e.getMessage().indexOf("ORA-12899") != -1||e.getMessage().indexOf("值太大")!=-1)) {
				map.put("result", "存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			}else{
				map.put("result", e.getMessage());
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			}
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			// errorCode is set after the branch, so both the overflow case and any other failure
			// report "-1".
			map.put("errorCode", "-1");
		}
		return map;
	}
	
	/**
	 * 删除银行账户
	 * @return
	 */	
	@RequestMapping(value = "/delRecSql.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> delRecSql(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> mapParams = showParams(request);
			// As with updateRecSql, the delete is judged only by whether the service throws; which
			// rows it affects depends on the parameters showParams kept.
			setService.delRecSql(mapParams);
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	}
	
	/**
	 * 根据财政机构代码获取账户信息
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/getAccount.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getAccount(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// Read directly rather than through showParams, so a missing parameter arrives as null
			// and an empty one as an empty string instead of being dropped.
			String financeCode = request.getParameter("finance_code");
			String accountType = request.getParameter("accountType");
			XMLData xmlData = setService.getAccount(financeCode,accountType);
			// Unlike the grid queries, the data goes under "result" and no success text is set, so
			// a caller must check errorCode before treating "result" as data rather than as an
			// error message.
			map.put("result", xmlData.get("lsData"));
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	}
	
	/**
	 * 根据财政机构代码获取指定账户类型的账户信息 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/getAccountForSingleType.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getAccountForSingleType(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			String financeCode = request.getParameter("finance_code");
			String accountType = request.getParameter("accountType");
			// Same parameter handling and response shape as getAccount; only the service method
			// differs.
			XMLData xmlData = setService.getAccountForSingleType(financeCode,accountType);
			map.put("result", xmlData.get("lsData"));
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	}

}
