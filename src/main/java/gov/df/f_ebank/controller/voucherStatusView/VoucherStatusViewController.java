/*
 * Serves a POST endpoint that reads four voucher-identifying request parameters, asks the injected
 * voucher status service for an integer status, and answers with a JSON map. The map always has a
 * boolean "flag" and a "result": on success the flag is true and the result is the status; on any
 * exception the flag is false, the result is the exception message, and the message plus stack
 * trace is logged.
 */
package gov.df.f_ebank.controller.voucherStatusView;

import gov.df.f_ebank.api.voucherStatusView.IVoucherStatusView;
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

@Controller
@RequestMapping("/df/f_ebank/voucherStatusView")
public class VoucherStatusViewController {
    @Autowired
    private ILog log;
    
    @Autowired
    private IVoucherStatusView voucherStatusView;
    
    @RequestMapping(value = "/getVoucherStatus.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getVoucherStatus(HttpServletRequest request, HttpServletResponse response){
        Map<String, Object> result  = new HashMap<String, Object>();
        
        try {
            String voucherNo=request.getParameter("voucher_no");
            
            String financeCode=request.getParameter("finance_code");
            
            String setYear=request.getParameter("set_year");
            
            String vtCode=request.getParameter("vt_code");
            
            // The service takes the values in the order finance code, year, type, number, which
            // differs from the order they are read; a parameter absent from the request is passed
            // as null.
            int status = voucherStatusView.getVoucherStatus(financeCode, setYear, vtCode, voucherNo);
            
            result.put("flag", true);
            
            result.put("result", status);
            
        } catch (Exception e) {
            // Errors are reported in the response body rather than rethrown, so the client always
            // receives a normal response and must check "flag".
            result.put("flag", false);
            
            result.put("result", e.getMessage());
            
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        
        return result;
    }
}
