/*
 * Maps stamp-configuration requests onto the injected IEBankStampConf service: listing menus,
 * reading the stamp bound to a menu and address for a finance code, updating that binding, and
 * listing addresses for a menu. Each handler copies named string parameters, passes them straight
 * through, and returns the service map as the JSON body. There is no error wrapping, so service
 * exceptions reach Spring's exception handling.
 */
package gov.df.f_ebank.controller.config.stampConf;

import gov.df.f_ebank.api.stampConf.IEBankStampConf;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/df/f_ebank/stampConf")
public class EbankStampConfController {
	@Autowired
	private IEBankStampConf eBankStampConf;
	
	/**
	 * Served on GET, while the other three endpoints accept only POST.
	 */
	@RequestMapping(value="/findAllMenus.do" ,method=RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> initMenu(HttpServletRequest request, HttpServletResponse response){
		// A null from the service becomes a null response body.
		Map<String, Object> map = eBankStampConf.getMenus();
		return map;
	}
	
	@RequestMapping(value="/selectStampByMenuAddr.do",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> selectStampByMenuAddr(HttpServletRequest request, HttpServletResponse response){
		// Absent parameters are passed on as null; nothing is validated at this layer.
		String menuId = request.getParameter("menuId");
		String addrId = request.getParameter("addrId");
		String financeCode = request.getParameter("financeCode");
		Map<String,Object> map = eBankStampConf.getStampByMenuAddr(menuId, addrId,financeCode);		
		return map;
	}
	
	@RequestMapping(value="/updateMenuAddrStampFinance.do",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> updateMenuAddrStampFinance(HttpServletRequest request, HttpServletResponse response){
		String menuId = request.getParameter("menuId");
		String addrId = request.getParameter("addrId");
		String stampId = request.getParameter("stampId");
		String financeCode = request.getParameter("financeCode");
		String flag = request.getParameter("flag");
		// flag is forwarded as received; this controller gives it no meaning of its own.
		Map<String,Object> map = eBankStampConf.updateMenuAddrStampFinance(menuId, addrId, stampId,financeCode,flag);
		
		return map;
	}
	
	@RequestMapping(value="/getAddrByMenuIdFinance.do",method=RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> getAddrByMenuIdFinance(HttpServletRequest request, HttpServletResponse response){
		String menuId = request.getParameter("menuId");
		String financeCode = request.getParameter("financeCode");
		// If btnId is absent, null is passed to the service.
		String btnId = request.getParameter("btnId");
		Map<String,Object> map = eBankStampConf.getAddrByMenuIdFinance(menuId,financeCode,btnId);
		
		return map;
		
	}
	
}
