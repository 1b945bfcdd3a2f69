/*
 * Spring MVC controller under /df/f_ebank/pay/payRefund for refund bills, delegating to
 * IEBankPayRefund with the current workflow user. It looks up original bill details to refund
 * against, and inputs a refund. It also voids refunds, submits them for review, and cancels that
 * submission. The query and input handlers take the set year from the user, while delete, submit
 * and cancel take it from the set_year parameter. Bill lists arrive as a JSON array with ":null,"
 * rewritten to empty strings before parsing. Write handlers answer success "1" or "0".
 */
package gov.df.f_ebank.controller.pay;

import gov.df.f_ebank.api.pay.IEBankPayRefund;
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

@Controller
@RequestMapping("/df/f_ebank/pay/payRefund")
public class EBankPayRefundController {
	@Autowired
	public ILog log;
	@Autowired
	public IEBankPayRefund eBankPayRefundBO;

	/**
	 * 根据原业务单并明细ID 查询原业务编号
	 */

	@RequestMapping(value = "/getOriBillDetail.do", method = RequestMethod.GET)
	public @ResponseBody Map<String, Object> getOriBillDetail(
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		CurrentUser user = WfUserContext.getCurrentUser();
		// Sets the action type on the shared user object to "NEXT" before it is passed to the
		// service query.
		user.setActionType("NEXT");
		String billNo = request.getParameter("bill_no");
		String oriVtCode = request.getParameter("ori_vt_code");
		String financeCode = request.getParameter("finance_code");
		String order = request.getParameter("order");

		List dataList = null;
		try {
			// Set year is taken from the logged-in user, not from a request parameter.
			dataList = this.eBankPayRefundBO.getOriBillDetailList(financeCode,
					billNo, oriVtCode, String.valueOf(user.getSetYear()), user,
					order);
			result.put("data", dataList);
			result.put("dataDetail", dataList);// 返回主表数据
			// A null list from the service throws here; data and dataDetail are then already null
			// in the map and the record counts are absent.
			result.put("recordsTotal", dataList.size());
			result.put("recordsFiltered", dataList.size());

		} catch (Exception e) {
			this.log.error(this.getClass().getName(),
					e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}

	@RequestMapping(value = "/doPayRefundInput.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> doPayRefundInput(
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();

		// 获取当前登陆用户保存至user变量
		CurrentUser user = WfUserContext.getCurrentUser();

		String vtCode = request.getParameter("vt_code");
		String refundReasion = request.getParameter("refundReasion");
		String newRefundMoney = request.getParameter("refundMoney");
		// Flag passed through to the service to choose one-click full refund of the batch.
		String isBatchAllRefund = request.getParameter("isBatchAllRefund");// 判断是否为一键全部退款
		String billIdsAndFinanceCode = request
				.getParameter("billIdsAndFinanceCode");
		String financeCode = request.getParameter("finance_code");
		String oriBillNo = request.getParameter("oriBillNo");

		// Parsed outside the try, so a missing parameter throws out of the handler rather than
		// returning success "0".
		List billnosAndFinanceCode = JSONArray.fromObject(billIdsAndFinanceCode
				.replaceAll(":null,", ":\"\","));

		try {
			eBankPayRefundBO.inputPayRefund(billnosAndFinanceCode,
					isBatchAllRefund, vtCode,
					String.valueOf(user.getSetYear()), refundReasion,
					newRefundMoney, user, oriBillNo, financeCode);

			result.put("success", "1");
		} catch (Exception e) {
			result.put("success", "0");
			// A message containing the database "value too large" text is replaced with a
			// user-facing note that some field is too long; any other message is returned as is.
			if (e.getMessage() != null && e.getMessage().indexOf("值太大") != -1) {
				log.error(this.getClass().getName(),
						e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("error", "存在输入值过长的字段，请简化或联系管理员修改数据库！");
			} else {
				log.error(this.getClass().getName(),
						e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("error", e.getMessage());
			}
			log.error(this.getClass().getName(),
					e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Voids the refund bills listed in billIdsAndFinanceCode.
	 */
	@RequestMapping(value = { "/doRefundDelete.do" }, method = { RequestMethod.POST })
	public @ResponseBody Map<String, Object> doRefundDelete(
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		CurrentUser user = WfUserContext.getCurrentUser();
		String setYear = request.getParameter("set_year");
		String vtCode = request.getParameter("vt_code");
		String subBillNos = request.getParameter("billIdsAndFinanceCode");
		 // Parsed before the try, as in the other list handlers; a failure here escapes the
		 // handler.
		 List billnosAndFinanceCode = JSONArray.fromObject(subBillNos
					.replaceAll(":null,", ":\"\","));
		try {
			eBankPayRefundBO.doCommonRefundDelete(user, setYear,billnosAndFinanceCode, vtCode);
			result.put("success", "1");
		} catch (Exception e) {
			result.put("success", "0");
			// Logged with an empty source name and the full stack trace; the client only receives
			// success "0", with no message.
			this.log.error("", "作废失败：" + ExceptionUtils.getFullStackTrace(e));
		}
		return result;
	}

	/**
	 * Submits the listed refund bills to the next workflow step; a failure is logged as a
	 * submit-for-review failure.
	 */
	@RequestMapping(value = "/doCommonRefundNext.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> doCommonNext(
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		CurrentUser user = WfUserContext.getCurrentUser();
		String setYear = request.getParameter("set_year");
		String vtCode = request.getParameter("vt_code");
		String subBillNos = request.getParameter("billIdsAndFinanceCode");
		List billnosAndFinanceCode = JSONArray.fromObject(subBillNos
				.replaceAll(":null,", ":\"\","));
		try {
			this.eBankPayRefundBO.doCommonRefundNext(user, setYear,billnosAndFinanceCode , vtCode);
			result.put("success", "1");
		} catch (Exception e) {
			result.put("success", "0");
			this.log.error("", "送审失败：" + ExceptionUtils.getFullStackTrace(e));
		}
		return result;
	}

	/**
	 * Reverses the submit step for the listed refund bills.
	 */
	@RequestMapping(value = "/doCancelRefundCheck.do", method = RequestMethod.POST)
	public @ResponseBody Map<String, Object> doCancelRefundCheck(
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		CurrentUser user = WfUserContext.getCurrentUser();
		String setYear = request.getParameter("set_year");
		String vtCode = request.getParameter("vt_code");
		String subBillNos = request.getParameter("billIdsAndFinanceCode");
		List billnosAndFinanceCode = JSONArray.fromObject(subBillNos
				.replaceAll(":null,", ":\"\","));
		try {
			eBankPayRefundBO.doCancelRefundNext(user, setYear, billnosAndFinanceCode , vtCode);

			result.put("success", "1");
		} catch (Exception e) {
			result.put("success", "0");
			// The failure message goes under "result" here, not under "error" as in the input
			// handler.
			result.put("result", e.getMessage());
			log.error(this.getClass().getName(),
					e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return result;
	}

}
