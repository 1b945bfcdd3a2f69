/*
 * Exposes POST endpoints under /df/f_ebank/pay/payCommon for advance, refund, payment, workflow
 * send/recall/back/delete and transaction-number entry on payment vouchers. Most handlers follow
 * one path: take the current workflow user from WfUserContext, read set_year, vt_code and a JSON
 * array of bill identifiers with finance codes from request parameters, then delegate to
 * IEBankPayBusiness or IEBankBackNormal. Several handlers set an action type ("NEXT" or "RECALL")
 * on that shared user object first, so the business call receives it through the user. Each
 * handler catches exceptions, logs the message with the full stack trace, and reports the outcome
 * in the returned map under "result", "success" or "flag", and the keys differ per endpoint.
 * leadout instead streams an export file straight to the response.
 */
package gov.df.f_ebank.controller.pay;

import gov.df.f_ebank.api.ibs.IEBankBackNormal;
import gov.df.f_ebank.api.pay.IEBankPayBusiness;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @ClassName: EbankPayCommonController
 * @Description: 付款
 */
@Controller
@RequestMapping("/df/f_ebank/pay/payCommon")
public class EbankPayCommonController {

    /**
     * Business service behind the advance, refund, pay, delete, send, recall and
     * transaction-number endpoints.
     */
    @Autowired
    private IEBankPayBusiness ebankPayBusiness;
    /**
     * Service used only by doBackCZ and doProcessBack, which work on bill numbers rather than bill
     * ids.
     */
    @Autowired
    private IEBankBackNormal ebankBackNormal;
    /**
     * Every catch block in this controller writes the class name plus the exception message and
     * stack trace through this logger.
     */
    @Autowired
    public ILog log;



    /**
     * 垫款
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/doAdvance.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doAdvance(HttpServletRequest request, HttpServletResponse response) {
        // Starts as an empty map so the catch block has somewhere to put the error text; on
        // success it is replaced by the map the business layer returns.
        Map<String, Object> resultReturn = new HashMap<String, Object>();
        // The action type is set on the same user object that is passed to doCommonAdvance, which
        // is how the workflow action reaches the business layer.
        CurrentUser user = WfUserContext.getCurrentUser();
        user.setActionType("NEXT");
        String btype = request.getParameter("btype");
        String dc = request.getParameter("dc");
        String setYear = request.getParameter("set_year"); //记账年度
        String subBillIds = request.getParameter("billIdsAndFinanceCode");//提交后付款凭证id集合
        // The replace turns JSON nulls into empty strings before parsing, e.g.
        // [{"bill_id":null,"finance_code":"01"}] becomes [{"bill_id":"","finance_code":"01"}];
        // only a null followed by a comma is matched, so a null that is the last value in an
        // object is left as null. JSONArray implements List, so each element can be used as a map.
        List<Map<String, Object>> billIdList = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        String vtCode = request.getParameter("vt_code"); //凭证类型

        String payeeMessage = request.getParameter("payeeMessage");// 页面填写的收款信息
        // The payee details typed on the page arrive as one JSON object and get the same
        // null-to-empty-string rewrite, then are parsed into a map.
        Map<String, Object> payeeMessageMap = JSONObject.fromObject(payeeMessage.replaceAll(":null,", ":\"\","));
        try {
            resultReturn = ebankPayBusiness.doCommonAdvance(user, billIdList, setYear, btype, dc, payeeMessageMap);
        } catch(Exception e) {
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
            // On failure the response carries only the exception message under "result", with no
            // separate success flag.
            resultReturn.put("result", e.getMessage());
        }
        return resultReturn;
    }

    /**
     * 新垫款
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/doAdvanceNew.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doAdvanceNew(HttpServletRequest request, HttpServletResponse response) {
        // Same parameter handling and business call as doAdvance; only the extra info log differs.
        Map<String, Object> resultReturn = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        user.setActionType("NEXT");
        String btype = request.getParameter("btype");
        String dc = request.getParameter("dc");
        String setYear = request.getParameter("set_year"); //记账年度
        String subBillIds = request.getParameter("billIdsAndFinanceCode");//提交后付款凭证id集合
        List<Map<String, Object>> billIdList = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        String vtCode = request.getParameter("vt_code"); //凭证类型

        String payeeMessage = request.getParameter("payeeMessage");// 页面填写的收款信息
        Map<String, Object> payeeMessageMap = JSONObject.fromObject(payeeMessage.replaceAll(":null,", ":\"\","));
        try {
            resultReturn = ebankPayBusiness.doCommonAdvance(user, billIdList, setYear, btype, dc, payeeMessageMap);
            // Logged only after doCommonAdvance returns normally, so a failed call leaves just the
            // error entry in the log.
            log.info(this.getClass().getName(), "该方法通过路由分发配置从垫款'/doAdvance.do'到垫款'doAdvanceNew.do'！");
        } catch(Exception e) {
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
            resultReturn.put("result", e.getMessage());
        }
        return resultReturn;
    }

    /**
     * 垫款退回
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/doCancelAdvance.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doCancelAdvance(HttpServletRequest request, HttpServletResponse response) {
        // Unlike doAdvance, the action type is chosen after reading vt_code, because it depends on
        // the voucher type.
        Map<String, Object> resultReturn = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        String btype = request.getParameter("btype");
        String dc = request.getParameter("dc");
        String setYear = request.getParameter("set_year"); //记账年度
        String isReturn = request.getParameter("isRet"); // 是否退回
        String vtCode = request.getParameter("vt_code"); // 凭证类型
        String subBillIds = request.getParameter("billIdsAndFinanceCode");
        // Bills are parsed the same way as in doAdvance, with JSON nulls followed by a comma
        // turned into empty strings.
        List<Map<String, Object>> billIdList = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        //vtCode为2203或2204时按NEXT处理流程，其他vtCode按RECALL处理
        if ("2203".equals(vtCode) || "2204".equals(vtCode)) {
            user.setActionType("NEXT");
        } else {
            user.setActionType("RECALL");
        }
        try {
            // isRet and vt_code are forwarded as raw strings; the business layer receives the same
            // user whose action type was just chosen.
            resultReturn = ebankPayBusiness.doCommonCancelAdvance(user, setYear, billIdList, btype, dc, isReturn, vtCode, true);
        } catch(Exception e) {
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
            resultReturn.put("result", e.getMessage());
        }
        return resultReturn;
    }

    /**
     * 支付退回
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/doCancelRefund.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doCancelRefund(HttpServletRequest request, HttpServletResponse response) {
        // The action type is fixed to "RECALL" here, whatever vt_code holds.
        Map<String, Object> result = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        user.setActionType("RECALL");
        String btype = request.getParameter("btype");
        String dc = request.getParameter("dc");
        String setYear = request.getParameter("set_year"); //记账年度
        String isReturn = request.getParameter("isRet");
        String vtCode = request.getParameter("vt_code"); // 凭证类型
        String subBillIds = request.getParameter("billIdsAndFinanceCode");
        List<Map<String, Object>> billIdList = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        try {
            result = ebankPayBusiness.doCancelRefund(user, setYear, billIdList, btype, dc, isReturn, vtCode, true);
        } catch(Exception e) {
            // The catch block only logs, so when doCancelRefund throws, the caller gets an empty
            // map with no message.
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 凭证退回，删除流程及数据
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/doBackCZ.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doBackCZ(HttpServletRequest request, HttpServletResponse response) {
        // No action type is set in this handler; the call receives the user as it comes from the
        // context.
        Map<String, Object> result = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        String advice = request.getParameter("advice"); //退回意见
        String setYear = request.getParameter("set_year"); //记账年度
        String vtCode = request.getParameter("vt_code"); // 凭证类型
        String subBillNos = request.getParameter("billNosAndFinanceCode");
        // This endpoint reads billNosAndFinanceCode (bill numbers) rather than
        // billIdsAndFinanceCode, with the same null-to-empty-string rewrite.
        List<Map<String, Object>> billnosAndFinanceCode = JSONArray.fromObject(subBillNos.replaceAll(":null,", ":\"\","));
        try {
            // The advice text entered on the page is passed along as the back opinion.
            result = ebankBackNormal.backPayVoucherBillNoDeleteWfAndData(user, setYear, billnosAndFinanceCode, vtCode, advice);
        } catch(Exception e) {
            // As in doCancelRefund, a failure yields an empty map, so the page sees neither result
            // nor success.
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 支付
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/doCommonPay.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doCommonPay(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        user.setActionType("NEXT");
        String btype = request.getParameter("btype");
        // isFlow is treated as a flag: only the exact string "1" becomes true; "0", any other text
        // or a missing parameter gives false.
        String isFlow = request.getParameter("isFlow");
        String setYear = request.getParameter("set_year"); // 记账年度
        String subBillIds = request.getParameter("billIdsAndFinanceCode");//提交后付款凭证id集合
        List<Map<String, Object>> billIdsAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        try {
            result = ebankPayBusiness.doCommonPay(user, billIdsAndFinanceCode, setYear, btype, "1".equals(isFlow));
        } catch(Exception e) {
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
            // The error is prefixed with a fixed Chinese text meaning payment failed, followed by
            // the exception message.
            result.put("result", "支付失败，具体原因：" + e.getMessage());
        }
        return result;
    }

    /**
     * 单据驳回
     */
    @RequestMapping(value = "/doProcessBack.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doProcessBack(HttpServletRequest request, HttpServletResponse response) {
        // doProcessBack, doCommonDelete, doCommonNext and doCommonRecall share one response shape:
        // "success" is "1" or "0", and "result" holds the error message only on failure.
        Map<String, Object> result = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        String setYear = request.getParameter("set_year"); //记账年度
        String vtCode = request.getParameter("vt_code"); // 凭证类型
        String subBillNos = request.getParameter("billNosAndFinanceCode");
        List<Map<String, Object>> billnosAndFinanceCode = JSONArray.fromObject(subBillNos.replaceAll(":null,", ":\"\","));
        try {
            // Any return value of doProcessBack is not used; only whether it throws decides the
            // success flag.
            ebankBackNormal.doProcessBack(user, setYear, billnosAndFinanceCode, vtCode);
            result.put("success", "1");
        } catch(Exception e) {
            result.put("success", "0");
            result.put("result", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 单据删除
     */
    @RequestMapping(value = "/doDelete.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doCommonDelete(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        String setYear = request.getParameter("set_year"); // 记账年度
        String vtCode = request.getParameter("vt_code"); // 凭证类型
        String subBillNos = request.getParameter("billNosAndFinanceCode");
        List<Map<String, Object>> billnosAndFinanceCode = JSONArray.fromObject(subBillNos.replaceAll(":null,", ":\"\","));
        try {
            // As with doProcessBack, success is inferred purely from the call completing without
            // an exception.
            ebankPayBusiness.doCommonDelete(user, setYear, billnosAndFinanceCode, vtCode);
            result.put("success", "1");
        } catch(Exception e) {
            result.put("success", "0");
            result.put("result", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 单据发送
     */
    @RequestMapping(value = "/doCommonNext.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doCommonNext(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        String setYear = request.getParameter("set_year"); // 记账年度
        String vtCode = request.getParameter("vt_code"); // 凭证类型
        String subBillNos = request.getParameter("billNosAndFinanceCode");
        List<Map<String, Object>> billnosAndFinanceCode = JSONArray.fromObject(subBillNos.replaceAll(":null,", ":\"\","));
        try {
            // No action type is set before the send, so the business call receives the user as
            // taken from the context.
            ebankPayBusiness.doCommonNext(user, setYear, billnosAndFinanceCode, vtCode);
            result.put("success", "1");
        } catch(Exception e) {
            result.put("success", "0");
            result.put("result", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }

        return result;
    }

    /**
     * 单据撤销
     */
    @RequestMapping(value = "/doCommonRecall.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doCommonRecall(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        String setYear = request.getParameter("set_year"); //记账年度
        String vtCode = request.getParameter("vt_code"); // 凭证类型
        String subBillNos = request.getParameter("billNosAndFinanceCode");
        List<Map<String, Object>> billnosAndFinanceCode = JSONArray.fromObject(subBillNos.replaceAll(":null,", ":\"\","));
        try {
            // The recall is likewise made with the user's current action type left as is.
            ebankPayBusiness.doCommonRecall(user, setYear, billnosAndFinanceCode, vtCode);
            result.put("success", "1");
        } catch(Exception e) {
            result.put("success", "0");
            result.put("result", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 补录交易流水号
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/doBatchAgentBusinessNoNext.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doBatchAgentBusinessNoNext(HttpServletRequest request, HttpServletResponse response) {
        // Applies one entered transaction number to a batch of vouchers; the single-voucher
        // variant is doAgentBusinessNoNext below.
        Map<String, Object> result = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        String setYear = request.getParameter("set_year"); // 记账年度
        String agentBusinessNo = request.getParameter("agentBusinessNo"); // 补录的交易流水号
        String vtCode = request.getParameter("vt_code"); // 凭证类型
        // Despite the variable name, this reads billIdsAndFinanceCode, i.e. bill ids, not bill
        // numbers.
        String subBillNos = request.getParameter("billIdsAndFinanceCode");//付款凭证id集合

        List<Map<String, Object>> billIdsAndFinanceCode = JSONArray.fromObject(subBillNos.replaceAll(":null,", ":\"\","));
        // "NEXT" is set after the JSON is parsed; a parse failure throws before this point and
        // outside the try block.
        user.setActionType("NEXT");
        try {
            result = ebankPayBusiness.doBatchAgentBusinessNoNext(agentBusinessNo, billIdsAndFinanceCode, user, setYear, vtCode);
        } catch(Exception e) {
            // On failure the map holds only a Chinese message meaning transaction-number entry
            // failed, plus the cause.
            result.put("result", "补录交易流水号失败，具体原因：" + e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * Single-voucher entry of a transaction number: the bill is named by the plain bill_no and
     * finance_code parameters rather than a JSON array, and no action type is set.
     */
    @RequestMapping(value = "/doInputAgentBusinessNoNext.do",method=RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doAgentBusinessNoNext(HttpServletRequest request,HttpServletResponse response)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        String setYear = request.getParameter("set_year"); // 记账年度
        String vtCode = request.getParameter("vt_code"); // 凭证类型
        String agentBusinessNo = request.getParameter("agentBusinessNo");
        String billNo = request.getParameter("bill_no");
        String financeCode = request.getParameter("finance_code");

        try {
            ebankPayBusiness.doAgentBusinessNoNext(agentBusinessNo,billNo,financeCode, user, setYear, vtCode);
            // "flag" is a Boolean rather than the "1"/"0" strings used by the other workflow
            // endpoints; "result" carries a Chinese success or failure message.
            result.put("flag",true);
            result.put("result","交易流水号补录成功！");
        } catch (Exception e) {
            result.put("flag",false);
            result.put("result", "交易流水号补录失败，"+e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;

    }

    /**
     * 交易流水号撤销
     */
    @RequestMapping(value = "/doAgentBusinessNoRecall.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doAgentBusinessNoRecall(HttpServletRequest request, HttpServletResponse response) {
        // Recalls the transaction number of one bill identified by bill_no and finance_code; the
        // outcome is reported only as a Chinese text under "result".
        Map<String, Object> result = new HashMap<String, Object>();
        CurrentUser user = WfUserContext.getCurrentUser();
        String setYear = request.getParameter("set_year"); // 记账年度
        String vtCode = request.getParameter("vt_code"); // 凭证类型
        String billNo = request.getParameter("bill_no");
        String financeCode = request.getParameter("finance_code");
        try {
            ebankPayBusiness.doAgentBusinessNoRecall(billNo,financeCode, user, setYear, vtCode);
            // A fixed Chinese text meaning the recall succeeded; on failure the same key holds a
            // failure text followed by the exception message.
            result.put("result", "撤销成功");
        } catch(Exception e) {
            result.put("result", "撤销失败，"+ e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * Writes the export file directly to the response and returns nothing; errors inside the try
     * are only logged, so nothing is written when they occur.
     */
    @RequestMapping(value="/leadout.do", method = RequestMethod.POST)
    @ResponseBody
    public void leadout(HttpServletRequest request,HttpServletResponse response) throws Exception {
        String id = request.getParameter("id");
        String financeCode = request.getParameter("financeCode");
        String setYear = request.getParameter("set_year"); // 记账年度
        String code = request.getHeader("user-agent").toUpperCase();
        OutputStream out = null;
        try {
            // set_year must be numeric, since Integer.parseInt throws for a missing or non-numeric
            // value; that exception is caught below, logged, and no file is sent.
            Map<String, Object> returnMap=ebankPayBusiness.getBusinessCardPayExportMessage(id,financeCode,Integer.parseInt(setYear));
            // The business map is expected to hold the download name under "fileName" and the file
            // body as a string under "message".
            String fileName=(String) returnMap.get("fileName");
            String message = (String) returnMap.get("message");
            // The file body is sent as UTF-8 bytes.
            byte[] leadout = message.getBytes("UTF-8");
            if(leadout!=null){
                ServletContext servletContext = request.getSession().getServletContext();
                String mimeType = servletContext.getMimeType(fileName);
                response.setHeader("Content-Type", "application/octet-stream");
                // The file name is encoded as GB2312 bytes and then read back as ISO8859-1, one
                // char per byte, so the header carries the raw GB2312 bytes unchanged; a
                // two-character Chinese name becomes four Latin-1 characters in the header.
                response.addHeader( "Content-Disposition", "attachment;filename=" + new String((fileName).getBytes("gb2312"), "ISO8859-1") );
                response.setContentType("application/octet-stream");
                response.setCharacterEncoding("UTF-8");
                // The buffered stream wraps the servlet output; flush pushes the buffered bytes to
                // the response before the finally block closes it.
                out = new BufferedOutputStream(response.getOutputStream());
                out.write(leadout);
                out.flush();
            }
        } catch(Exception e) {
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        } finally {
            // Closing only when the stream was opened keeps the finally block from failing when
            // the export call threw before any output started.
            if(out != null)
                out.close();
        }
    }
}
