/*
 * Exposes report-to-menu link operations under /df/f_ebank/reportMenuRelation. Four of the
 * handlers pass the raw request and response straight to the menu relation service and return its
 * map unchanged. findAllReport differs: it first reduces the request parameters to a plain map
 * with showParams, queries all reports with that map, and appends one extra entry to the returned
 * eleList before replying.
 */
package gov.df.f_ebank.controller.report.reportMenuRelation;

import gov.df.f_ebank.api.report.reportMenuRelation.IEBankReportMenuRelation;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/df/f_ebank/reportMenuRelation")
public class EBankReportMenuRelationController {

	/**
	 * The single service behind every endpoint in this controller.
	 */
	@Autowired
	private IEBankReportMenuRelation iEBankReportMenuRelation;

	/**
	 * 获取报表的菜单
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = { "/getReMenu.do" }, method = { RequestMethod.GET })
	@ResponseBody
	public Map<String, Object> getReMenu(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = iEBankReportMenuRelation.getReMenu(request, response);
		return map;
	}

	/**
	 * 关联菜单
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = { "/updateReportMenu.do" }, method = { RequestMethod.POST })
	@ResponseBody
	public Map<String, Object> updateReportMenu(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = iEBankReportMenuRelation.updateReportMenu(request, response);
		return map;
	}

	/**
	 * 取消菜单和报表的关联
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = { "/delReportMenu.do" }, method = { RequestMethod.POST })
	@ResponseBody
	public Map<String, Object> delReportMenu(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = iEBankReportMenuRelation.delReportMenu(request, response);
		return map;
	}

	/**
	 * 根据选择的菜单,获取相关的报表
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = { "/getMenuReportView.do" }, method = { RequestMethod.GET })
	@ResponseBody
	public Map<String, Object> getMenuReportView(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = iEBankReportMenuRelation.getMenuReportView(request, response);
		return map;
	}
	
	/**
	 * Copies each request parameter that has exactly one non-empty value, so ?a=1&b=&c=x&c=y gives
	 * {a=1}.
	 */
	private Map<String, Object> showParams(HttpServletRequest request) {
		Map<String, Object> map = new HashMap<String, Object>();
		@SuppressWarnings("rawtypes")
		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String paramName = (String) paramNames.nextElement();

			String[] paramValues = request.getParameterValues(paramName);
			// A parameter sent more than once is skipped entirely rather than keeping its first
			// value.
			if (paramValues.length == 1) {
				String paramValue = paramValues[0];
				// An empty value is treated as if the parameter had not been sent.
				if (paramValue.length() != 0) {
					map.put(paramName, paramValue);
				}
			}
		}

		return map;
	}
	
	/**
	 * 查询报表+凭证信息
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = { "/findAllReport.do" }, method = { RequestMethod.GET })
	@ResponseBody
	public Map<String, Object> findAllReport(HttpServletRequest request,
			HttpServletResponse response) {
		// 接受查询参数
		Map<String, Object> mapParams = showParams(request);
		// 查询
		Map<String, Object> map = iEBankReportMenuRelation.findAllReport(mapParams);
		// 添加 凭证字段
		Map<String, String> voucherInfo = new HashMap<String, String>();
		// The id is the text "null", not a Java null, and parent_id is an empty string.
		voucherInfo.put("report_id", "null");
		voucherInfo.put("show_name", " 报表");
		voucherInfo.put("parent_id", "");
		@SuppressWarnings("unchecked")
		List<Map<String, String>> list = (List<Map<String, String>>) map
				.get("eleList");
		list.add(voucherInfo);
		// The list was already changed in place, so this put stores the same object again.
		map.put("eleList", list);
		return map;
	}

}
