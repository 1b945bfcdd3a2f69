/*
 * Backs the bank institution maintenance pages under /df/f_ebank/bankManage through the injected
 * IEBankManage service. findAllBank adds one fixed entry to the service's eleList.
 * saveOrUpdateBankInfo maps form field names onto service keys. delElebankInfo reports the outcome
 * in result.
 */
package gov.df.f_ebank.controller.config.bankManage;

import gov.df.f_ebank.api.bankManage.IEBankManage;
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

@Controller
@RequestMapping(value = "/df/f_ebank/bankManage")
public class EBankManageController {
	@Autowired
	private IEBankManage eBankManage;
	@Autowired
	private ILog log;
	
	/**
	 * 获得页面左侧的树
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/findAllBank.do", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> findAllBank(HttpServletRequest request, HttpServletResponse response) {
        // The service's map must contain a mutable "eleList" list, or the get and add below fail.
		Map<String, Object> map = eBankManage.findAllBank();
        Map<String, String> bankInfo = new HashMap<String, String>();
        bankInfo.put("chr_id", "null");
        bankInfo.put("show_name", "银行机构");
        bankInfo.put("parent_id", "");
    	// The list is changed in place; putting it back under eleList stores the same reference.
    	List list = (List)map.get("eleList");
    	list.add(bankInfo);
    	map.put("eleList", list);
        return map;
    }
	
	/**
	 * 维护配置页面-保存或者修改一个银行信息
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/saveOrUpdateBankInfo.do", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> saveOrUpdateBankInfo(HttpServletRequest request, HttpServletResponse response) {
		// Unlike showParams in the sibling controllers, every key is always set, and a missing
		// request parameter becomes a null value in this HashMap.
		Map<String, Object> params = new HashMap<String, Object>();
		String editType = request.getParameter("editType");//新增还是修改
		String chrId = request.getParameter("chr_id");//新增时为空，修改时不为空
		// Form names are renamed for the service: bankCode becomes chrCode, bankName becomes
		// chrName, and chr_id becomes chrId.
		String chrCode = request.getParameter("bankCode");//银行编号
		String chrName = request.getParameter("bankName");//银行名称
		String orgCode =  request.getParameter("orgCode");//支行编号
		String banktype =  request.getParameter("banktype");//银行类型
		params.put("editType", editType);
		params.put("chrId", chrId);
		params.put("chrCode", chrCode);
		params.put("chrName", chrName);
		params.put("orgCode", orgCode);
		params.put("banktype", banktype);
		// The service decides between insert and update and builds the response, and no exception
		// is caught here.
		Map<String, Object> map = eBankManage.saveOrUpdateBankInfo(params);
		return map;
    }
	
	/**
	 * 从银行账户配置页面删除一个银行信息
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/delElebankInfo.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> delElebankInfo(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		String chr_id = request.getParameter("chr_id");
		map.put("result", "success");
		try {
			eBankManage.delElebankInfo(chr_id);
		} catch (Exception e) {
			// On failure result holds the exception message instead of a fixed word, so callers
			// should treat any value other than "success" as failure; the message may be null.
			map.put("result", e.getMessage());
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return map;
	}
	
}
