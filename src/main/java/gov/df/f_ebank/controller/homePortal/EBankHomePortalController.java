/*
 * Serves portal-page data for the logged-in user: voucher signing info, direct-authorisation
 * status by login year and voucher type, and the user's common menus, plus toggling whether a menu
 * is common. Each endpoint resolves the current user from the workflow user context, calls the
 * portal service, then tags the service's own map with a success marker. When the service call
 * throws, the response is instead a fresh map holding the failure marker and the exception message
 * under result, and the error is logged with its stack trace.
 */
package gov.df.f_ebank.controller.homePortal;

import gov.df.f_ebank.api.homePortal.IEBankHomePortal;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;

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
 * 描述：门户页面相关的Controller
 */
@Controller
@RequestMapping("/df/f_ebank/homePortal")
public class EBankHomePortalController {

	@Autowired
	public ILog log;
	
	@Autowired
	public IEBankHomePortal eBankHomePortal;
	
	/**
	 * 
	 * 描述：查询当前用户的凭证签章信息
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/queryVoucherSign.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String,Object> queryVoucherSign(HttpServletRequest request, HttpServletResponse response) {
		Map<String,Object> result = new HashMap<>();
		// The user is read before the try block, so a failure while obtaining it is not turned
		// into a flag=false response.
		CurrentUser user = WfUserContext.getCurrentUser();
		try {
			result = this.eBankHomePortal.queryVoucherSign(user);
			// The flag is written into the map returned by the service, so that map must accept
			// new entries, and any flag key the service set is overwritten.
			result.put("flag", true);
		} catch (Exception e) {
			result.put("flag", false);
			result.put("result", e.getMessage());
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}
	
	/**
	 * 
	 * 描述：按登录年度和凭证类型查询直接授权状态
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/queryDirectAccreditStatus.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> queryDirectAccreditStatus(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		CurrentUser user = WfUserContext.getCurrentUser();
		// The year comes from the login session, not the request, so only vt_code is taken from
		// the client here.
		String setYear = SessionUtil.getLoginYear();
		String vtCode = request.getParameter("vt_code");
		try {
			result = this.eBankHomePortal.queryDirectAccreditStatus(user, setYear, vtCode);
			result.put("flag", true);
		} catch (Exception e) {
			result.put("flag", false);
			result.put("result", e.getMessage());
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}
	
	/**
	 * 描述: 获取当前用户的所有常用菜单
	 * 
	 * @return Map
	 */
	@RequestMapping(value = "/getAllCommonMenu.do", method = RequestMethod.GET)
	@ResponseBody
	public Map getAllCommonMenu(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		CurrentUser user = WfUserContext.getCurrentUser();
		try {
			result = this.eBankHomePortal.getAllCommonMenu(user);
			result.put("flag", true);
		} catch (Exception e) {
			result.put("flag", false);
			result.put("result", e.getMessage());
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}
	
	/**
	 * 描述：指定一条记录的是否为个人常用菜单
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/updateCommonMenu.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> updateCommonMenu(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		CurrentUser user = WfUserContext.getCurrentUser();
		// Parameters missing from the request arrive as null and are passed to the service
		// unchanged.
		String menuId = request.getParameter("menu_id"), menuCode = request.getParameter("menu_code");
		String menuName = request.getParameter("menu_name"), menuUrl = request.getParameter("menu_url");
		String flag = request.getParameter("flag");
		try {
			map = this.eBankHomePortal.updateCommonMenu(user, menuId, menuCode, menuName, menuUrl, flag);
			// This endpoint reports its outcome under signal rather than flag, so its callers must
			// read a different key than the other portal endpoints use.
			map.put("signal", true);
		} catch (Exception e) {
			map.put("signal", false);
			map.put("result", e.getMessage());
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return map;
	}
}
