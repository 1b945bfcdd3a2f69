/*
 * Answers two paged, read-only queries, balance limits and plan vouchers, by reading filter and
 * paging parameters and passing them to the injected IEBankPlanQuery service. Both handlers turn
 * the paging parameters into an FPaginationDTO the same way PayCardManageController does. They
 * copy the returned PageListBean's total and rows into one response map, and map any exception to
 * flag=false with a message.
 */
package gov.df.f_ebank.controller.planQuery;

import gov.df.f_ebank.api.planQuery.IEBankPlanQuery;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.FPaginationDTO;

import java.util.ArrayList;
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

@Controller
@RequestMapping("/df/f_ebank/planQuery")
public class EBankPlanQueryController {

	@Autowired
	private ILog log;
	
	/**
	 * Query service that both handlers call, each returning a PageListBean with the total row
	 * count and the current page's rows.
	 */
	@Autowired
	private IEBankPlanQuery ebankPlanQuery;
	
	/**
	 * 额度控制查询
	 * */
	@RequestMapping(value = "/doQueryBalanceLimit.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String,Object> doQueryBalanceLimit(HttpServletRequest request, HttpServletResponse response){
		Map<String,Object> result = new HashMap<String,Object>();
		try {
			String set_year = request.getParameter("set_year");
			String finance_code = request.getParameter("finance_code");
			String ele = request.getParameter("ele");
			String account_kind= request.getParameter("account_kind");
			String orderCondition= request.getParameter("order");
			List eleList = new ArrayList();
			// An empty ele string leaves the element filter as an empty list. Otherwise ele is a
			// JSON array with null values rewritten to "" before parsing. A missing ele parameter
			// throws, and that error is reported through the catch below.
			if(!ele.isEmpty()){
				eleList = JSONArray.fromObject(ele.replaceAll(":null,", ":\"\","));
			}
			//分页信息
			String pageInfo = request.getParameter("pageInfo");
			FPaginationDTO pageSet = new FPaginationDTO();
			// DataTables mode turns start/length into a one-based page, e.g. start=30, length=15
			// gives page 3, falling back to page 1 when length is 0. Otherwise pageInfo
			// "pageSize,zeroBasedPage" is used, so "15,0" means page 1.
			if(request.getParameter("isDataTables")!=null && "true".equals(request.getParameter("isDataTables"))){
				int start = request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"), 10);
				int pageSize = request.getParameter("length")==null ? 0 : Integer.parseInt(request.getParameter("length"), 10);
				int pageno = pageSize == 0 ? 1 : start / pageSize + 1;
				try {
					pageSet.setPagecount(pageSize);
					pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}
			}else{
				try {
					String [] pageArray = pageInfo.split(",");
					pageSet.setPagecount(Integer.parseInt(pageArray[0]));
					pageSet.setCurrpage(Integer.parseInt(pageArray[1])+1);
				} catch (NumberFormatException e) {
				}
			}
			// The order parameter is passed to the service as given, with no parsing here.
			PageListBean pageListBean = ebankPlanQuery.queryBalanceLimit(eleList,account_kind,finance_code,set_year,pageSet,orderCondition);
			// The same total and rows are written under the DataTables keys and again under
			// totalElements/dataDetail, so either kind of caller can read the response.
			result.put("recordsTotal", pageListBean.getTotalrows());
			result.put("recordsFiltered",  pageListBean.getTotalrows());
			result.put("data", pageListBean.getDataList());		

			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());
			result.put("flag",true);
			result.put("result","");
		} catch (Exception e) {
			result.put("flag",false);
			// A missing table or view (the Chinese Oracle message or code ORA-00942) is reported
			// as "data for this year does not exist". Any other error message is returned as it
			// is.
			if(e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1 || e.getMessage().indexOf("ORA-00942") != -1)){
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			}else{
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * 计划凭证查询
	 * */
	@RequestMapping(value = "/doQueryPlanVoucher.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String,Object> doQueryPlanVoucher(HttpServletRequest request, HttpServletResponse response){
		Map<String,Object> result = new HashMap<String,Object>();
		try {
			String set_year = request.getParameter("set_year");
			String finance_code = request.getParameter("finance_code");
			// sum_id selects the voucher set to query. It is passed to the service together with
			// the account kind, year and finance code.
			String sum_id = request.getParameter("sum_id");
			String account_kind = request.getParameter("account_kind");
			String orderCondition= request.getParameter("order");
			//分页信息
			String pageInfo = request.getParameter("pageInfo");
			FPaginationDTO pageSet = new FPaginationDTO();
			// Paging is parsed exactly as in doQueryBalanceLimit; see there for the worked page
			// numbers.
			if(request.getParameter("isDataTables")!=null && "true".equals(request.getParameter("isDataTables"))){
				int start = request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"), 10);
				int pageSize = request.getParameter("length")==null ? 0 : Integer.parseInt(request.getParameter("length"), 10);
				int pageno = pageSize == 0 ? 1 : start / pageSize + 1;
				try {
					pageSet.setPagecount(pageSize);
					pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}
			}else{
				try {
					String [] pageArray = pageInfo.split(",");
					pageSet.setPagecount(Integer.parseInt(pageArray[0]));
					pageSet.setCurrpage(Integer.parseInt(pageArray[1])+1);
				} catch (NumberFormatException e) {
				}
			}
			PageListBean pageListBean = ebankPlanQuery.doQueryPlanVoucher(sum_id,account_kind,set_year,finance_code,pageSet,orderCondition);
			result.put("recordsTotal", pageListBean.getTotalrows());
			result.put("recordsFiltered",  pageListBean.getTotalrows());
			result.put("data", pageListBean.getDataList());
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());
			result.put("flag",true);
			result.put("result","");
		} catch (Exception e) {
			result.put("flag",false);
			// Same error mapping as doQueryBalanceLimit: a missing yearly table becomes a readable
			// message, and flag is false in every failure case.
			if(e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1 || e.getMessage().indexOf("ORA-00942") != -1)){
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			}else{
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		
		return result;
	}
}
