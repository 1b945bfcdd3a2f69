/*
 * Spring MVC controller under /df/f_ebank/pay/collection that inputs and deletes collection bills
 * through IEBankPayCollectionBill, passing the current workflow user. Both handlers parse a JSON
 * array parameter after replacing ":null," with ":\"\"," so null values followed by a comma arrive
 * as empty strings. Results carry success "1" or "0", and the exception message is under error.
 */
package gov.df.f_ebank.controller.pay;

import gov.df.f_ebank.api.pay.IEBankPayCollectionBill;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;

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

/*
 * 收款单录入、删除
 */
@Controller
@RequestMapping("/df/f_ebank/pay/collection")
public class EBankPayCollectionController {
	@Autowired
	private ILog log;
	@Autowired
	public IEBankPayCollectionBill eBankPayCollection;

	/**
	 * 收款单录入
	 */
	@RequestMapping(value = "/doCollectionBillInput.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> doCollectionBillInput(
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Taken from the workflow user context and handed to the service.
		CurrentUser user = WfUserContext.getCurrentUser();
		try {
			String info = request.getParameter("info");
			String setYear = request.getParameter("set_year");
			String vtCode = request.getParameter("vtCode");
			// Example: {"a":null,"b":1} becomes {"a":"","b":1}; a null that is the last value
			// before "}" is not rewritten. A missing info parameter throws inside the try and
			// yields success "0".
			List infoMap = JSONArray.fromObject(info.replaceAll(":null,", ":\"\","));

			eBankPayCollection.inputCollectionBill(infoMap, setYear, vtCode,
					user);
			result.put("success", "1");
		} catch (Exception e) {
			result.put("success", "0");
			result.put("error", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}

	/**
	 * 收款单删除
	 */
	@RequestMapping(value = "/doCollectionBillDelete.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> doCollectionBillDelete(
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		CurrentUser user = WfUserContext.getCurrentUser();
		String billnosAndFinanceCode = request.getParameter("billnosAndFinanceCode");
		// Parsing happens before the try, so a missing or malformed parameter throws out of the
		// handler instead of producing success "0".
		List billnos = JSONArray.fromObject(billnosAndFinanceCode.replaceAll(":null,", ":\"\","));
		// Only the first array element is read; its set_year, bill_no and finance_code identify
		// the bill to delete.
		Map map = (Map)billnos.get(0);
		String setYear = (String)map.get("set_year");
		String billNo = (String)map.get("bill_no");
		String financeCode = (String)map.get("finance_code");
		try {
			eBankPayCollection.doCollectionBillDelete(billNo, financeCode,
					setYear, user);
			result.put("success", "1");
		} catch (Exception e) {
			result.put("success", "0");
			result.put("error", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}

}
