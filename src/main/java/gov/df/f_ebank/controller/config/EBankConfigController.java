/*
 * Answers GET lookups for e-bank configuration: all finance organisations, the organisations for
 * the current user, and the available years. Each handler asks the injected configuration service
 * and wraps the list in a map. In that map errorCode "0" and result "成功！" mean success, and
 * errorCode "-1" means failure with the exception message in result. Only the per-user lookup
 * depends on the session, through the tokenid parameter and the thread's current user.
 */
package gov.df.f_ebank.controller.config;

import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.util.constants.EBankConfConstants;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.sessionvalid.SessionManage;
import gov.df.fap.bean.user.UserDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.xml.XMLData;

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

/**
 * 相关电子票据配置进行操作的类
 * 
 *
 */
@Controller
@RequestMapping("/df/f_ebank/config/")
public class EBankConfigController {
	@Autowired
	private IEBankConf ebankConf;
	@Autowired
	private ILog log;
	
	/**
	 * 
	* <p>获取所有的财政局单位数据</p>
	* @param request
	* @param response
	* @return
	* Map<String,Object>
	 */
	@RequestMapping(value = "/getAllFinanceOrgData.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getAllFinanceOrgData(HttpServletRequest request, HttpServletResponse response) {
		Map<String,Object> map = new HashMap<String,Object>();
		try {
			List dataList = ebankConf.getFinanceOrgData();
			XMLData xmlData = new XMLData();
			xmlData.put("chr_code", EBankConfConstants.ALL_FINANCE_ORG_CODE);
			xmlData.put("chr_name", "全部");
			// A synthetic entry with code ALL_FINANCE_ORG_CODE and the name "全部" ("all") is
			// inserted at index 0, so it appears first. This changes the service's list in place,
			// so the list must be modifiable. If it is not, the resulting exception is reported as
			// errorCode "-1".
			dataList.add(0, xmlData);
			map.put("dataDetail", dataList);
			map.put("result", "成功！");
			map.put("errorCode", "0");
		}  catch (Exception e) {
			log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	}
	/**
	 * 
	* <p>根据当前登录人获取财政局单位的数据</p>
	* @param request
	* @param response
	* @return
	* Map<String,Object>
	 */
	@RequestMapping(value = "/getFinanceOrgData.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getFinanceOrgData(HttpServletRequest request, HttpServletResponse response) {
		Map<String,Object> map = new HashMap<String,Object>();
		// These lookups run outside the try block. An exception here, for example a null userDto
		// when no session matches tokenid, leaves the handler instead of producing errorCode "-1".
		CurrentUser user = WfUserContext.getCurrentUser();
		UserDTO userDto = (UserDTO) SessionManage.getUser(request.getParameter("tokenid"));
		// The context user's id is overwritten in place with the id of the session user found by
		// tokenid. The organisation query below then uses that id.
		user.setUserId(userDto.getUser_id());
		List dataList = ebankConf.getFinanceOrgData(user);
		try {
			map.put("dataDetail", dataList);
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	}
	/**
	 * 
	* <p>获取所有的年度数据</p>
	* @param request
	* @param response
	* @return
	* Map<String,Object>
	 */
	@RequestMapping(value = "/getYearData.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getYearData(HttpServletRequest request, HttpServletResponse response) {
		Map<String,Object> map = new HashMap<String,Object>();
		List list;
		try {
			// The year list is returned under the key setYear, not dataDetail as in the
			// organisation handlers.
			list = ebankConf.getSetYear();
			map.put("setYear", list);
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	 
	}
	

}
