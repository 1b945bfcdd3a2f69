/*
 * Exposes three JSON endpoints for electronic stamp configuration under one URL prefix, each
 * reading request parameters and passing them to the injected stamp service. Listing passes the
 * finance code straight through. The save/update/delete endpoint forwards six parameters and
 * returns the service's map. Sync triggers a service call and reports a success or failure result,
 * adding a reason on failure.
 */
package gov.df.f_ebank.controller.config.stampManage;

import gov.df.f_ebank.api.config.stampManage.IEBankStampManage;
import gov.df.fap.api.log.ILog;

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
 * 描述：电子印章管理controller
 */
@Controller
@RequestMapping("/df/f_ebank/stampManage/")
public class EBankStampManageController {

	@Autowired
	private IEBankStampManage eBankStampManage;
	@Autowired
	private ILog log;
	
	/**
	 * 查询电子印章配置信息
	 * 
	 * @param request
	 * @param response
	 * @return map
	 */
	@RequestMapping(value = "/findAllStamps.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getAllStamps(HttpServletRequest request, HttpServletResponse response) {
		String financeCode = request.getParameter("financeCode");
		// There is no try/catch here, so a service exception propagates to the framework rather
		// than becoming a result entry.
		Map<String, Object> map = this.eBankStampManage.findAllStamps(financeCode);
		return map;
	}
	
	/**
	 * 按 editType 保存、修改或删除印章信息
	 * 
	 * @param request
	 * @param response
	 * @return map
	 */
	@RequestMapping(value = "/saveOrUpdateOrDelStampInfo.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> saveOrUpdateOrDelStampInfo(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		// This default survives only when the service throws. On success the map is replaced by
		// whatever the service returns, so the success marker then comes from the service, not
		// from here.
		map.put("result", "success");
		try {
			String editType = request.getParameter("editType");
			String stampCode = request.getParameter("stampCode");
			String stampId = request.getParameter("stampId");
			String stampName = request.getParameter("stampName");
			String stampType = request.getParameter("stampType");
			String financeCode = request.getParameter("financeCode");
			map = this.eBankStampManage.saveOrUpdateOrDelStampInfo(editType,stampCode,stampId,stampName,stampType, financeCode);
		} catch (Exception e) {
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			// The fallback map then holds result=fail, overwriting the default success, and
			// carries no reason text.
			map.put("result", "fail");
		}
		return map;
	}

	/**
	 * 
	 * 描述：同步印章配置信息
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/synStampInfo.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> synStampInfo(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "success");
		String financeCode = request.getParameter("financeCode");
		try {
			// The service's return value is ignored, so the response is built only from this local
			// map; the constant first argument is passed unchanged.
			this.eBankStampManage.synStampInfo("1", financeCode);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", "同步印章失败：" + e.getMessage());
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

}
