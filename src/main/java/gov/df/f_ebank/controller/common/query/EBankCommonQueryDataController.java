/*
 * Serves two GET queries and answers with a boolean flag, where the bill controller uses a string
 * flag. doFind hands the whole request and response to the Query service, which builds a paged
 * result. doFindLog reads five named parameters and returns the workflow log list found for them.
 * Errors are logged and reported with flag false, and a missing-table error is replaced by the
 * fixed no-data-for-year text.
 */
package gov.df.f_ebank.controller.common.query;

import gov.df.f_ebank.api.common.Query;
import gov.df.f_ebank.bean.query.PageListBean;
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

/**
 * 相关查询的业务方法的调用类
 * 
 */
@Controller
@RequestMapping("/df/f_ebank/common/query")
public class EBankCommonQueryDataController {

	@Autowired
	private Query query;
	@Autowired
	private ILog log;

	/**
	 * 根据请求参数调用查询接口，获得分页数据
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doFind.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> doFind(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			
			// The Query service reads its own parameters from the request, so this handler does
			// not check or pass any of them.
			PageListBean pageListBean = query.queryByRequest(request, response);
			// The same total row count goes under three keys, so clients reading any one of these
			// names get it.
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("recordsTotal", pageListBean.getTotalrows());
			result.put("recordsFiltered", pageListBean.getTotalrows());
			
			// The same list object is stored under both data and dataDetail.
			result.put("data", pageListBean.getDataList());
			result.put("dataDetail", pageListBean.getDataList());
			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
				result.put("result", "该年度数据不存在");
			} else {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

	@RequestMapping(value = "/doFindLog.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> doFindLog(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Absent parameters come back as null and are passed on to findWorkFlowLog as they
			// are.
			String id = request.getParameter("id");
			String financeCode = request.getParameter("finance_code");
			String vtCode = request.getParameter("vt_code");
			String set_year = request.getParameter("set_year");
			String status_code = request.getParameter("status_code");
			List returnList = query.findWorkFlowLog(id,financeCode,vtCode,set_year,status_code);
			result.put("data", returnList);
			result.put("flag", true);
			result.put("result","");
		} catch (Exception e) {
			// Both error branches below also log the full stack trace before setting the message.
			result.put("flag", false);
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
				result.put("result", "该年度数据不存在");
			} else {
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));	
				result.put("result", e.getMessage());
			}
		}
		return result;
	}

}
