/*
 * Handles voucher receipt screens: queries subsystem data and voucher type codes, re-signs
 * vouchers, updates voucher status and stores an error message for a voucher. Every handler turns
 * the single-valued, non-empty request parameters into a map with showParams. It then calls either
 * the sign handler service or the voucher receive manager and replies with errorCode "0" or "-1"
 * and a result text. The re-sign and status handlers bind the request to WfUserContext before
 * reading the current user, and split voucher_id on commas to process each voucher in turn.
 */
package gov.df.f_ebank.controller.voucherSignHandler;

import gov.df.f_ebank.api.assp.IEBankVoucherReceiveManager;
import gov.df.f_ebank.api.voucherSignHandler.IVoucherSignHandler;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.xml.XMLData;

import java.util.Enumeration;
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

@Controller
@RequestMapping(value = "/df/f_ebank/voucherSignHandler")
public class VoucherSignHandlerController {

	/**
	 * Serves the two query endpoints; the voucher receive manager below serves the three that
	 * change vouchers.
	 */
	@Autowired
	private IVoucherSignHandler setService;

	@Autowired
	private IEBankVoucherReceiveManager iEBankVoucherReceiveManager;


	@Autowired
	private ILog log;

	/**
	 * Keeps only parameters with exactly one non-empty value, so ?a=1&b=&c=x&c=y gives {a=1}; a
	 * comma-joined voucher_id is one value and passes this filter.
	 */
	private Map<String, Object> showParams(HttpServletRequest request) {
		Map<String, Object> map = new HashMap<String, Object>();
		@SuppressWarnings("rawtypes")
		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String paramName = (String) paramNames.nextElement();

			String[] paramValues = request.getParameterValues(paramName);
			if (paramValues.length == 1) {
				String paramValue = paramValues[0];
				if (paramValue.length() != 0) {
					map.put(paramName, paramValue);
				}
			}
		}

		return map;
	}

	
	@RequestMapping(value = { "/getSubsysData.do" }, method = { RequestMethod.GET })
	@ResponseBody
	public Map<String, Object> getSubsysData(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();

		try {

			// 接受查询参数
			Map<String, Object> mapParams = showParams(request);

			// 查询
			XMLData xmlData = setService.getSubsysData(mapParams);

			// The list and count are each written under several keys, so the reply carries both
			// the dataDetail/totalElements pair and the recordsTotal/recordsFiltered/data set;
			// errorCode "0" marks success.
			map.put("dataDetail", xmlData.get("lsData"));
			map.put("totalElements", xmlData.get("count"));
			map.put("flag", true);
			map.put("result", "");
			map.put("recordsTotal", xmlData.get("count"));
			map.put("recordsFiltered", xmlData.get("count"));
			map.put("data", xmlData.get("lsData"));
			map.put("errorCode", "0");

		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			map.put("flag", false);
			map.put("errorCode", "-1");
			// A message naming a missing table or view, in Chinese or as Oracle error ORA-00942,
			// is reported as data for that year not existing; a null message skips this test and
			// goes to the else branch.
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1
					|| e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(this.getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				map.put("result", "该年度数据不存在");
			} else {
				log.error(this.getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				map.put("result", e.getMessage());
			}

		}

		return map;
	}


	@RequestMapping(value = { "/getVt_code.do" }, method = { RequestMethod.POST })
	@ResponseBody
	public Map<String, Object> getVt_code(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {

			// 接受查询参数
			Map<String, Object> mapParams = showParams(request);

			// 查询
			XMLData xmlData = setService.getVt_code(mapParams);

			// Only lsData is returned here; no count is put in the reply.
			map.put("dataDetail", xmlData.get("lsData"));
			map.put("result", "成功！");
			map.put("errorCode", "0");

		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());

		}

		return map;
	}
	
	
	/**
	 * 重新签收
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = { "/reSignVoucher.do" }, method = { RequestMethod.POST })
	@ResponseBody
	public Map<String, Object> reSignVoucher(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {

			// 接受查询参数
			Map<String, Object> mapParams = showParams(request);
			// voucher_id holds one or more ids joined by commas, so "v1,v2" gives two calls; a
			// missing voucher_id makes split throw, and the reply carries errorCode "-1".
			String ids = (String) mapParams.get("voucher_id");
			String status = (String) mapParams.get("status");
			String[] arrId = ids.split(",");

			WfUserContext.setRequest(request);
			CurrentUser user = WfUserContext.getCurrentUser();
			// The one status is wrapped in a one-element array because that is the form
			// reSignVoucher takes.
			String[] voucher_status = new String[]{status};
			// Vouchers are handled one at a time; if one fails, those before it stay handled, the
			// rest are skipped, and the reply reports failure.
			for(int i=0;i<arrId.length;i++)
				iEBankVoucherReceiveManager.reSignVoucher(arrId[i], user, voucher_status);

			map.put("result", "签收完成，请查看处理结果！！");
			map.put("errorCode", "0");

		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());

		}

		return map;
	}

	
	
	/**
	 * 签收收单
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = { "/updateVoucherStatus.do" }, method = { RequestMethod.POST })
	@ResponseBody
	public Map<String, Object> updateVoucherStatus(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {

			// 接受查询参数
			Map<String, Object> mapParams = showParams(request);
			// Inside the try, a missing or non-numeric year throws NumberFormatException and
			// becomes an errorCode "-1" reply.
			int setYear = Integer.parseInt((String) mapParams.get("year"));
			String ids = (String) mapParams.get("voucher_id");
			// The status parameter is passed as the action to updateVoucherStatus, together with
			// the same year for every id.
			String action = (String) mapParams.get("status");
			WfUserContext.setRequest(request);
			CurrentUser user = WfUserContext.getCurrentUser();
			String[] arrId = ids.split(",");
			for(int i=0;i<arrId.length;i++)
				iEBankVoucherReceiveManager.updateVoucherStatus(arrId[i], user, action, setYear);

			map.put("result", "成功！");
			map.put("errorCode", "0");

		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());

		}

		return map;
	}
	
	/**
	 * 更新错误信息
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = { "/updateErrorMsg.do" }, method = { RequestMethod.POST })
	@ResponseBody
	public Map<String, Object> updateErrorMsg(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		// 接受查询参数
		Map<String, Object> mapParams = showParams(request);
		// This parse runs before the try block, so a missing or non-numeric year leaves the method
		// as an exception instead of giving an errorCode "-1" reply.
		int setYear = Integer.parseInt((String) mapParams.get("year"));
		String id = (String) mapParams.get("voucher_id");
		String errorMsg = (String) mapParams.get("errorMsg");
		try {

			iEBankVoucherReceiveManager.updateErrorMsg(id, errorMsg, setYear);

			map.put("result", "成功！");
			map.put("errorCode", "0");

		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			// The failure text starts with a fixed message saying that updating the error
			// information failed.
			map.put("result", "更新错误信息异常" + e.getMessage());

		}

		return map;
	}

}
