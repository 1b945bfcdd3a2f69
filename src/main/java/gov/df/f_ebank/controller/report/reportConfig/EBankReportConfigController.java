/*
 * Exposes report configuration endpoints for report records, their per-page moulds, and grd file
 * export and import. Each handler copies request parameters, sometimes into a params map, and
 * hands them to the injected IEBankReportConfig. Eight handlers start the reply map with result
 * success and overwrite it when an exception occurs, using either the exception message or the
 * string false, and log the stack trace. saveOrUpdateReportInfo instead returns the service's own
 * map. Mould calls carry reportId and, except for the count query, pageNo.
 */
package gov.df.f_ebank.controller.report.reportConfig;

import gov.df.f_ebank.api.report.reportConfig.IEBankReportConfig;
import gov.df.fap.api.log.ILog;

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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 电子资金支付平台报表配置Controller
 */
@Controller
@RequestMapping("/df/f_ebank/reportConfig")
public class EBankReportConfigController {

    /**
     * Does the work behind every endpoint here; this controller only adapts HTTP parameters to it.
     */
    @Autowired
    private IEBankReportConfig eBankReportConfig;
    @Autowired
    private ILog log;

    /**
     * 保存或修改报表配置信息
     */
    @RequestMapping(value = "/saveOrUpdateReportInfo.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> saveOrUpdateReportInfo(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> params  = new HashMap<>();
        params.put("editType", request.getParameter("editType"));
        params.put("reportCode", request.getParameter("reportCode"));
        params.put("reportName", request.getParameter("reportName"));
        params.put("dataSource", request.getParameter("dataSource"));
        // The request sends report_id, but the value is passed to the service under the key
        // reportId.
        params.put("reportId", request.getParameter("report_id"));
        params.put("financeCode", request.getParameter("financeCode"));

        // There is no try/catch here, so a service exception propagates out of the handler instead
        // of becoming a result entry. On success the service's map is returned as the response
        // unchanged.
        Map<String, Object> map = eBankReportConfig.saveOrUpdateReportInfo(params);
        return map;
    }

    /**
     * 删除报表配置信息
     */
    @RequestMapping(value = "/deleteReportInfo.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deleteReportInfo(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<>();
        String report_id = request.getParameter("report_id");
        // result is preset to success and replaced by the exception message only if the delete
        // throws.
        map.put("result", "success");
        try {
            eBankReportConfig.deleteReportInfo(report_id);
        } catch (Exception e) {
            map.put("result", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return map;
    }

    /**
     * 保存模板信息
     */
    @RequestMapping(value = "/saveMouldInfo.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> saveMouldInfo(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "success");
        Map<String, Object> params = new HashMap<>();
        // mouldNum, reportId and pageNo are forwarded as raw strings, and each is null when its
        // parameter is absent.
        params.put("mouldNum", request.getParameter("mouldNum"));
        params.put("reportId", request.getParameter("reportId"));
        params.put("pageNo", request.getParameter("pageNo"));
        try {
            eBankReportConfig.saveMouldInfo(params);
        } catch (Exception e) {
            map.put("result", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return map;
    }
    /**
     * 根据报表ID查询页数
     */
    @RequestMapping(value = "/queryMouldCountByReportId.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> queryMouldCountByReportId(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "success");
        String reportId = request.getParameter("reportId");

        try {
            // The count is the size of the report's mould list, so a report with no moulds gives
            // 0. The count is put in the map only when the query succeeds.
            int count = eBankReportConfig.queryMouldByReportId(reportId).size();
            map.put("count", count);
        }catch (Exception e){
            map.put("result",e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return map;
    }
    /**
     * 模板配置-编辑模板-回显数据
     */
    @RequestMapping(value = "/queryMouldInfo.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> queryMouldInfo(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "success");
        String reportId = request.getParameter("reportId");
        String pageNo = request.getParameter("pageNo");

        try {
            // Fetches the mould for one report page as a string for the editor to show. On failure
            // result becomes the string false and no mould key is set.
            String reportMould = eBankReportConfig.queryMouldInfo(reportId, pageNo);
            map.put("mould", reportMould);
        } catch (Exception e) {
            map.put("result", "false");
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return map;
    }

    /**
     * 保存模板信息
     */
    @RequestMapping(value = "/saveMould.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> saveMould(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "success");
        Map<String, Object> params = new HashMap<>();
        params.put("mould", request.getParameter("mould"));
        params.put("reportId", request.getParameter("reportId"));
        params.put("pageNo", request.getParameter("pageNo"));
        try {
            eBankReportConfig.saveMould(params);
        } catch (Exception e) {
            // Unlike saveMouldInfo, which reports the exception message, this handler signals
            // failure with the string false.
            map.put("result", "false");
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return map;
    }

    /**
     * 按页码删除报表模板
     */
    @RequestMapping(value = "/deleteReportMouldByPageNo.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> deleteReportMouldByPageNo(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<>();

        map.put("result", "success");
        Map<String, Object> params = new HashMap<>();
        params.put("reportId", request.getParameter("reportId"));
        params.put("pageNo", request.getParameter("pageNo"));
        try {
            // Deletes the mould identified by the reportId and pageNo pair; a failure sets result
            // to false.
            eBankReportConfig.deleteReportMouldByPageNo(params);
        } catch (Exception e) {
            map.put("result", "false");
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return map;
    }

    /**
     * 导出报表信息
     */
    @RequestMapping(value = "/expReportInfo.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> expReportInfo(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "success");

        String reportId = request.getParameter("reportId");
        try {
            // The exported report comes back as a string and is placed under data. Errors put the
            // exception message in result instead.
            String reportInfo = eBankReportConfig.expReportInfo(reportId);
            map.put("data", reportInfo);
        } catch (Exception e) {
            map.put("result", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return map;
    }

    /**
     * 导入报表信息
     */
    @RequestMapping(value = "/impReportInfo.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> impReportInfo(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "success");
        try {
            request.setCharacterEncoding("UTF-8");
            // The cast needs Spring's multipart support to have wrapped the request. A plain
            // request throws ClassCastException, which the catch below turns into an import
            // failure.
            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest ) request;
            MultipartFile reportFile = multipartRequest.getFile("imgFile");
            String originalFilename = reportFile.getOriginalFilename();
            // Only the name's suffix is checked, case-sensitively and without a dot: report.grd
            // and xgrd pass, while report.GRD fails and returns result false with a format error.
            boolean endsWith = originalFilename.endsWith("grd");
            if (!endsWith) {
                map.put("result", "false");
                map.put("error", "文件格式不正确！");
                return map;
            }
            // The whole upload is read into memory and handed to the service together with
            // finance_code.
            byte[] bytes = reportFile.getBytes();
            String financeCode = request.getParameter("finance_code");
            // The service receives the reply map and its return value replaces it, so the service
            // decides the final result and error entries.
            map = eBankReportConfig.impReportInfo(bytes, financeCode, map);
        } catch (Exception e) {
            map.put("result", "false");
            map.put("error", "导入失败！");
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return map;
    }

}
