/*
 * Backs the batch-payment and payment-card bill screens with four paged queries, two payment
 * actions and a confirmation action, all handed to the batch-pay service. The paged queries share
 * one recipe: build a WhereObject, turn either DataTables start/length or a legacy pageInfo string
 * into an FPaginationDTO, call the service, and copy its PageListBean totals and rows into both
 * DataTables keys and legacy keys. The action endpoints receive JSON arrays in form parameters,
 * rewrite JSON nulls to empty strings, parse them with json-lib, and pass one map or the whole
 * list to the service. Query failures set flag false and turn missing-table database errors into a
 * fixed message about the year's data.
 */
package gov.df.f_ebank.controller.pay;

import gov.df.f_ebank.api.pay.IEBankBatchPay;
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
 * 描述：批量支付
 */
@Controller
@RequestMapping("/df/f_ebank/pay/batchPay")
public class EBankBatchPayController {

	@Autowired
	private ILog log;
	
	/**
	 * This one service backs every endpoint here; the controller keeps no state of its own beyond
	 * these injected beans.
	 */
	@Autowired
	private IEBankBatchPay ebankBatchPay;
	
	/**
	 * 描述：查询批量支付明细数据
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/loadBatchPayDetailData.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> loadBatchPayDetailData(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			//查询条件
			WhereObject condition = new WhereObject();
			// When no condition is sent, the always-true fragment keeps the service's SQL valid;
			// otherwise the client text is passed through as given.
			condition.setSpecialSql(request.getParameter("condition") == null ? " 1=1 " : request.getParameter("condition"));
			//页面分页上传参数pageInfo
			String pageInfo = request.getParameter("pageInfo");
			FPaginationDTO pageSet = new FPaginationDTO();
			// DataTables mode is chosen only when isDataTables is exactly true; any other value,
			// or none, takes the legacy pageInfo path.
			if (request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))) {
				condition.addOrderBy(request.getParameter("order")); // 排序字段
				// A non-numeric start or length throws NumberFormatException here, outside the
				// inner try, so it reaches the outer catch and yields flag false.
				int start = request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"), 10);
				int pageSize = request.getParameter("length") == null ? 0 : Integer.parseInt(request.getParameter("length"), 10);
				// Worked example: start=20, length=10 gives page (20/10)+1 = 3, and start=25 also
				// gives 3 because integer division truncates. An absent length gives page size 0
				// and page 1, avoiding division by zero.
				int pageno = pageSize == 0 ? 1 : (start / pageSize) + 1;// 页码 start:记录开始索引,length:页面显示的记录条数
				try {
					pageSet.setPagecount(pageSize);
					pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}
			} else {
				try {
					// pageInfo is read as pagesize,pageindex. If it is absent, split throws a
					// NullPointerException, and with fewer than two parts the indexing fails; the
					// outer catch handles both. A non-numeric part is swallowed below, leaving the
					// unparsed fields at their FPaginationDTO defaults.
					String[] pageArray = pageInfo.split(",");
					// ExpanderTable 分页框架,currpage是0 开始(pageArray[1] 的值是 0开始)
					pageSet.setPagecount(Integer.parseInt(pageArray[0]));
					// Example: pageInfo "15,2" gives 15 rows per page and currpage 3, shifting the
					// zero-based legacy index to the one-based page that DataTables mode also
					// produces.
					pageSet.setCurrpage(Integer.parseInt(pageArray[1]) + 1);
				} catch (NumberFormatException e) {
				}
			}
			String financeCode = request.getParameter("finance_code");
			String setYear = request.getParameter("set_year");
			String currentState = request.getParameter("status");
			String vt_code = request.getParameter("vt_code");
			// vt_code is passed only to this query; the other bill queries take no voucher type.
			PageListBean pageListBean = this.ebankBatchPay.loadBatchPayDetailData(currentState, financeCode, setYear, condition, pageSet,vt_code);
			// DataTables 接受属性
			result.put("recordsTotal", pageListBean.getTotalrows());
			result.put("recordsFiltered", pageListBean.getTotalrows());
			result.put("data", pageListBean.getDataList());
			// 旧版框架接受属性
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());

			result.put("flag", true);
			// An empty result string on success lets callers read result uniformly, since failures
			// put their message under the same key.
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			// Oracle's missing table-or-view error is matched either by its code or by its
			// localized text and replaced with a fixed message saying the year's data does not
			// exist. A null message skips straight to the generic branch.
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1 || e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * 描述：查询支付卡账单
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/loadPayCardBillData.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> loadPayCardBillData(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// 查询条件
			WhereObject condition = new WhereObject();
			// Unlike the detail query, the condition is prefixed with and, and an absent condition
			// becomes an empty string. This service method therefore expects a fragment that
			// appends to its own WHERE clause.
			condition.setSpecialSql(request.getParameter("condition") == null ? "" : " and "+request.getParameter("condition"));
			// 页面分页上传参数pageInfo
			String pageInfo = request.getParameter("pageInfo");
			FPaginationDTO pageSet = new FPaginationDTO();
			if (request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))) {
				// The sort order is taken from the order parameter only in DataTables mode; legacy
				// requests add no order here.
				condition.addOrderBy(request.getParameter("order")); // 排序字段
				int start = request.getParameter("start") == null ? 0 : Integer
						.parseInt(request.getParameter("start"), 10);
				int pageSize = request.getParameter("length") == null ? 0 : Integer
						.parseInt(request.getParameter("length"), 10);
				// 页码 start:记录开始索引,length:页面显示的记录条数
				int pageno = pageSize == 0 ? 1 : (start / pageSize) + 1;
				try {
					pageSet.setPagecount(pageSize);
					pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}
			} else {
				try {
					String[] pageArray = pageInfo.split(",");
					// ExpanderTable 分页框架,currpage是0 开始(pageArray[1] 的值是 0开始)
					pageSet.setPagecount(Integer.parseInt(pageArray[0]));
					pageSet.setCurrpage(Integer.parseInt(pageArray[1]) + 1);
				} catch (NumberFormatException e) {
				}
			}
			String financeCode = request.getParameter("finance_code");
			String setYear = request.getParameter("set_year");
			String currentState = request.getParameter("status");
			PageListBean pageListBean = this.ebankBatchPay.loadPayCardBillData(
					currentState, financeCode, setYear, condition, pageSet);
			// DataTables 接受属性
			result.put("recordsTotal", pageListBean.getTotalrows());
			result.put("recordsFiltered", pageListBean.getTotalrows());
			result.put("data", pageListBean.getDataList());
			// 旧版框架接受属性
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());

			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(),
						e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(),
						e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * 描述：查询支付卡账单明细
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/loadPayCardDetailData.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> loadPayCardDetailData(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// 页面分页上传参数pageInfo
			String pageInfo = request.getParameter("pageInfo");
			FPaginationDTO pageSet = new FPaginationDTO();
			// No filter is taken from the request here. The WhereObject carries only the
			// DataTables sort order and stays empty in legacy mode.
			WhereObject condition = new WhereObject();
			if (request.getParameter("isDataTables") != null
					&& "true".equals(request.getParameter("isDataTables"))) {
				condition.addOrderBy(request.getParameter("order")); // 排序字段
				int start = request.getParameter("start") == null ? 0 : Integer
						.parseInt(request.getParameter("start"), 10);
				int pageSize = request.getParameter("length") == null ? 0 : Integer
						.parseInt(request.getParameter("length"), 10);
				// 页码 start:记录开始索引,length:页面显示的记录条数
				int pageno = pageSize == 0 ? 1 : (start / pageSize) + 1;
				try {
					pageSet.setPagecount(pageSize);
					pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}
			} else {
				try {
					String[] pageArray = pageInfo.split(",");
					// ExpanderTable 分页框架,currpage是0 开始(pageArray[1] 的值是 0开始)
					pageSet.setPagecount(Integer.parseInt(pageArray[0]));
					pageSet.setCurrpage(Integer.parseInt(pageArray[1]) + 1);
				} catch (NumberFormatException e) {
				}
			}
			String financeCode = request.getParameter("finance_code");
			String setYear = request.getParameter("set_year");
			String billNo = request.getParameter("bill_no");
			PageListBean pageListBean = this.ebankBatchPay
					.loadPayCardDetailData(billNo, financeCode, setYear, pageSet,condition);
			// DataTables 接受属性
			result.put("recordsTotal", pageListBean.getTotalrows());
			result.put("recordsFiltered", pageListBean.getTotalrows());
			result.put("data", pageListBean.getDataList());
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());

			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(),
						e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(),
						e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * 描述：支付卡还款
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doPayCardPay.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> doPayCardPay(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String subBills = request.getParameter("bills");
			// Replacing :null, with :"", turns JSON nulls into empty strings before parsing, but
			// only where a comma follows, so a null in an object's last member is left as is.
			List bills = JSONArray.fromObject(subBills.replaceAll(":null,", ":\"\","));
			// Only the first element of the array is sent for repayment; an empty array makes
			// get(0) throw, which the catch turns into a failure message.
			result = this.ebankBatchPay.doPayCardPay((Map)bills.get(0));
		} catch (Exception e) {
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			// The failure path adds only result with the message prefix and no flag key, because
			// result is still the empty map created above.
			result.put("result", "还款失败！错误信息：" + e.getMessage());
		}
		return result;
	}
	
	/**
	 * 描述：账单批量支付
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doBatchBillPay.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> doBatchBillPay(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// The current user is read inside the try, so a failure to obtain it becomes a failure
			// message.
			CurrentUser user = WfUserContext.getCurrentUser();
			String subBills = request.getParameter("billIdsAndFinanceCode");
			String setYear = request.getParameter("set_year");
			List bills = JSONArray.fromObject(subBills.replaceAll(":null,", ":\"\","));
			// Unlike doPayCardPay, the whole parsed list and the current user are passed, so every
			// submitted bill goes to the service in one call.
			result = this.ebankBatchPay.doBatchBillPay(user,setYear,bills);
		} catch (Exception e) {
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			result.put("result", "交易流水号补录失败！错误信息：" + e.getMessage());
		}
		return result;
	}
	
	/**
	 * 描述：查询已付支付卡账单明细
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/loadPayCardConfirmData.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> loadPayCardConfirmData(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// 页面分页上传参数pageInfo
			String pageInfo = request.getParameter("pageInfo");
			FPaginationDTO pageSet = new FPaginationDTO();
			WhereObject condition = new WhereObject();
			if (request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))) {
				condition.addOrderBy(request.getParameter("order")); // 排序字段
				int start = request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"), 10);
				int pageSize = request.getParameter("length") == null ? 0 : Integer.parseInt(request.getParameter("length"), 10);
				// 页码 start:记录开始索引,length:页面显示的记录条数
				int pageno = pageSize == 0 ? 1 : (start / pageSize) + 1;
				try {
					pageSet.setPagecount(pageSize);
					pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}
			} else {
				try {
					String[] pageArray = pageInfo.split(",");
					// ExpanderTable 分页框架,currpage是0 开始(pageArray[1] 的值是 0开始)
					pageSet.setPagecount(Integer.parseInt(pageArray[0]));
					pageSet.setCurrpage(Integer.parseInt(pageArray[1]) + 1);
				} catch (NumberFormatException e) {
				}
			}
			String subBills = request.getParameter("bills");
			// The bill filter arrives as a JSON array in bills, and only its first element is
			// passed to the service as the query key; an absent parameter throws and yields flag
			// false.
			List bills = JSONArray.fromObject(subBills.replaceAll(":null,", ":\"\","));
			PageListBean pageListBean = this.ebankBatchPay.loadPayCardConfirmData((Map)bills.get(0), pageSet,condition);
			// DataTables 接受属性
			result.put("recordsTotal", pageListBean.getTotalrows());
			result.put("recordsFiltered", pageListBean.getTotalrows());
			result.put("data", pageListBean.getDataList());
			// 旧版框架接受属性
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());

			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			if (e.getMessage() != null
					&& (e.getMessage().indexOf("表或视图不存在") != -1 || e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * 描述：已付支付卡账单确认
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/doConfirm.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> doConfirmRefund(HttpServletRequest request, HttpServletResponse response) {
		// This endpoint has no try/catch, so an absent confirmBills parameter, malformed JSON or a
		// service exception propagates to Spring instead of producing a result map.
		String subBills = request.getParameter("confirmBills");
		List confirmBills = JSONArray.fromObject(subBills.replaceAll(":null,", ":\"\","));
		String operationType = request.getParameter("operationType");
		String agentBusinessNo = request.getParameter("agentBusinessNo");
		// operationType and agentBusinessNo are forwarded unchecked, and a missing one is passed
		// through as null.
		Map<String, Object> result = this.ebankBatchPay.doConfirm(confirmBills,operationType,agentBusinessNo);
		return result;
	}
}
