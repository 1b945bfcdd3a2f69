/*
 * Spring MVC controller that serves the clearing screens. It loads four paged lists: bills, bill
 * details, notes and note details. It also confirms or rolls back selected bills. Each load
 * endpoint turns DataTables paging or a compact pageInfo pair into an FPaginationDTO, calls the
 * injected IEBankPayClear service and returns the same total and rows under two sets of keys. Each
 * action endpoint takes the current workflow user and a JSON list of bill entries and hands them
 * to the service. Every endpoint catches all exceptions into the returned map and logs them, so
 * the client always gets a map rather than an error status.
 */
package gov.df.f_ebank.controller.clear;

import gov.df.f_ebank.api.payClear.IEBankPayClear;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.where.WhereObject;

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
 * 文件说明:普通清算
 *	
 */
@Controller
@RequestMapping("/df/f_ebank/pay/payClear")
public class EBankPayClearController{
	/**
	 * Logger for every caught exception; each entry is keyed by this class name, with the message
	 * followed by the full stack trace.
	 */
	@Autowired
	private ILog log;
	
	/**
	 * Service that runs all queries and bill actions; the controller only parses the request and
	 * reshapes the result.
	 */
	@Autowired
	private IEBankPayClear ebankPayClear;
	
	/**
	 * ｜函数功能：加载普通清算-支出进度单列表
	 * ｜返回：map
	 */
	@RequestMapping(value="/loadPayClearBillData.do",method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> loadPayClearBillData(HttpServletRequest request,HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			WhereObject condition = new WhereObject();
			// The raw condition parameter is appended after a leading " and " so it extends the
			// query's WHERE clause; when the parameter is absent the special SQL is an empty
			// string.
			condition.setSpecialSql(request.getParameter("condition")==null?"":" and "+request.getParameter("condition"));
			String pageInfo=request.getParameter("pageInfo");
	    	FPaginationDTO pageSet = new FPaginationDTO();
	    	// Two paging modes: DataTables clients send start and length, which are converted to a
	    	// 1-based page number; other clients send pageInfo as "size,zeroBasedPage".
	    	if(request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))){//web端
	    		// The DataTables order value goes straight into the condition's ORDER BY.
	    		condition.addOrderBy(request.getParameter("order"));
                int start = (request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"),10));
                int pageSize = (request.getParameter("length") == null ? 0 : Integer.parseInt(request.getParameter("length"),10));
                // A length of 0 or a missing length gives page 1 and avoids division by zero; for
                // example start=40 and length=20 gives 40/20+1 = page 3.
                int pageno = pageSize == 0 ? 1 : start / pageSize + 1;
                try {
					pageSet.setPagecount(pageSize);
	                pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}
            }else{
            	try {
					// A missing pageInfo makes split throw a NullPointerException, which the outer
					// catch reports; a non-numeric part is swallowed here and leaves the page set
					// unchanged.
					String[] pageArray = pageInfo.split(",");
	    			pageSet.setPagecount(Integer.parseInt(pageArray[0]));
	    			// The client's page index is zero-based, so "20,0" becomes page size 20 and
	    			// current page 1.
	    			pageSet.setCurrpage(Integer.parseInt(pageArray[1])+1);
				} catch (NumberFormatException e) {
				}
            }
			String financeCode=request.getParameter("finance_code");
			String setYear=request.getParameter("set_year");
			String currentState =request.getParameter("status");
			// The status parameter selects which bill state the service lists, alongside the
			// finance code and year filters.
			PageListBean pageListBean = ebankPayClear.loadPayClearBillData(currentState,financeCode,setYear,condition,pageSet);
			// The recordsTotal, recordsFiltered and data keys feed the DataTables protocol;
			// filtered equals total because the service reports only one count.
			result.put("recordsTotal", pageListBean.getTotalrows());
            result.put("recordsFiltered",pageListBean.getTotalrows());
            result.put("data",pageListBean.getDataList());
            
			// The totalElements and dataDetail keys repeat the same values for non-DataTables
			// clients; flag true with an empty result marks success.
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());
			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			// A null exception message is replaced by an empty string so the indexOf checks below
			// cannot throw.
			String message = e.getMessage() == null ? "" : e.getMessage();
			//数据表未创建，返回本年度数据不存在
			if(message.indexOf("表或视图不存在")!=-1||message.indexOf("ORA-00942")!=-1){
				// Both branches log the same way; only the text sent to the client differs.
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			}else{
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());	
			}	
		}
		return result;
	}
	
	
	/**
	 * ｜函数功能：加载普通清算-支出的进度单明细表
	 * ｜返回：map
	 */
	@RequestMapping(value="/loadPayClearDetailData.do",method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> loadPayClearDetailData(HttpServletRequest request,HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String pageInfo=request.getParameter("pageInfo");
	    	FPaginationDTO pageSet = new FPaginationDTO();
			// Detail queries take no free-form condition, so ordering is passed to the service as
			// a plain string; it stays empty outside DataTables mode.
			String orderCondition="";
	    	if(request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))){//web端
	    		// The client's order value is passed as is and only takes effect in DataTables
	    		// mode.
	    		orderCondition=request.getParameter("order");
                int start = (request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"),10));
                int pageSize = (request.getParameter("length") == null ? 0 : Integer.parseInt(request.getParameter("length"),10));
                int pageno = pageSize == 0 ? 1 : start / pageSize + 1;
                try {
					pageSet.setPagecount(pageSize);
	                pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}
            }else{
            	try {
					String[] pageArray = pageInfo.split(",");
	    			pageSet.setPagecount(Integer.parseInt(pageArray[0]));
	    			pageSet.setCurrpage(Integer.parseInt(pageArray[1])+1);
				} catch (NumberFormatException e) {
				}
            }
			String financeCode=request.getParameter("finance_code");
			String setYear=request.getParameter("set_year");
			String billNo=request.getParameter("bill_no");
			// Details are scoped by the parent bill number, plus finance code and year.
			PageListBean pageListBean = ebankPayClear.loadPayClearDetailData(billNo,financeCode,setYear,pageSet,orderCondition);
			result.put("recordsTotal", pageListBean.getTotalrows());
            result.put("recordsFiltered",pageListBean.getTotalrows());
            result.put("data",pageListBean.getDataList());
            
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());
			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			String message = e.getMessage() == null ? "" : e.getMessage();
			//数据表未创建，返回本年度数据不存在
			if(message.indexOf("表或视图不存在")!=-1||message.indexOf("ORA-00942")!=-1){
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			}else{
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());	
			}	
		}
		return result;
	}
	
	
	/**
	 * ｜函数功能：加载普通清算-支出的凭证主表
	 * ｜返回：map
	 */
	@RequestMapping(value="/loadPayClearNoteData.do",method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> loadPayClearNoteData(HttpServletRequest request,HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			WhereObject condition = new WhereObject();
			// Same condition handling as the bill list: a leading " and " is added, or an empty
			// string is used when the parameter is absent.
			condition.setSpecialSql(request.getParameter("condition")==null?"":" and "+request.getParameter("condition"));
			String pageInfo=request.getParameter("pageInfo");
	    	FPaginationDTO pageSet = new FPaginationDTO();
	    	if(request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))){//web端
	    		condition.addOrderBy(request.getParameter("order"));
                int start = (request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"),10));
                int pageSize = (request.getParameter("length") == null ? 0 : Integer.parseInt(request.getParameter("length"),10));
                int pageno = pageSize == 0 ? 1 : start / pageSize + 1;
                try {
					pageSet.setPagecount(pageSize);
	                pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}
            }else{
            	try {
					String[] pageArray = pageInfo.split(",");
	    			pageSet.setPagecount(Integer.parseInt(pageArray[0]));
	    			pageSet.setCurrpage(Integer.parseInt(pageArray[1])+1);
				} catch (NumberFormatException e) {
				}
            }
			String financeCode=request.getParameter("finance_code");
			String setYear=request.getParameter("set_year");
			String currentState =request.getParameter("status");
			// The note list uses the same status, finance code, year, condition and paging inputs
			// as the bill list, but a different service query.
			PageListBean pageListBean = ebankPayClear.loadPayClearNoteData(currentState,financeCode,setYear,condition,pageSet);
			result.put("recordsTotal", pageListBean.getTotalrows());
            result.put("recordsFiltered",pageListBean.getTotalrows());
            result.put("data",pageListBean.getDataList());
            
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());
			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			String message = e.getMessage() == null ? "" : e.getMessage();
			//数据表未创建，返回本年度数据不存在
			if(message.indexOf("表或视图不存在")!=-1||message.indexOf("ORA-00942")!=-1){
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			}else{
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());	
			}	
		}
		return result;
	}
	
	
	/**
	 * ｜函数功能：加载普通清算-支出的凭证明细表
	 * ｜返回：map
	 */
	@RequestMapping(value="/loadPayClearNoteDetailData.do",method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> loadPayClearNoteDetailData(HttpServletRequest request,HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String pageInfo=request.getParameter("pageInfo");
	    	FPaginationDTO pageSet = new FPaginationDTO();
			String orderCondition="";
	    	if(request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))){//web端
	    		// As with bill details, ordering is a separate string rather than part of a
	    		// WhereObject.
	    		orderCondition=request.getParameter("order");
                int start = (request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"),10));
                int pageSize = (request.getParameter("length") == null ? 0 : Integer.parseInt(request.getParameter("length"),10));
                int pageno = pageSize == 0 ? 1 : start / pageSize + 1;
                try {
					pageSet.setPagecount(pageSize);
	                pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}
            }else{
            	try {
					String[] pageArray = pageInfo.split(",");
	    			pageSet.setPagecount(Integer.parseInt(pageArray[0]));
	    			pageSet.setCurrpage(Integer.parseInt(pageArray[1])+1);
				} catch (NumberFormatException e) {
				}
            }
			String financeCode=request.getParameter("finance_code");
			String setYear=request.getParameter("set_year");
			// Note details are keyed by the note's id parameter rather than a bill number.
			String billID=request.getParameter("id");
			// The id, finance code, year, paging and order string are passed in that order; the
			// response keys match those of the other loaders.
			PageListBean pageListBean = ebankPayClear.loadPayClearNoteDetailData(billID,financeCode,setYear,pageSet,orderCondition);
			result.put("recordsTotal", pageListBean.getTotalrows());
            result.put("recordsFiltered",pageListBean.getTotalrows());
            result.put("data",pageListBean.getDataList());
            
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());
			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			String message = e.getMessage() == null ? "" : e.getMessage();
			//数据表未创建，返回本年度数据不存在
			if(message.indexOf("表或视图不存在")!=-1||message.indexOf("ORA-00942")!=-1){
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			}else{
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());	
			}	
		}
		return result;
	}
	
	/**
	 * ｜函数功能：确认进度单
	 * ｜参数说明：传入所有被选的进度单数据
	 * ｜返回：map
	 */
	@RequestMapping(value="/doConfirmAgentBill.do",method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doConfirmAgentBill(HttpServletRequest request,HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			CurrentUser user = WfUserContext.getCurrentUser();	
			// Marking the shared current user with action type NEXT tells the workflow that this
			// call moves the bills forward; it must happen before the service call that receives
			// this user.
			user.setActionType("NEXT");		
			// This endpoint reads the year from set_year, while the rollback endpoint reads
			// setYear.
			String setYear = request.getParameter("set_year");
			String vtCode=request.getParameter("vtCode");
			String subBillIds = request.getParameter("billnosAndFinanceCode");
			// JSON nulls followed by a comma are rewritten to empty strings before parsing; for
			// example {"a":null,"b":1} becomes {"a":"","b":1}. A null as the last field before a
			// closing brace is left unchanged.
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
			// The final true argument goes to the service unchanged; the whole selected list is
			// processed in one call.
			Map returnMap = ebankPayClear.doCommonPayByFinanceCode(user, vtCode, billnosAndFinanceCode, setYear, true);
			// On a normal return only result is set, from the service's error_msg, and no flag is
			// written; flag appears only when an exception is caught.
			result.put("result", returnMap.get("error_msg"));
		} catch (Exception e) {
			//数据表未创建，返回本年度数据不存在
			result.put("flag","0");
			String message = e.getMessage() == null ? "" : e.getMessage();
			if(message.indexOf("表或视图不存在")!=-1||message.indexOf("ORA-00942")!=-1){
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			}else{
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());	
			}	
		}
		return result;
	}
	
	/**
	 * ｜函数功能：回退进度单
	 * ｜参数说明：传入所有被选的进度单数据
	 * ｜返回：map
	 */
	@RequestMapping(value="/doCallBackAgentBill.do",method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doCallBackAgentBill(HttpServletRequest request,HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			CurrentUser user = WfUserContext.getCurrentUser();	
			// The year parameter here is named setYear, not set_year.
			String setYear = request.getParameter("setYear");
			String vtCode=request.getParameter("vtCode");
			String subBillIds = request.getParameter("billnosAndFinanceCode");
			// isBH defaults to "0" when absent and is passed through to the service unchanged.
			String isBH=request.getParameter("isBH")==null?"0":request.getParameter("isBH");
			List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
			// Rollback uses the same null-to-empty JSON rewrite as confirm, but does not set an
			// action type on the user.
			Map returnMap = ebankPayClear.doReturnEXFundByFinanceCode(user, vtCode, billnosAndFinanceCode, setYear, true,isBH);
			// Success is judged only by is_success being exactly the string "1"; any other value,
			// including null, is treated as failure.
			if("1".equals(returnMap.get("is_success"))){
				result.put("flag","1");
				result.put("result", "");
				
			}else{   //显示错误信息
				// On failure the service's error_msg is shown to the user with flag "0".
				result.put("flag","0");
				result.put("result", returnMap.get("error_msg"));
			}
			
		} catch (Exception e) {
			// Exceptions also yield flag "0"; the result text separates a missing year table from
			// other errors.
			result.put("flag","0");
			String message = e.getMessage() == null ? "" : e.getMessage();
			//数据表未创建，返回本年度数据不存在
			if(message.indexOf("表或视图不存在")!=-1||message.indexOf("ORA-00942")!=-1){
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			}else{
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());	
			}	
		}
		// The map is always returned, whether the call succeeded, failed in the service or threw.
		return result;
	}
}
