/*
 * Spring MVC controller for maintaining finance organisation records that pair treasury codes with
 * finance codes, backed by the injected IEBankFinanceOrgManage service. The write endpoints read
 * each field by name from the request and call one service method. They answer with a map whose
 * "result" starts as "success" and is overwritten with "fail", plus a "reason", if the call
 * throws. The listing endpoint is the only GET and returns the service's list directly, with no
 * catch around it.
 */
package gov.df.f_ebank.controller.config.financeOrgManage;

import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;
import gov.df.fap.api.log.ILog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 描述: 国库机构码与财政机构码的对应关系配置
 */
@Controller
@RequestMapping(value = "/df/f_ebank/financeOrgManage/")
public class EBankFinanceOrgManageController {

	@Autowired
	private ILog log;
	
	/**
	 * All reads and writes go through this service; the controller keeps no state between
	 * requests.
	 */
	@Autowired
	private IEBankFinanceOrgManage ebankFinanceOrgManageBO;
	
	@SuppressWarnings("unchecked")
	@ResponseBody
	@RequestMapping(value ="/getAllFinanceOrgs.do", method = RequestMethod.GET)
	public List getAllFinanceOrgs(HttpServletRequest request, HttpServletResponse response) {
		// There is no try/catch here, so a service exception propagates to Spring's own error
		// handling instead of producing a result map.
		return ebankFinanceOrgManageBO.getAllFinanceOrgs();
	}
	
	/**
	 * 新增财政机构的数据
	 * 
	 */
	@SuppressWarnings("rawtypes")
	@ResponseBody
	@RequestMapping(value = "/saveFinanceOrg.do", method = RequestMethod.POST)
	public Map saveFinanceOrg(HttpServletRequest request, HttpServletResponse response){
		// Parameters are read as given; a missing one is passed on as null, and any checking is
		// left to the service.
		String orgCode = request.getParameter("orgCode");
		String orgName = request.getParameter("orgName");
		String enabled = request.getParameter("enabled");
		String financeOrg = request.getParameter("financeOrg");
		String financeCode = request.getParameter("financeCode");
		String treNo = request.getParameter("treNo");
		String treOrgNo = request.getParameter("treOrgNo");
		String isClear = request.getParameter("isClear");
		Map<String,Object> map = new HashMap<String,Object>();  
        map.put("result","success");
        try{
        	// Arguments follow the service signature, not the read order above: financeCode comes
        	// after treNo and treOrgNo. Because all of them are Strings, a reorder would put
        	// values in the wrong fields without a compile error.
        	ebankFinanceOrgManageBO.insertFinanceOrg( orgCode,  orgName, enabled,
        			 financeOrg,  treNo,  treOrgNo,financeCode,isClear);
        }catch(Exception e){
        	map.put("result","fail");
        	// A column-width overflow (ORA-12899 or "值太大") gets a fixed message under "reason".
        	if (e.getMessage() != null && (e.getMessage().indexOf("ORA-12899") != -1||e.getMessage().indexOf("值太大")!=-1)) {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				map.put("reason", "存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
			}else{
				map.put("reason", e.getMessage());
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			}
        }
		return map;
	}
	
	
	/**
	 * 更新财政机构的状态
	 * 
	 */
	@SuppressWarnings("rawtypes")
	@ResponseBody
	@RequestMapping(value = "/modifyFinanceOrgStatus.do", method = RequestMethod.POST)
	public Map modifyFinanceOrgStatus(HttpServletRequest request, HttpServletResponse response){
		String orgCode = request.getParameter("orgCode");
		String enabled = request.getParameter("enabled");
		Map<String,Object> map = new HashMap<String,Object>();  
        map.put("result","success");
        try{
        	// The service returns a count that is sent back as "num", while "result" stays
        	// "success" even when that count is zero, so callers must check num to know whether
        	// any row changed.
        	int num = ebankFinanceOrgManageBO.modifyFinanceOrgStatus(orgCode, enabled);   
        	map.put("num", num);
        }catch(Exception e){
        	map.put("result","fail");
        	map.put("reason", e.getMessage());
        	log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
		return map;
	}
	
	
	
	
	/**
	 * 删除一条财政机构的数据
	 * 
	 */
	@SuppressWarnings("rawtypes")
	@ResponseBody
	@RequestMapping(value = "/deleteFinanceOrg.do", method = RequestMethod.POST)
	public Map deleteFinanceOrg(HttpServletRequest request, HttpServletResponse response){
		String orgCode = request.getParameter("orgCode");
		Map<String,Object> map = new HashMap<String,Object>();  
        map.put("result","success");
        try{
        	// Success means only that deleteFinanceOrg did not throw; an orgCode matching nothing
        	// still reports "success" unless the service throws for it.
        	ebankFinanceOrgManageBO.deleteFinanceOrg(orgCode);   
        }catch(Exception e){
        	map.put("result","fail");
        	map.put("reason", e.getMessage());
        	log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));  
        }
		return map;
	}
	
	/**
	 * 描述: 更新某个财政机构的字段值
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	@ResponseBody
	@RequestMapping(value = "/modifyFinanceOrg.do", method = RequestMethod.POST)
	public Map modifyFinanceOrg(HttpServletRequest request, HttpServletResponse response) {
		String orgCode = request.getParameter("orgCode");
		String orgName = request.getParameter("orgName");
		String financeOrg = request.getParameter("financeOrg");
		String treNo =request.getParameter("treNo");
		String treOrgNo = request.getParameter("treOrgNo");
		String enabled = request.getParameter("enabled");
		String isClear = request.getParameter("isClear");
		Map<String,Object> map = new HashMap<String,Object>();  
        map.put("result","success");
        try{
        	// financeCode is neither read nor passed, so this endpoint sends no finance code to
        	// the service.
        	ebankFinanceOrgManageBO.modifyFinanceOrg(orgCode, orgName,enabled, financeOrg, treNo, treOrgNo,isClear);   
        }catch(Exception e){
        	map.put("result","fail");
        	// Same overflow check as saveFinanceOrg, returning the fixed hint under "reason"
        	// instead of the database text.
        	if (e.getMessage() != null && (e.getMessage().indexOf("ORA-12899") != -1||e.getMessage().indexOf("值太大")!=-1)) {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				map.put("reason", "存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
			}else{
				map.put("reason", e.getMessage());
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			}
        }
		return map;
	}
}
