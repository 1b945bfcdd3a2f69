/*
 * Manages stamp menu entries with list, insert, update and delete endpoints plus a system-menu
 * lookup, all backed by the injected IEBankStampMenu service. Parameters are flattened by the
 * inherited showParams, and logger also comes from the base class, while errors go to the injected
 * ILog. Every handler returns errorCode 0 on success or -1 otherwise, with result holding a
 * message or the exception text. No mapping restricts the HTTP method, so each accepts any verb.
 */
package gov.df.f_ebank.controller.config.stampConf;

import gov.df.f_ebank.api.stampConf.IEBankStampMenu;
import gov.df.f_ebank.controller.BaseController;
import gov.df.fap.api.log.ILog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/df/f_ebank/stampMenu")
public class EbankStampMenuController extends BaseController {
	
	@Autowired
	private ILog log;
	
	@Autowired
	private IEBankStampMenu ieBankStampMenu;
	
	
	@RequestMapping(value = "/getMenuList")
	@ResponseBody
	public Map<String, Object> getMenuList() {

		Map<String, Object> map = new HashMap<String, Object>();
		try {

			List<Object> list = ieBankStampMenu.getMenus();

			map.put("dataDetail", list);
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
			log.error(getClass().getName(),e.getMessage()+ ExceptionUtils.getStackTrace(e));
		}
		return map;

	}
	
	@ResponseBody
	@RequestMapping(value = "/update")
	public Map<String, Object> update(HttpServletRequest request) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> param = showParams(request);
			// Removed before both logging and the service call, so neither sees tokenid.
			param.remove("tokenid");
			logger.info("修改数据：{}", param);
			int r = ieBankStampMenu.update(param);
			// 2 is tested before the general positive case, so it reports that the data already
			// exists. For example, r=1 reports success, while r=0 or a negative value reports that
			// the update failed.
			if (r == 2) {
				map.put("result", "数据已存在！");
				map.put("errorCode", "-1");
			} else if (r > 0) {
				map.put("result", "成功！");
				map.put("errorCode", "0");
			} else {
				map.put("result", "修改失败！");
				map.put("errorCode", "-1");
			}
		} catch (Exception e) {
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
			log.error(getClass().getName(),e.getMessage()+ ExceptionUtils.getStackTrace(e));
		}
		return map;

	}
	
	@ResponseBody
	@RequestMapping(value = "/insert")
	public Map<String, Object> insert(HttpServletRequest request) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> param = showParams(request);
			param.remove("tokenid");
			logger.info("新增数据：{}", param);
			int r = ieBankStampMenu.insert(param);
			// Same mapping as update: 2 means already exists, other positive values succeed, and
			// zero or less fails.
			if (r == 2) {
				map.put("result", "数据已存在！");
				map.put("errorCode", "-1");
			} else if (r > 0) {
				map.put("result", "成功！");
				map.put("errorCode", "0");
			} else {
				map.put("result", "新增失败！");
				map.put("errorCode", "-1");
			}
		} catch (Exception e) {
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
			log.error(getClass().getName(),e.getMessage()+ ExceptionUtils.getStackTrace(e));
		}
		return map;
	}
	
	@ResponseBody
	@RequestMapping(value = "/delete")
	public Map<String, Object> delete(HttpServletRequest request) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// Passed without removing tokenid, unlike insert and update.
			Map<String, Object> param = showParams(request);

			int r = ieBankStampMenu.delete(param);
			// A return of zero or less is reported as already deleted, with errorCode -1.
			if (r > 0) {
				map.put("result", "成功！");
				map.put("errorCode", "0");
			} else {
				map.put("result", "已删除！");
				map.put("errorCode", "-1");
			}

		} catch (Exception e) {
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
			log.error(getClass().getName(),e.getMessage()+ ExceptionUtils.getStackTrace(e));
		}
		return map;
	}
	
	

	@ResponseBody
	@RequestMapping(value = "/getSysMenu")
	public Map<String, Object> getSysMenu() {

		Map<String, Object> map = new HashMap<String, Object>();
		try {

			// Response has the same shape as getMenuList, filled from getSysMenu instead.
			List<Object> list = ieBankStampMenu.getSysMenu();

			map.put("dataDetail", list);
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
			log.error(getClass().getName(),e.getMessage()+ ExceptionUtils.getStackTrace(e));
		}
		return map;

	}
}
