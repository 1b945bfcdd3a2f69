/*
 * Spring MVC controller under /df/f_ebank/pay/InputPayeeBankNo that maintains payee united bank
 * numbers and answers JSON maps. It serves lookup lists (bank codes, provinces, and cities
 * filtered by province) and a paged search of bank-number records. It also writes a chosen number
 * onto a payment bill or batch detail, and saves or deletes number records. Each handler reads
 * request parameters, delegates to IEBankPayeeBankNo, and catches every exception, logging it
 * through ILog instead of returning an HTTP error. Read handlers leave data null on failure, while
 * write handlers report "1" or "0" under flag.
 */
package gov.df.f_ebank.controller.pay;

import gov.df.f_ebank.api.pay.IEBankPayeeBankNo;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.FPaginationDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/df/f_ebank/pay/InputPayeeBankNo")
public class EBankInputPayeeBankNoController {
	
	/**
	 * Service that every handler in this class delegates to; the controller holds no state of its
	 * own.
	 */
	@Autowired
	private IEBankPayeeBankNo eBankPayeeBankNo;
	/**
	 * Receives the class name plus message and full stack trace for each caught exception.
	 */
	@Autowired
	public ILog log;

	/**
	* @Title: getBank
	* @Description: 查找银行代号
	 */
	@RequestMapping(value = "/getBank.do", method = RequestMethod.GET)
	public @ResponseBody Map<String,Object> getBank(HttpServletRequest request, HttpServletResponse response) {

		Map<String,Object> result = new HashMap<String,Object>();
		List dataList = null;
		try {
			// If this call throws, dataList stays null and "data" is still put, so the client
			// receives a null list rather than an error status.
			dataList = eBankPayeeBankNo.getBankleitzahl();
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		result.put("data", dataList);// 返回主表数据
		return result;
	}
	
	/**
	* @Title: getProvince
	* @Description: 获取银行省份名称
	 */
	@RequestMapping(value = "/getProvince.do", method = RequestMethod.GET)
	public @ResponseBody Map<String,Object> getProvince(HttpServletRequest request, HttpServletResponse response) {

		Map<String,Object> result = new HashMap<String,Object>();
		List dataList = null;
		try {
			dataList = eBankPayeeBankNo.getBankProvince();
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		result.put("data", dataList);// 返回主表数据
		return result;
	}

	/**
	* @Title: getCity
	* @Description: 获取银行城市名称
	 */
	@RequestMapping(value = "/getCity.do", method = RequestMethod.GET)
	public @ResponseBody Map<String,Object> getCity(HttpServletRequest request, HttpServletResponse response) {

		Map<String,Object> result = new HashMap<String,Object>();
		// Passed through unchecked; an absent parameter reaches the service as null.
		String provinceCode = request.getParameter("provinceCode");
		List dataList = null;
		try {
			dataList = eBankPayeeBankNo.getBankCity(provinceCode);
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		result.put("data", dataList);// 返回主表数据
		return result;
	}
	
	/**
	 * Paged search that accepts two paging styles, chosen by the isDataTables parameter; the
	 * resulting FPaginationDTO is handed to the service with the raw condition and order strings.
	 */
	@RequestMapping(value = "/getPayeeBank.do", method = RequestMethod.GET)
	public @ResponseBody Map<String,Object> getPayeeBank(HttpServletRequest request, HttpServletResponse response) {

		Map<String, Object> result = new HashMap<String, Object>();
		String condition = request.getParameter("condition");
		List dataList = null;
		String orderCondition = request.getParameter("order");
		String pageInfo = request.getParameter("pageInfo");
		FPaginationDTO pageSet = new FPaginationDTO();
		try {

			// DataTables style sends a row offset and page length, which are turned into a 1-based
			// page number.
			if (request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))) {
				// This parse sits outside the inner try, so a non-numeric start or length goes to
				// the outer catch and the response map comes back empty.
				int start = request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"), 10); 
				int pageSize = request.getParameter("length") == null ? 0 : Integer.parseInt(request.getParameter("length"), 10);
				// Example: start=20, length=10 gives page 20/10+1 = 3; a missing or zero length
				// gives page 1 with page size 0.
				int pageno = pageSize == 0 ? 1 : start / pageSize + 1; 
				try {
					pageSet.setPagecount(pageSize);
					pageSet.setCurrpage(pageno);
				} catch (NumberFormatException e) {
				}

			} else {
				// Other style: pageInfo is "pageSize,zeroBasedPage", e.g. "10,0" gives page size
				// 10 and current page 1. A null pageInfo or a single element throws a
				// non-NumberFormat exception, which lands in the outer catch.
				try {
					String[] pageArray = pageInfo.split(",");				
					pageSet.setPagecount(Integer.parseInt(pageArray[0]));
					pageSet.setCurrpage(Integer.parseInt(pageArray[1])+1);
				} catch (NumberFormatException e) {
				}
			}
			PageListBean pageListBean = eBankPayeeBankNo.getPayeeBankNoList(condition, pageSet, orderCondition);
			// Both counts equal the unfiltered total, and rows are duplicated under data and
			// dataDetail so both grid styles on the client can read the same response.
			result.put("recordsTotal", pageListBean.getTotalrows());// 数据总条数
			result.put("recordsFiltered", pageListBean.getTotalrows());// 过滤后数据总条数
			result.put("data", pageListBean.getDataList());
			result.put("totalElements", pageListBean.getTotalrows());
			result.put("dataDetail", pageListBean.getDataList());// 返回主表数据
			result.put("flag", true);
			result.put("result", "");

		} catch (Exception e) {
			// On failure no flag key is set, so the client must treat a missing flag as failure.
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}
	
	/**
	 * 支付申请单录入联行代号
	* @Title: inputBillPayeeBankNo
	 */
	@RequestMapping(value = "/inputBillPayeeBankNo.do", method = RequestMethod.POST)
	public @ResponseBody Map<String,Object> inputBillPayeeBankNo(HttpServletRequest request, HttpServletResponse response) {

		// Records a united bank number, bank name and account number on one payment bill
		// identified by id and finance code; reports "1" on success and "0" on any exception.
		Map<String,Object> result = new HashMap<String,Object>();
		String financeCode = request.getParameter("financeCode");
		String id = request.getParameter("id");

		String unitedBankNo = request.getParameter("unitedBankNo");
		String payeeBankName = request.getParameter("payeeBankName");
		String payeeAccountNo = request.getParameter("payeeAccountNo");
		String setYear = request.getParameter("setYear");
		try {
			eBankPayeeBankNo.inputBillPayeeBankNo(id,financeCode,unitedBankNo,payeeBankName,payeeAccountNo,setYear);
			result.put("flag", "1");
		} catch (Exception e) {
			result.put("flag", "0");
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		
		return result;
	}
	/**
	 * 支付明细导入联行代号
	* @Title: inputBatchDetailPayeeBankNo
	 */
	@RequestMapping(value = "/inputBatchDetailPayeeBankNo.do", method = RequestMethod.POST)
	public @ResponseBody Map<String,Object> inputBatchDetailPayeeBankNo(HttpServletRequest request, HttpServletResponse response) {

		// Same inputs and flag convention as the bill handler, but applied to a batch payment
		// detail record.
		Map<String,Object> result = new HashMap<String,Object>();
		String financeCode = request.getParameter("financeCode");
		String id = request.getParameter("id");
		String unitedBankNo = request.getParameter("unitedBankNo");
		String payeeBankName = request.getParameter("payeeBankName");
		String payeeAccountNo = request.getParameter("payeeAccountNo");
		String setYear = request.getParameter("setYear");
		try {
			eBankPayeeBankNo.inputBatchDetailPayeeBankNo(id,financeCode,unitedBankNo,payeeBankName,payeeAccountNo,setYear);
			result.put("flag", "1");
		} catch (Exception e) {
			result.put("flag", "0");
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		
		return result;
	}
	
	/**
	 * 保存联行代号
	* @Title: savePayeeBank
	 */
	@RequestMapping(value = "/savePayeeBank.do", method = RequestMethod.POST)
	@Transactional
	public @ResponseBody Map<String,Object> savePayeeBank(HttpServletRequest request, HttpServletResponse response) {

		// Runs inside a Spring transaction so the delete of the old record and the save of the new
		// one commit or roll back together.
		Map<String,Object> result = new HashMap<String,Object>();
		String provinceCode = request.getParameter("provinceCode");
		String provinceName = request.getParameter("provinceName");
		String cityCode = request.getParameter("cityCode");
		String cityName = request.getParameter("cityName");
		String bankleitzahlCode = request.getParameter("bankleitzahlNo");
		String bankleitzahlName = request.getParameter("bankleitzahlName");
		String unitedBankNo = request.getParameter("unitedBankNo");
		String unitedBankName = request.getParameter("unitedBankName");
		String oldUnitedBankNo = request.getParameter("oldUnitedBankNo");
		try {

			// A null or empty old number means a brand-new record; otherwise the old record is
			// removed first so an edited number replaces its row instead of leaving both.
			if(oldUnitedBankNo != null && !oldUnitedBankNo.equals(""))
			{
				//存在原联行代号时,先删除原来的记录
				eBankPayeeBankNo.deletePayeeBank(oldUnitedBankNo);
			}
			eBankPayeeBankNo.savePayeeBank(provinceCode,provinceName,cityCode,cityName,bankleitzahlCode,bankleitzahlName,unitedBankNo,unitedBankName);
			
			result.put("flag", "1");
		} catch (Exception e) {
			result.put("flag", "0");
			// Because the exception is swallowed, the transaction would otherwise commit; marking
			// it rollback-only undoes the earlier delete when the save fails.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		
		
		return result;
	}
	/**
	 * 删除联行代号
	* @Title: deletePayeeBank
	 */
	@RequestMapping(value = "/deletePayeeBank.do", method = RequestMethod.POST)
	public @ResponseBody Map<String,Object> deletePayeeBank(HttpServletRequest request, HttpServletResponse response) {

		Map<String,Object> result = new HashMap<String,Object>();
		String unitedBankNo = request.getParameter("unitedBankNo");
		try {
			eBankPayeeBankNo.deletePayeeBank(unitedBankNo);
			result.put("flag", "1");
		} catch (Exception e) {
			result.put("flag", "0");
			// Unlike the save handler, the failure message is also returned to the client under
			// "result".
			result.put("result", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}
	
}
