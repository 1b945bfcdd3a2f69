/*
 * Serves two POST endpoints that load report data for the logged-in user and add a report template
 * ("mould") to the reply. reportQuery takes one query condition, fetches data through the display
 * business service, and then looks up the template in the report config service by the returned
 * report_id and page number. multiReportQuery first gets the template and data source by report
 * sequence and finance code, then fetches data for a list of selected rows. On failure, both put
 * errorCode "-1" and the exception message into the map they hold.
 */
package gov.df.f_ebank.controller.report.reportDisplay;

import gov.df.f_ebank.api.report.reportConfig.IEBankReportConfig;
import gov.df.f_ebank.api.report.reportDisplay.IEBankReportDisplayBusiness;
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
@RequestMapping(value = "/df/f_ebank/reportDisplay")
public class EBankReportDisplayController {
	@Autowired
	public ILog log;

	@Autowired
	public IEBankReportDisplayBusiness reportBusiness;

	@Autowired
	private IEBankReportConfig eBankReportConfig;

	/**
	 * 查询报告
	 * @param request
	 * @param response
	 * @return
	 */
    @RequestMapping(value = {"/reportQuery.do"}, method={  RequestMethod.POST }  )
    @ResponseBody
    public Map<String, Object> reportQuery(HttpServletRequest request, HttpServletResponse response) {
        // Replaced by the service result on success; on failure the error keys go into whichever
        // map is held at that moment.
        Map<String, Object> result = new HashMap<String, Object>();
        WfUserContext.setRequest(request);
        CurrentUser user = WfUserContext.getCurrentUser();
        String queryWhere = request.getParameter("condition");
        String pageNo = request.getParameter("pageNo");

        // Rewrites ":null," to ":\"\"," before parsing, so {"a":null,"b":1} becomes
        // {"a":"","b":1}; a null that ends an object, as in {"a":null}, has no comma after it and
        // is left as it is.
        List<Map> queryWhereList = JSONArray.fromObject(queryWhere.replaceAll(":null,", ":\"\","));
        try {
            // Only the first condition object in the array is used.
            Map queryMap = queryWhereList.get(0);
            result = reportBusiness.getReportDataInfo(user, queryMap);
            String reportId = (String) result.get("report_id");
            // report_id comes from getReportDataInfo, so the template lookup has to follow the
            // data query.
            String reportMould = eBankReportConfig.queryMouldInfo(reportId,pageNo);
            result.put("mould", reportMould);
        } catch (Exception e) {
            result.put("errorCode", "-1");
            result.put("result", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }

	/**
	 * 批量查询报告
	 * @param request
	 * @param response
	 * @return
	 */
    @RequestMapping(value = {"/multiReportQuery.do"}, method={  RequestMethod.POST }  )
    @ResponseBody
    public Map<String, Object> multiReportQuery(HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<String, Object>();
        WfUserContext.setRequest(request);
        CurrentUser user = WfUserContext.getCurrentUser();
        String queryData = request.getParameter("selectedData");
        String pageNo = request.getParameter("pageNo");
        String reportSeq = request.getParameter("report_seq");
        String financeCode = request.getParameter("finance_code");

        // Same null-to-empty-string rewrite as in reportQuery, but the whole list is passed on,
        // not just its first element.
        List<Map> queryList = JSONArray.fromObject(queryData.replaceAll(":null,", ":\"\","));
        try {
        	// This first call supplies the template and the data_source that the data query below
        	// needs.
        	result = reportBusiness.getMouldbyReportId(user, reportSeq, financeCode );
        	String mould = (String)result.get("mould");
        	String data_source = (String)result.get("data_source");
            // Overwrites the first result, so of its keys only mould is carried over, put back on
            // the next line.
            result = reportBusiness.getMultiReportDataInfo(user, queryList, pageNo, data_source);
            result.put("mould", mould);
        } catch (Exception e) {
            result.put("errorCode", "-1");
            result.put("result", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return result;
    }
}
