/*
 * Serves report endpoints that turn client-posted JSON rows into generated report files for
 * preview or download, fetch paged report data and delete preview files. Each handler passes the
 * real work to the injected EBankReportInterface and returns a map serialized as JSON, in which
 * errorCode or flag keys tell success from failure. Caught errors are logged through ILog. Preview
 * and download both write their generated files under the web root's reportfile directory, and
 * closePreview is the call that asks the service to remove a preview file afterwards.
 */
package gov.df.f_ebank.controller.report;

import gov.df.f_ebank.api.report.EBankReportInterface;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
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
 * 报表公共Controller
 */
@Controller
@RequestMapping("/df/f_ebank/common/report")
public class EBankCommonReportController {


    /**
     * Generates report files and queries report data; every public handler below calls into it.
     */
    @Autowired
    private EBankReportInterface eBankReportInterface;
    /**
     * Receives each caught exception as its message followed by the full stack trace, tagged with
     * this class name.
     */
    @Autowired
    private ILog log;

    /**
     * 单据预览
     */
    @RequestMapping(value = "/previewFile.do", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> previewFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String realPath = request.getSession().getServletContext().getResource("/").getPath() + "reportfile" + File.separator;
        String fileName = request.getParameter("fileName");
        String isVoucher = request.getParameter("isVoucher");
        String datas = request.getParameter("datas");
        String pagesize = request.getParameter("pagesize");
        // Parses datas as a JSON array after rewriting null values followed by a comma into empty
        // strings, e.g. {"a":null,"b":1} becomes {"a":"","b":1}, while a null just before a
        // closing brace is left as is. A missing datas parameter throws here, outside the try, so
        // the exception leaves the method instead of producing errorCode 1.
        List dataList = JSONArray.fromObject(datas.replaceAll(":null,", ":\"\","));
        Map<String, Object> result = new HashMap<>();
        OutputStream out = null;
        try {
            // Only the returned file's name is used afterwards, so the file has to sit directly in
            // realPath for both paths built below to point at it.
            File newFile = eBankReportInterface.getReportFile(dataList, isVoucher, fileName, realPath, pagesize);

            Map htmlMap = new HashMap<>();
            // htmlString is the URL path the browser loads the preview from, while srcPath is the
            // same file's location on disk; errorCode 0 marks success.
            htmlMap.put("htmlString", "/reportfile/" +newFile.getName());
            htmlMap.put("srcPath", realPath +newFile.getName());
            result.put("errorCode", "0");
            result.put("data", htmlMap);
        } catch (Exception e) {
            // Any failure while generating the file reaches the client as errorCode 1 with the
            // exception message rather than as a thrown error.
            result.put("errorCode", "1");
            result.put("message", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
            return result;
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return result;
    }

    private static String getSispPath() {
        String classPaths = SessionUtil.class.getClassLoader().getResource("/").getPath();
        String[] pathParts = classPaths.split("/");
        String sispPath = "";
        // Splits the classpath root on slashes, then skips the empty first part and the last four
        // segments. For example /a/b/c/d/e/f/ splits into seven parts, so the loop runs for
        // indexes 1 and 2 and returns a/b/ with no leading slash.
        for (int i = 1; i < pathParts.length - 4; i++) {
            sispPath = sispPath + pathParts[i] + "/";
        }
        // 获取当前运行环境的tomcat应用下的目录WEBINF/classes
        // 根据上述目录获取整个sisp的应用部署目录
        return sispPath;
    }

    /**
     * 关闭预览销毁文件
     */
    @RequestMapping(value = "/closePreview.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> closePreview(HttpServletRequest request, String fileName) {
        Map<String, Object> result = new HashMap<>();
        try {
            // Spring binds fileName from the request parameter of the same name. errorCode 0 means
            // the service reported the file deleted, -1 means it returned false, and -2 means it
            // threw.
            if (eBankReportInterface.deletePreviewFile(fileName)) {
                result.put("errorCode", "0");
            } else {
                result.put("errorCode", "-1");
                result.put("message", "预览产生文件删除失败");
            }
        } catch (Exception e) {
            result.put("errorCode", "-2");
            result.put("message", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

    /**
     * 查询数据
     */
    @RequestMapping(value = "/getData.do", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> getData(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        try {
            String reportType = request.getParameter("reportType");
            String condition = request.getParameter("condition");
            String financeCode = request.getParameter("finance_code");
            String setYear = request.getParameter("set_year");
            String orderCondition = request.getParameter("order");
            String pageInfo = request.getParameter("pageInfo");
            FPaginationDTO pageSet = new FPaginationDTO();
            // DataTables-style requests page by row offset (start) and page size (length), while
            // other requests send pageInfo instead. An absent start or length counts as 0, and a
            // non-numeric value makes parseInt throw, which only the outer catch handles.
            if (request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))) {
                // start是数据条的开头位置，length是每页数据的长度
                int start = request.getParameter("start") == null ? 0 : Integer.parseInt(request.getParameter("start"), 10);
                int pageSize = request.getParameter("length") == null ? 0 : Integer.parseInt(request.getParameter("length"), 10);
                // Converts the row offset to a one-based page number: start 20 with length 10
                // gives page 3. A length of 0 avoids dividing by zero and selects page 1.
                int pageno = pageSize == 0 ? 1 : start / pageSize + 1;
                try {
                    pageSet.setPagecount(pageSize);
                    pageSet.setCurrpage(pageno);
                } catch (NumberFormatException e) {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                }
            } else {
                try {
                    // pageInfo has the form "pageSize,zeroBasedPage", so "20,0" sets 20 rows per
                    // page on page 1. A missing pageInfo, or one without a comma, throws an
                    // exception the inner catch does not cover, so the outer catch answers with
                    // flag false.
                    String[] pageArray = pageInfo.split(",");
                    pageSet.setPagecount(Integer.parseInt(pageArray[0]));
                    pageSet.setCurrpage(Integer.parseInt(pageArray[1]) + 1);
                } catch (NumberFormatException e) {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                }
            }
            // The service gets the raw condition and order strings together with the paging
            // settings, and returns a page of rows with a total row count.
            PageListBean pageListBean = eBankReportInterface.getData(reportType, condition, financeCode, setYear, pageSet, orderCondition);

            // The same total and row list go out under two sets of keys: recordsTotal,
            // recordsFiltered and data are the names a DataTables server-side response uses, and
            // totalElements and dataDetail repeat them. flag true with an empty result marks
            // success.
            result.put("recordsTotal", pageListBean.getTotalrows());
            result.put("recordsFiltered", pageListBean.getTotalrows());
            result.put("data", pageListBean.getDataList());
            result.put("totalElements", pageListBean.getTotalrows());
            result.put("dataDetail", pageListBean.getDataList());
            result.put("flag", true);
            result.put("result", "");
        }
        catch (Exception e){
            result.put("flag", false);
            String message = e.getMessage();
            // 针对sql没有表或视图，在控制台打印日志就行，在画面提示没有数据即可，其它异常需要在画面上提示原因
            if(message != null && (message.indexOf("表或视图不存在") != -1 || message.indexOf("ORA-00942") != -1)){
                log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                result.put("result", "该年度数据不存在");
            }
            else {
                log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                result.put("result", message);
            }
        }

        return result;
    }


    /**
     * 下载Excel 和 grd
     */
    @RequestMapping(value = "/download.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> download(HttpServletRequest request,
                                        HttpServletResponse response, String attach_id) {
        Map<String, Object> map = new HashMap<>();
        File file = null;
        try {
            // Builds the Excel or grd file first, in the same reportfile directory that
            // previewFile uses. Any failure here, including a missing datas parameter, returns
            // errorCode -1 before anything is written to the response.
            String realPath = request.getSession().getServletContext().getResource("/")
                    .getPath() + "reportfile" + File.separator;
            String reportMoudleName = request.getParameter("fileName");
            String datas = request.getParameter("datas");
            String pagesize = request.getParameter("pagesize");
            List dataList = JSONArray.fromObject(datas.replaceAll(":null,", ":\"\","));

            file = eBankReportInterface.getReportExcelFile(dataList, reportMoudleName, realPath,pagesize);
        } catch (Exception e1) {
            map.put("errorCode", "-1");
            map.put("errorMsg", "下载文件出现异常");
            log.error(this.getClass().getName(), e1.getMessage() + ExceptionUtils.getStackTrace(e1));
            return map;
        }
        FileInputStream in = null;
        OutputStream out = null;
        try {
            String fileName = file.getName();
            // A file name with no dot is rejected before the response stream is opened, so the
            // client still receives the JSON error map.
            if (fileName.lastIndexOf(".") == -1) {
                map.put("errorCode", "-1");
                map.put("errorMsg", "文件路径不正确！");
                return map;
            }
            out = response.getOutputStream();
            // Encodes the file name as GB2312 bytes and reads them back as ISO-8859-1, so the
            // header carries the raw GB2312 bytes of a Chinese file name unchanged.
            response.addHeader("Content-Disposition", "attachment;filename="
                    + new String(fileName.getBytes("gb2312"), "ISO8859-1"));
            response.setContentType("application/octet-stream");
            response.setCharacterEncoding("UTF-8");

            in = new FileInputStream(file);
            // Copies the file in 2048-byte chunks until read returns -1 at end of file.
            byte[] b = new byte[2048];
            int length;
            while ((length = in.read(b)) > 0) {
                out.write(b, 0, length);
            }
            out.flush();
        } catch (Exception e) {
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
            map.put("errorCode", "-1");
            map.put("errorMsg", "下载文件出现异常");
        }finally{
            // Closes the input and then the output. An IOException from either is logged and sets
            // errorCode -1 in the returned map.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                map.put("errorCode", "-1");
                map.put("errorMsg", "下载文件出现异常");
            }
        }
        return map;
    }
}
