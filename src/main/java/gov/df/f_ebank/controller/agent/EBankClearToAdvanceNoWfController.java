/*
 * Spring MVC endpoints for advance bills without a workflow: two GET queries return paged lists,
 * and four POST actions (clear, cancel clear, pay trade, pay query) pass a JSON array of bill rows
 * and the year to the injected service. Each handler reads request parameters, builds its input,
 * calls one service method and returns a map that Spring serialises through @ResponseBody. The
 * queries report their outcome in "flag" (true or false), while the POST actions use "success"
 * ("0" for ok, "1" for failure). Every handler catches all exceptions, logs them, and turns
 * missing-table database errors into a fixed "no data for this year" message.
 */
package gov.df.f_ebank.controller.agent;

import gov.df.f_ebank.api.agent.IEBankClearToAdvanceNoWf;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.FPaginationDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 单据：借款单管理(不带工作流)
 *
 */
@Controller
@RequestMapping("/df/f_ebank/agent/clearAdvanceNoWf")
public class EBankClearToAdvanceNoWfController {
	
	/**
	 * Receives the error text and stack trace from every catch block below.
	 */
	@Autowired
	private ILog log;
	
	/**
	 * The one service behind all six endpoints; the controller keeps no other state.
	 */
	@Autowired
	private IEBankClearToAdvanceNoWf ebankClearToAdvanceNoWF;
	
	/**
	 * 借款单查询
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doQueryAgentBill.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> doQueryAgentBill(HttpServletRequest request, HttpServletResponse response) {
		// Both the success payload and the error fields go into this one map, so a failure still
		// returns a normal response with flag false.
		Map<String, Object> result = new HashMap<String, Object>();
		String set_year = "";//年度
		String finance_code = "";//预算单位单位编码
		String status = "";
		String condition = "";
		String orderCondition = "";
		String pageInfo = "";// 分页信息
		PageListBean pageListBean = null;
		try {
			// Missing parameters come back as null and are passed to the service unchanged.
			set_year = request.getParameter("set_year");
			finance_code = request.getParameter("finance_code");
			
			status = request.getParameter("status");//状态
			condition = request.getParameter("condition");//查询条件
			orderCondition = request.getParameter("order");//排序
			
			pageInfo = request.getParameter("pageInfo");
			FPaginationDTO pageSet = new FPaginationDTO();
			
			// Two paging formats are accepted: DataTables sends a start offset and a length, while
			// other callers send pageInfo as "size,zeroBasedPage".
			if (request.getParameter("isDataTables") != null
					&& "true".equals(request.getParameter("isDataTables"))) {
				// A non-numeric start or length throws NumberFormatException here, outside the
				// inner try, so it lands in the outer catch and the request fails with flag false.
				int start = request.getParameter("start") == null ? 0
						: Integer.parseInt(request.getParameter("start"), 10);
				int pageSize = request.getParameter("length") == null ? 0
						: Integer.parseInt(request.getParameter("length"), 10);
				// Converts the offset to a one-based page: start 20 and length 10 give page
				// 20/10+1 = 3, and a missing length gives size 0 and page 1, which avoids dividing
				// by zero.
				int pageno = pageSize == 0 ? 1 : start / pageSize + 1;
				try {
					pageSet.setPagecount(pageSize);// 本页条数
					pageSet.setCurrpage(pageno);// 页数
				} catch (NumberFormatException e) {
				}
			} else {
				try {
					// pageInfo "10,0" yields page size 10 and page 1, because the second value is
					// zero-based. A null pageInfo or one without a comma throws and is handled by
					// the outer catch, while a non-numeric part is swallowed and leaves pageSet as
					// constructed.
					String[] pageArray = pageInfo.split(",");
					pageSet.setPagecount(Integer.parseInt(pageArray[0]));// 本页条数
					pageSet.setCurrpage(Integer.parseInt(pageArray[1]) + 1);// 页数
				} catch (NumberFormatException e) {
				}
			}
			
			// The argument order here has finance_code before set_year, unlike the clearing query
			// below, so keep it aligned with the service signature.
			pageListBean = ebankClearToAdvanceNoWF.queryAgentBill(status,
					condition, finance_code,set_year, pageSet, orderCondition);

			// The DataTables keys (recordsTotal, recordsFiltered, data) and the extra keys
			// totalElements and dataDetail carry the same count and list, so either kind of client
			// can read the reply.
			result.put("recordsTotal", pageListBean.getTotalrows());// 总条数
			result.put("recordsFiltered", pageListBean.getTotalrows());
			result.put("data", pageListBean.getDataList());
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());// 子表数据集合
			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			// ORA-00942 is Oracle's table-or-view-not-found error; the code treats it and the
			// matching Chinese text as the requested year having no data and replaces the raw text
			// with a fixed message, while any other message is returned as is.
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result","该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result",e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * 消账查询
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doQueryClearmoneyRecount.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> doQueryClearmoneyRecount(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		String set_year = "";//年度
		String finance_code = "";//预算单位单位编码
		String bill_no = "";//单号
		String orderCondition = "";// 排序
		String pageInfo = "";// 分页信息
		PageListBean pageListBean = null;
		try {
			set_year = request.getParameter("set_year");
			finance_code = request.getParameter("finance_code");
			
			bill_no = request.getParameter("bill_no");//单号
			orderCondition = request.getParameter("order");//排序
			
			pageInfo = request.getParameter("pageInfo");
			FPaginationDTO pageSet = new FPaginationDTO();
			
			if ((request.getParameter("isDataTables") != null
					&& "true".equals(request.getParameter("isDataTables")))) {
				int start = request.getParameter("start") == null ? 0
						: Integer.parseInt(request.getParameter("start"), 10);
				int pageSize = request.getParameter("length") == null ? 0
						: Integer.parseInt(request.getParameter("length"), 10);
				// Same offset-to-page conversion as in the bill query above.
				int pageno = pageSize == 0 ? 1 : start / pageSize + 1;
				try {
					pageSet.setPagecount(pageSize);// 本页条数
					pageSet.setCurrpage(pageno);// 页数
				} catch (NumberFormatException e) {
				}
			} else {
				try {
					String[] pageArray = pageInfo.split(",");
					pageSet.setPagecount(Integer.parseInt(pageArray[0]));// 本页条数
					pageSet.setCurrpage(Integer.parseInt(pageArray[1]) + 1);// 页数
				} catch (NumberFormatException e) {
				}
			}
			
			// Here the bill number filters the clearing records, and set_year comes before
			// finance_code.
			pageListBean = ebankClearToAdvanceNoWF.doQueryClearmoneyRecount(bill_no,set_year,finance_code, pageSet, orderCondition);
			result.put("recordsTotal", pageListBean.getTotalrows());// 总条数
			result.put("recordsFiltered", pageListBean.getTotalrows());
			result.put("data", pageListBean.getDataList());
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());// 子表数据集合
			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result","该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result",e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * 消账
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doClearToAdvanceConfirm.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doAdvanceConfirm(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String set_year = request.getParameter("set_year");//年度
			String billNos = request.getParameter("billNosAndFinanceCode"); //单号
			// The parameter is a JSON array of bill rows; ":null," is rewritten to an empty string
			// first, so {"bill_no":null,"a":1} becomes {"bill_no":"","a":1}. Only nulls followed
			// by a comma are rewritten, so a null in a row's last field stays, and a missing
			// parameter throws NullPointerException and is reported with success "1".
			List billnosAndFinanceCode = JSONArray.fromObject(billNos.replaceAll(":null,", ":\"\","));
			// The service's map replaces the local one, so its keys are returned along with
			// "success"; the "0" passed here selects clearing, while the cancel endpoint passes
			// "-1" to the same method.
			result = ebankClearToAdvanceNoWF.clearToAdvanceConfirm(billnosAndFinanceCode,"0",set_year);
			// "0" means success in these POST endpoints, the reverse sense of the boolean "flag"
			// used by the queries.
			result.put("success", "0");
		} catch (Exception e) {
			result.put("success", "1");
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result","该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result",e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * 取消消账
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doClearToAdvanceCancelConfirm.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doAdvanceCancelConfirm(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String set_year = request.getParameter("set_year");//年度
			String billNos = request.getParameter("billNosAndFinanceCode"); //单号
			List billnosAndFinanceCode = JSONArray.fromObject(billNos.replaceAll(":null,", ":\"\","));
			// Same call as the confirm endpoint but with "-1", which selects cancelling the
			// clearing.
			result = ebankClearToAdvanceNoWF.clearToAdvanceConfirm(billnosAndFinanceCode,"-1",set_year);
			result.put("success", "0");
		} catch (Exception e) {
			result.put("success", "1");
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result","该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result",e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * 支付交易请求
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doClearToAdvancePayTrade.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doClearToAdvancePayTrade(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String set_year = request.getParameter("set_year");//年度
			String billNos = request.getParameter("billNosAndFinanceCode"); //单号
			List billnosAndFinanceCode = JSONArray.fromObject(billNos.replaceAll(":null,", ":\"\","));
			// Pay trade takes no mode flag; the row list and the year go straight to the service.
			result = ebankClearToAdvanceNoWF.clearToAdvancePayTrade(billnosAndFinanceCode,set_year);
			result.put("success", "0");
		} catch (Exception e) {
			result.put("success", "1");
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result","该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result",e.getMessage());
			}
		}
		return result;
	}
	 
	/**
	 * 支付查询请求
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doClearToAdvancePayQuery.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doClearToAdvancePayQuery(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String set_year = request.getParameter("set_year");//年度
			String billNos = request.getParameter("billNosAndFinanceCode"); //单号
			List billnosAndFinanceCode = JSONArray.fromObject(billNos.replaceAll(":null,", ":\"\","));
			// Same input as the pay trade endpoint, routed to the service's payment query method.
			result = ebankClearToAdvanceNoWF.clearToAdvancePayQuery(billnosAndFinanceCode,set_year);
			result.put("success", "0");
		} catch (Exception e) {
			result.put("success", "1");
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result","该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result",e.getMessage());
			}
		}
		return result;
	}
}
