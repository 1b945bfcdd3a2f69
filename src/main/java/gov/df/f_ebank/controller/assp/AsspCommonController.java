/*
 * Two GET endpoints under /df/assp. One turns a JSON list of bill rows into a voucher XML string
 * through the injected BO, using the rule code, region code and year from the request; the other
 * only looks up the current user and returns a fixed success message. Both report success as flag
 * true and failure as flag "ERROR" with the exception message.
 */
package gov.df.f_ebank.controller.assp;

import gov.df.f_ebank.api.assp.IAsspNormalBO;
import gov.df.f_ebank.util.common.EBankSimpleUtils;
import gov.df.fap.api.log.ILog;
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
 * 通用接口类
 * @ClassName: AsspCommonController
 */
@Controller
@RequestMapping("/df/assp")
public class AsspCommonController {

    @Autowired
    private ILog log;

    @Autowired
    private IAsspNormalBO asspNormalBO;

    /**
     * 组装报文XML数据（根据vtCode和提交的单号生成报文Xml并返回）
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/generalXMLDataBySetManager.do", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> generalXMLDataBySetManager(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // The returned user is discarded; the call is made only so any exception it raises
            // ends the request through the catch below.
            WfUserContext.getCurrentUser();
            // 报文生成规则编码
            String vtCode = request.getParameter("vtCode");
            // 区划编码
            String rgCode = request.getParameter("rgCode");
            // 会计年度
            String setYear = request.getParameter("setYear");
            String jsonStr = request.getParameter("subBillIds");
            // Rewrites ":null," to an empty string before parsing, the same conversion the agent
            // controller uses, so the bill rows carry no JSON nulls before a following field.
            List subRows = JSONArray.fromObject(jsonStr.replaceAll(":null,", ":\"\","));
            // Passes an empty WhereObject, the rows' "bill_no" keys as gathered by
            // EBankSimpleUtils.getKeys, and false as the last argument.
            String voucherXml = asspNormalBO.generalXMLDataBySetManager(vtCode, rgCode, setYear, new WhereObject(), EBankSimpleUtils.getKeys(subRows, "bill_no"), false);
            result.put("voucherXml", voucherXml);
            // 返回成功信息
            result.put("flag", true);
            result.put("result", "组装报文成功！");
        } catch (Exception e) {
            log.error(getClass().getName(), e.getMessage()
                    + ExceptionUtils.getStackTrace(e));

            // On failure flag is the string "ERROR" rather than boolean false, so clients must
            // handle both types.
            result.put("flag", "ERROR");
            result.put("result", e.getMessage());
        }
        return result;
    }

    /**
     * 获取印章信息（仅校验当前用户）
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/getStampInfoByMenuId.do", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> getStampInfoByMenuId(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // No stamp data is looked up or returned; success only shows that the user lookup did
            // not throw.
            WfUserContext.getCurrentUser();
            result.put("flag", true);
            result.put("result", "获取印章信息成功！");
        } catch (Exception e) {
            log.error(getClass().getName(), e.getMessage()
                    + ExceptionUtils.getStackTrace(e));

            result.put("flag", "ERROR");
            result.put("result", e.getMessage());
        }
        return result;
    }
}
