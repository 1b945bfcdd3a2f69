/*
 * Exposes Spring MVC POST endpoints under /df/f_ebank/billStampSend that sign, save and send
 * electronic vouchers by handing each request to the injected IAsspNormalBO. Every handler reads
 * set_year, vtCode and the billnosAndFinanceCode JSON array from request parameters, takes the
 * user from WfUserContext, calls one service method, and returns the result map as the JSON body.
 * All handlers except doAgainSend.do and doAgainSendPBToCB.do set the user's action type to NEXT
 * before that call. Failures are logged through ILog; the two PB-to-CZ handlers then return an
 * empty map, while the rest return is_success "0" with an error_msg.
 */
package gov.df.f_ebank.controller.billStampSend;

import gov.df.f_ebank.api.assp.IAsspNormalBO;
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

/**
 * The class-level path prefixes each method path, so this endpoint is
 * /df/f_ebank/billStampSend/doSignSend.do; the singleton keeps no per-request state in fields,
 * only the two injected collaborators.
 */
@Controller
@RequestMapping(value = "/df/f_ebank/billStampSend")
public class EBankBillStampSendController {

    // 注入assp对象
    @Autowired
    private IAsspNormalBO assp;
    //注入log对象
    @Autowired
    private ILog log;


    /**
     * 电子凭证签章并发送至财政，出错时返回空结果
     *
     * @param request  请求
     * @param response 响应
     * @return 处理结果
     */
    @RequestMapping(value = "/doSignSend.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doSignSendPBToCZ(HttpServletRequest request, HttpServletResponse response) {
        // This empty map is what the client receives if the service call throws, because the catch
        // below only logs.
        Map<String, Object> result = new HashMap<>();
        // 当前操作用户
        CurrentUser user = WfUserContext.getCurrentUser();
        // 设置节点是同意状态
        user.setActionType("NEXT");
        // 电子凭证签名发送的必要信息
        String set_year = request.getParameter("set_year");
        String vtCode = request.getParameter("vtCode");
        String isFlow = request.getParameter("isFlow");
        //billnosAndFinanceCode 票据号及财政编码数组
        String subBillIds = request.getParameter("billnosAndFinanceCode");
        // Rewrites a null that is followed by a comma into an empty string before parsing, e.g.
        // {"billno":null,"code":"1"} becomes {"billno":"","code":"1"}; a null that is the last
        // value before "}" is left untouched. If the parameter is absent, subBillIds is null and
        // replaceAll throws here, outside the try, so the exception escapes the method.
        List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        try {
            // isFlow maps to true only for the exact string "1"; null, "true" or "0" all give
            // false. The user id is passed separately alongside the user object.
            result = assp.signAndSaveAndSendFromPBToCZ(user, billnosAndFinanceCode, user.getUserId(), set_year, vtCode, "1".equals(isFlow));
        } catch (Exception e) {
            // The message and full stack trace go into one log entry, and result stays the empty
            // map created above.
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 重新发送
     */
    @RequestMapping(value = "/doAgainSend.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doAgainSendPBToCZ(HttpServletRequest request, HttpServletResponse response) {
        // Unlike the signing handlers, this one does not set the action type to NEXT.
        Map<String, Object> result = new HashMap<>();
        // Everything, parsing included, sits inside the try, so a missing parameter is caught and
        // logged and the caller gets an empty map.
        try {
            CurrentUser user = WfUserContext.getCurrentUser();
            String set_year = request.getParameter("set_year");
            String vtCode = request.getParameter("vtCode");
            String subBillIds = request.getParameter("billnosAndFinanceCode");
            //billnosAndFinanceCode 票据号及财政编码数组
            List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
            result = assp.reSendNoticeBySendVoucherForPBToCZ(user, billnosAndFinanceCode, user.getUserId(), set_year, vtCode);
        } catch (Exception e) {
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * Same flow as doAgainSend.do, but the catch builds an explicit failure map instead of
     * returning an empty one.
     */
    @RequestMapping(value = "/doAgainSendPBToCB.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doAgainSendPBToCB(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        try {
            CurrentUser user = WfUserContext.getCurrentUser();
            String set_year = request.getParameter("set_year");
            String vtCode = request.getParameter("vtCode");
            String subBillIds = request.getParameter("billnosAndFinanceCode");
            //billnosAndFinanceCode 票据号及财政编码数组
            List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
            result = assp.reSendNoticeBySendVoucherForPBToCB(user, billnosAndFinanceCode, user.getUserId(), set_year, vtCode);
        } catch (Exception e) {
            // Since the service call threw before assigning, result is still the fresh map, so the
            // response holds only is_success and error_msg.
            result.put("is_success", "0");
            result.put("error_msg", "发送失败");
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 重新发送
     */
    @RequestMapping(value = "/doSendCBToPB.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doSendCBToPB(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        CurrentUser user = WfUserContext.getCurrentUser();
        // The only resend handler that marks the action as NEXT before calling the service.
        user.setActionType("NEXT");
        String set_year = request.getParameter("set_year");
        String vtCode = request.getParameter("vtCode");
        String subBillIds = request.getParameter("billnosAndFinanceCode");
        //billnosAndFinanceCode 票据号及财政编码数组
        List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        try {
            result = assp.reSendNoticeBySendVoucherForCBToPB(user, billnosAndFinanceCode, user.getUserId(), set_year, vtCode);
        } catch (Exception e) {
            // Uses the same is_success/error_msg keys as the other CB and PB handlers, so the
            // client can check one field for every endpoint.
            result.put("is_success", "0");
            result.put("error_msg", "发送失败");
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 签章并发送
     */
    @RequestMapping(value = "/doSignSendPBToCB.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doSignSendPBToCB(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        // 当前操作用户
        CurrentUser user = WfUserContext.getCurrentUser();
        user.setActionType("NEXT");
        // 电子凭证签名发送的必要信息
        String set_year = request.getParameter("set_year");
        String vtCode = request.getParameter("vtCode");
        // Read as a string and only tested against "1" at the call, so any other value runs with
        // the flag off.
        String isFlow = request.getParameter("isFlow");
        //billnosAndFinanceCode 票据号及财政编码数组
        String subBillIds = request.getParameter("billnosAndFinanceCode");
        List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        try {
            // On success the service's own map is returned as is; this controller adds no keys.
            result = assp.signAndSaveAndSendFromPBToCB(user, billnosAndFinanceCode, user.getUserId(), set_year, vtCode, "1".equals(isFlow));
        } catch (Exception e) {
            result.put("is_success", "0");
            result.put("error_msg", "签章发送失败");
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 仅签章保存
     */
    @RequestMapping(value = "/doSignOnly.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doSignOnly(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        // 当前操作用户
        CurrentUser user = WfUserContext.getCurrentUser();
        // Set even though this path only signs and saves; the service receives the same
        // NEXT-marked user as the send paths.
        user.setActionType("NEXT");
        // 电子凭证签名发送的必要信息
        String set_year = request.getParameter("set_year");
        String vtCode = request.getParameter("vtCode");
        String isFlow = request.getParameter("isFlow");
        //billnosAndFinanceCode 票据号及财政编码数组
        String subBillIds = request.getParameter("billnosAndFinanceCode");
        List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        try {
            // Reuses the sign-and-send error text on failure, so the client cannot tell from
            // error_msg alone that this was a sign-only call.
            result = assp.signAndSaveFromPBToCB(user, billnosAndFinanceCode, user.getUserId(), set_year, vtCode, "1".equals(isFlow));
        } catch (Exception e) {
            result.put("is_success", "0");
            result.put("error_msg", "签章发送失败");
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 签章并发送
     */
    @RequestMapping(value = "/doSendSignFromCBToPB.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> sendSignFromCBToPB(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        // 当前操作用户
        CurrentUser user = WfUserContext.getCurrentUser();
        user.setActionType("NEXT");
        // 电子凭证签名发送的必要信息
        String set_year = request.getParameter("set_year");
        String vtCode = request.getParameter("vtCode");
        String isFlow = request.getParameter("isFlow");
        //billnosAndFinanceCode 票据号及财政编码数组
        String subBillIds = request.getParameter("billnosAndFinanceCode");
        List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        try {
            // Direction here is CB to PB, the reverse of doSignSendPBToCB.do, but the parameters
            // and the isFlow handling are identical.
            result = assp.sendSignFromCBToPB(user, billnosAndFinanceCode, user.getUserId(), set_year, vtCode, "1".equals(isFlow));
        } catch (Exception e) {
            result.put("is_success", "0");
            result.put("error_msg", "签章发送失败！");
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * Adds a des parameter to the PB-to-CZ sign-and-send flow and, unlike doSignSend.do, reports
     * failures through the is_success/error_msg map.
     */
    @RequestMapping(value = "/doSignAndSendToCzWithDes.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doSignAndSendToCzWithDes(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        // 当前操作用户
        CurrentUser user = WfUserContext.getCurrentUser();
        user.setActionType("NEXT");
        // 电子凭证签名发送的必要信息
        String set_year = request.getParameter("set_year");
        String vtCode = request.getParameter("vtCode");
        // Passed to the service unchanged; if the client omits it, the service receives null.
        String des = request.getParameter("des");
        String isFlow = request.getParameter("isFlow");
        //billnosAndFinanceCode 票据号及财政编码数组
        String subBillIds = request.getParameter("billnosAndFinanceCode");
        List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        try {
            // des sits between vtCode and the isFlow flag in the argument list, unlike the other
            // sign calls.
            result = assp.signAndSaveAndSendFromPBToCZAsCB(user, billnosAndFinanceCode, user.getUserId(), set_year, vtCode, des, "1".equals(isFlow));
        } catch (Exception e) {
            result.put("is_success", "0");
            result.put("error_msg", "签章发送失败");
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * Resend in the CB-to-CZ direction; it sets NEXT like the signing handlers and has no isFlow
     * parameter.
     */
    @RequestMapping(value = "/doSendCBToCZ.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> doSendCBToCZ(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        // 当前操作用户
        CurrentUser user = WfUserContext.getCurrentUser();
        user.setActionType("NEXT");
        // 电子凭证签名发送的必要信息
        String set_year = request.getParameter("set_year");
        String vtCode = request.getParameter("vtCode");
        //billnosAndFinanceCode 票据号及财政编码数组
        String subBillIds = request.getParameter("billnosAndFinanceCode");
        List billnosAndFinanceCode = JSONArray.fromObject(subBillIds.replaceAll(":null,", ":\"\","));
        try {
            // Any exception from the service, checked or not, ends in the failure map below;
            // parsing errors above it do not.
            result = assp.reSendNoticeBySendVoucherForCBToCZ(user, billnosAndFinanceCode, user.getUserId(), set_year, vtCode);
        } catch (Exception e) {
            result.put("is_success", "0");
            result.put("error_msg", "发送失败");
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }
}
