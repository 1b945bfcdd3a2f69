/*
 * Maps voucher-type management requests under /df/ebankVoucherManage to an injected business
 * object and returns its result maps as JSON. Most handlers first flatten the request parameters
 * through showParams and hand that map to the business object unchanged. findAllBillandPosition
 * also appends a root tree node to the returned element list. creSynBillAndPosition passes the raw
 * request and response instead, and initBillTypeList forwards only the financeCode value. No
 * handler catches exceptions, so business-layer failures propagate to Spring.
 */
package gov.df.f_ebank.controller.voucherTypeManage;

import gov.df.f_ebank.api.voucherTypeManage.IEBankVoucherTypeManage;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/df/ebankVoucherManage")
public class EBankVoucherTypeManageController {
	@Autowired
	private IEBankVoucherTypeManage eBankVoucherTypeManageOperationBO;

	/**
	 * Keeps only parameters with exactly one non-empty value, so the query a=1&a=2&b=&c=3 yields
	 * {c=3}: repeated and blank parameters are dropped as if absent.
	 */
	private Map<String,Object> showParams(HttpServletRequest request){
		Map map = new HashMap();
		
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

	/**
	 * Lets the business object be set by hand as well as through field injection.
	 */
	public void seteBankVoucherTypeManageOperationBO(
			IEBankVoucherTypeManage eBankVoucherTypeManageOperationBO) {
		this.eBankVoucherTypeManageOperationBO = eBankVoucherTypeManageOperationBO;
	}
	
	/**
	 * 获取凭证类型列表,Ajax请求
	 * @param request
	 * @param response
	 * @return
	 */
	@SuppressWarnings("all")
    @RequestMapping(value = "/findAllBillandPosition.do", method = RequestMethod.GET)
    @ResponseBody
	public Map<String,Object> findAllBillandPosition(HttpServletRequest request,HttpServletResponse response){
		Map<String,Object> mapParams = showParams(request);
		
		Map<String,Object> map = eBankVoucherTypeManageOperationBO.findAllBillandPosition(mapParams);
		
		// Builds a root node whose chr_id is the literal string "null" and whose parent_id is
		// empty, so the list shown to the client gains a top-level "凭证类型" entry.
		Map<String,String> voucherInfo = new HashMap<String,String>();
		voucherInfo.put("chr_id", "null");
		voucherInfo.put("show_name", "凭证类型");
		voucherInfo.put("parent_id", "");
		// Requires the business object to put a modifiable list under "eleList"; the root node is
		// added to that same list and stored back under the same key.
		List list = (List) map.get("eleList");
		list.add(voucherInfo);
		map.put("eleList", list);
		
		return map;
	}
	
	/**
	 * 删除凭证类型
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/delElebillInfo.do", method = RequestMethod.POST)
    @ResponseBody
	public Map<String,Object> delElebillInfo(HttpServletRequest request,HttpServletResponse response){
		Map<String,Object> mapParams = showParams(request);
		
		Map<String,Object> map = eBankVoucherTypeManageOperationBO.delElebillInfo(mapParams);
		
		return map;
	}
	
	/**
	 * 保存或修改凭证类型
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/saveOrUpdateElebillInfo.do", method = RequestMethod.POST)
    @ResponseBody
	public Map<String,Object> saveOrUpdateElebillInfo(HttpServletRequest request,HttpServletResponse response){
		Map<String,Object> mapParams = showParams(request);
		
		Map<String,Object> map = eBankVoucherTypeManageOperationBO.saveOrUpdateElebillInfo(mapParams);
		
		return map;
	}
	
	/**
	 * 同步电子凭证类型
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/creSynBillAndPosition.do", method = RequestMethod.POST)
    @ResponseBody
	public Map<String,Object> creSynBillAndPosition(HttpServletRequest request,HttpServletResponse response){
		// Unlike the other handlers, this one skips showParams, so the business object reads
		// parameters itself and may also write to the response.
		Map<String,Object> map = eBankVoucherTypeManageOperationBO.creSynBillAndPosition(request, response);
		
		return map;
	}
	
	/**
	 * 电子凭证类型初始化
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/initBillTypeList.do", method = RequestMethod.GET)
    @ResponseBody
	public Map<String,Object> initBillTypeList(HttpServletRequest request,HttpServletResponse response){
		// financeCode is null when the parameter is missing, empty or repeated, because showParams
		// drops those cases.
		String financeCode = (String) showParams(request).get("financeCode");
		
		Map<String,Object> map = eBankVoucherTypeManageOperationBO.initBillTypeList(financeCode);
		
		return map;
	}
}
