/*
 * Serves the pay-card management endpoints: a paged card query, enabling/disabling or editing
 * cards, saving a new card, sending card data for a set year and interface code, and deleting
 * cards. Each handler reads request parameters, turns JSON text into lists or flat string maps,
 * calls the injected IpayCardManage service, and returns a map that Spring writes as the response
 * body. Failures are logged through ILog and reported inside the returned map, so the handlers
 * return a map rather than throwing. The query handler and this controller's helper jsonToObject
 * are shared building blocks for the other handlers.
 */
package gov.df.f_ebank.controller.payCardManage;

import gov.df.f_ebank.api.payCardManage.IpayCardManage;
import gov.df.f_ebank.bean.payCard.EBankPayCardDTO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.where.WhereObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/df/f_ebank/payCardManage")
public class PayCardManageController {

	/**
	 * Service that does all card lookups, saves, state changes, sends and deletes for these
	 * handlers.
	 */
	@Autowired
	private IpayCardManage payCardManage;

	@Autowired
	private ILog log;
	
	@RequestMapping(value = "/getPayCardInfo.do", method = RequestMethod.GET)
	@ResponseBody
	public Map initPayCardInfo(HttpServletRequest request, HttpServletResponse response) {

		Map<String, Object> result = new HashMap<String, Object>();

		// The request is stored in the user context before the current user is read further down,
		// so getCurrentUser works against this request.
		WfUserContext.setRequest(request);
		WhereObject condition = new WhereObject();
		// A missing condition parameter becomes an empty special SQL fragment rather than null.
		condition.setSpecialSql(request.getParameter("condition") == null ? "" : request.getParameter("condition"));
		// 分页信息
		String pageInfo = request.getParameter("pageInfo");
		FPaginationDTO pageSet = new FPaginationDTO();
		// Two paging formats are accepted: DataTables-style start/length offsets, or a
		// "pageSize,zeroBasedPage" pair in pageInfo. Sort order is applied only in the DataTables
		// mode.
		if (request.getParameter("isDataTables") != null && "true".equals(request.getParameter("isDataTables"))) {
			// 是dataTables 分页 添加排序
			condition.addOrderBy(request.getParameter("order"));
			int start = request.getParameter("start") == null ? 0
					: Integer.parseInt(request.getParameter("start"), 10);
			int pageSize = request.getParameter("length") == null ? 0
					: Integer.parseInt(request.getParameter("length"), 10);
			// The offset is turned into a one-based page number, e.g. start=20, length=10 gives
			// page 20/10+1 = 3. A length of 0 or a missing length falls back to page 1 so the
			// division never runs on zero.
			int pageno = pageSize == 0 ? 1 : start / pageSize + 1;
			try {
				pageSet.setPagecount(pageSize);
				pageSet.setCurrpage(pageno);
			} catch (NumberFormatException e) {
			}
		} else {
			try {
				// pageInfo "10,2" gives 10 rows per page and current page 3, since the client's
				// page index starts at 0. A non-numeric part is swallowed and leaves pageSet at
				// its defaults.
				String[] pageArray = pageInfo.split(",");
				pageSet.setPagecount(Integer.parseInt(pageArray[0]));
				pageSet.setCurrpage(Integer.parseInt(pageArray[1]) + 1);
			} catch (NumberFormatException e) {
			}
		}

		CurrentUser user = WfUserContext.getCurrentUser();

		try {
			// The service returns the total under "count" and the rows under "list". Both are
			// copied under several keys so that DataTables (recordsTotal, recordsFiltered, data)
			// and callers reading totalElements/dataDetail get the same values.
			Map<String, Object> map = payCardManage.getPayCardInfo(user, condition, pageSet);
			result.put("totalElements", map.get("count"));
			result.put("recordsTotal", map.get("count"));
			result.put("recordsFiltered", map.get("count"));
			result.put("data", map.get("list"));
			result.put("dataDetail", map.get("list"));
			result.put("flag", true);
			result.put("result", "");
		} catch (Exception e) {
			result.put("flag", false);
			// An Oracle "table or view does not exist" error (matched by the Chinese message or
			// the ORA-00942 code) is reported as "data for this year does not exist". Any other
			// message is passed through as it is.
			if (e.getMessage() != null && (e.getMessage().indexOf("表或视图不存在") != -1 || e.getMessage().indexOf("ORA-00942") != -1)) {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", "该年度数据不存在");
			} else {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("result", e.getMessage());
			}
		}

		return result;
	}

	/**
	 * @描述：启用、禁用支付卡集中信息
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/updatePayCard.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> updatePayCard(HttpServletRequest request, HttpServletResponse response){
		
		Map<String,Object> result = new HashMap<String,Object>();
		CurrentUser user = WfUserContext.getCurrentUser();
		// The user's menu id gets "002" appended before the service call, altering the CurrentUser
		// object returned by the context.
		user.setMenuId(user.getMenuId()+"002");
		String data = request.getParameter("data");
		
		if("status".equals(request.getParameter("updateType"))){
			// With updateType "status", data is a JSON array of cards. Each ":null," is rewritten
			// to an empty string first, so null fields reach the service as "" (a null just before
			// a closing brace is left as it is). Any other updateType sends one JSON object,
			// flattened by jsonToObject.
			List dataList = JSONArray.fromObject(data.replaceAll(":null,", ":\"\","));
			try {
				boolean flag  = payCardManage.payCardChange(dataList, user);
				// is_success is set to "1" only when the service returns true. A false result
				// leaves the key absent rather than "0".
				if(flag) result.put("is_success", "1");
			} catch (Exception e) {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("is_success", "0");
				result.put("error_msg", e.getMessage());
			}
			
		}else{
			try {
				Map dataMap = jsonToObject(data);
				boolean flag = payCardManage.payCardChange(dataMap, user);
				if(flag) result.put("is_success", "1");
			} catch (Exception e) {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("is_success", "0");
				result.put("error_msg", e.getMessage());
			}
	
		}
		
		return result;
	}

	/**
	 * @描述：支付卡基本信息维护保存
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/savePayCard.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> savePayInfo(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		String infos = request.getParameter("infos");
		Map<String, String> infoMap = new HashMap<String, String>();
		try {
			// If infos is not valid JSON, the error is only logged and infoMap stays empty, so
			// every DTO field read from it below is null.
			infoMap = jsonToObject(infos);
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		EBankPayCardDTO dto = new EBankPayCardDTO();
		dto.setRemark(infoMap.get("remark"));
		dto.setCardHolder(infoMap.get("cardholder"));
		dto.setCardHolderNo(infoMap.get("cardholderno"));
		dto.setCardHolderRank(infoMap.get("cardholderrank"));
		dto.setCardNo(infoMap.get("cardno"));
		BigDecimal creditNum = new BigDecimal(0);
		// A missing or empty creditnum becomes 0. Any other value must parse as a BigDecimal.
		if (infoMap.get("creditnum") != null && !"".equals(String.valueOf(infoMap.get("creditnum")))) {
			creditNum = new BigDecimal(infoMap.get("creditnum"));
		}
		dto.setCreditNum(creditNum);
		dto.setMobileNum(infoMap.get("mobilenum"));
		// The card id is the card number itself.
		dto.setCardId(dto.getCardNo());

		dto.setCardType(infoMap.get("cardtype"));
		dto.setCardStatus(infoMap.get("cardstatus"));
		dto.setCardEndDate(infoMap.get("cardenddate"));
		dto.setCardBeginDate(infoMap.get("cardbegindate"));
		dto.setSet_year(infoMap.get("set_year"));
		dto.setFinance_code(infoMap.get("finance_code"));
		dto.setCardMadeDate(infoMap.get("cardmadedate"));//制卡日期
		// The card-making year is the first four characters of cardmadedate.
		dto.setCardYear(infoMap.get("cardmadedate").substring(0, 4));//制卡年份

		try {
			// The agency and card bank are looked up by the submitted values. Their chr_id,
			// chr_code and chr_name are joined with "", so a missing key is stored as the text
			// "null".
			Map agencyDetail = payCardManage.getAgencyDetail(infoMap.get("agency"));
			dto.setAgencyID(agencyDetail.get("chr_id") + "");
			dto.setAgencyCode(agencyDetail.get("chr_code") + "");
			dto.setAgencyName(agencyDetail.get("chr_name") + "");

			Map cardBankDetail = payCardManage.getcardBankDetail(infoMap.get("cardbank"));
			dto.setCardBankID(cardBankDetail.get("chr_id") + "");
			dto.setCardBankCode(cardBankDetail.get("chr_code") + "");
			dto.setCardBankName(cardBankDetail.get("chr_name") + "");

			// errorCode starts at "-1" and becomes "0" only after a true save. If an exception is
			// thrown before this line, the result has only the message and no errorCode.
			result.put("errorCode", "-1");
			boolean hasSave = payCardManage.savePayCard(dto);
			if (hasSave) {
				result.put("result", "成功!");
				result.put("errorCode", "0");
			}
		} catch (Exception e1) {
			result.put("result", e1.getMessage());
		}
		return result;
	}
	
	
	
	
	/**
	 * 发送支付卡信息（POST方法）
	 * */
	@RequestMapping(value = "/sendCardInfoToCZ.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> sendCardInfoToCZ(HttpServletRequest request, HttpServletResponse response){
		
		Map<String,Object> result = new HashMap<String,Object>();
		CurrentUser user = WfUserContext.getCurrentUser();
		// The menu id gets "001" appended, and the set year from the request is parsed into the
		// user. A non-numeric setYear throws a NumberFormatException here, outside the try below.
		user.setMenuId(user.getMenuId()+"001");
		String setYear = request.getParameter("setYear");
		user.setSetYear(Integer.valueOf(setYear));
		String vtCode=request.getParameter("vtCode");//接口编号
		if(vtCode==null||"".equals(vtCode)){
			result.put("is_success", "0");
			result.put("error_msg", "请维护vtcode值！");
		}else{
			String subCardIds = request.getParameter("cardIdsAndFinanceCode");
			// cardIdsAndFinanceCode is a JSON array, with nulls rewritten to "" as in
			// updatePayCard.
			List cardIdsAndFinanceCode = JSONArray.fromObject(subCardIds.replaceAll(":null,", ":\"\","));
			try {
				// On success the service's own map replaces the local result, so its keys are what
				// the client receives.
				result = payCardManage.sendCardInfoToCZ(user,cardIdsAndFinanceCode,user.getUserId(),setYear,vtCode);
			} catch (Exception e) {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				result.put("is_success", "0");
				result.put("error_msg", e.getMessage());
			}
		}

		return result;
	}

	
	
	/**
	 * @描述：删除支付卡
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/deletePayCard.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> deletePayCard(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		String cards = request.getParameter("cards");
		// 去掉首尾各一个字符
		cards = cards.substring(1, cards.length() - 1);
		String[] cardArray = cards.split("\\},");
		List cardList = new ArrayList();

		for (int i = 0, j = cardArray.length; i < j; i++) {
			if (i < cardArray.length - 1) {
				cardArray[i] = cardArray[i] + "}";
			}
			Map cardMap = null;

			try {
				cardMap = jsonToObject(cardArray[i]);
			} catch (Exception e2) {
				log.error(this.getClass().getName(), e2.getMessage() + ExceptionUtils.getStackTrace(e2));
			}

			// An element that fails to parse is logged and added as null, so the list size still
			// matches the number of pieces.
			cardList.add(cardMap);
		}

		try {
			payCardManage.deletePayCard(cardList);
			// errorCode "0" is set only when the delete succeeds. A failure returns just the
			// message under result.
			result.put("errorCode", "0");
			result.put("result", "成功");
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			result.put("result", e.getMessage());
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	private Map jsonToObject(String jsonStr) throws Exception {

		JSONObject jsonObj = new JSONObject(jsonStr);
		Iterator<String> nameItr = jsonObj.keys();

		String name;
		Map<String, String> outMap = new HashMap<String, String>();
		while (nameItr.hasNext()) {
			name = nameItr.next();
			outMap.put(name, jsonObj.getString(name));
		}

		return outMap;
	}
	

	
}
