/*
 * Serves parameter-configuration data as JSON: combo-box data, grid data, saving a grid record,
 * and reading one parameter value by key. Every handler flattens the request through showParams
 * and passes the resulting map to the injected IParamConf service. It answers with errorCode 0 and
 * a success message, or with errorCode -1 and the exception message in result after logging the
 * stack trace. Only the combo and grid handlers copy the lsData entry of the returned XMLData into
 * dataDetail.
 */
package gov.df.f_ebank.controller.config.paramconf;

import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.xml.XMLData;

import java.util.Enumeration;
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
@RequestMapping("/df/f_ebank/paramconf")
public class ParamConfCtroller {
	@Autowired
	private IParamConf setService;
	@Autowired 
	private ILog log;
	
	/**
	 * Keeps only parameters with exactly one non-empty value. For example, a=1&b=&c=2&c=3 yields
	 * just {a=1}, since b is empty and c is repeated. The map is raw, so callers cast values back
	 * to String.
	 */
	private Map<String, Object> showParams(HttpServletRequest request) {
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
	 * 获取下拉列表框数据
	 **/
	@RequestMapping(value = "/paramConfGetComboData.do", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> paramConfGetComboData(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> mapParams = showParams(request);
			XMLData xmlData = setService.getComboData(mapParams);
			// A null XMLData from the service makes this get throw NullPointerException, which the
			// catch reports with errorCode -1.
			map.put("dataDetail", xmlData.get("lsData"));
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;

	}
	
	/**
	 * 加载Grid值
	 * 
	 * **/
	@RequestMapping(value = "/paramConfGetGridData.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> paramConfGetGridData(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> mapParams = showParams(request);
			XMLData xmlData = setService.getGridData(mapParams);
			map.put("dataDetail", xmlData.get("lsData"));
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;

	}
	
	/**
	 * 保存Grid数据
	 * 
	 * **/
	@RequestMapping(value="/paramConfSaveRec.do",method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> paramConfSaveRec(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> mapParams = showParams(request);
			// Any return value is ignored; success is reported whenever saveRecSql completes
			// without throwing.
			setService.saveRecSql(mapParams);
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	}
	
	/**
	 * 根据key查询参数值
	 * 
	 * **/
	@RequestMapping(value = "/getParamConfByKey.do", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getParamConfByKey(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Map<String, Object> mapParams = showParams(request);
			// key and rg_code come from the filtered map, so a parameter sent empty or more than
			// once arrives here as null. The middle argument is always the empty string.
			String value = setService.getEBankConfParam((String)mapParams.get("key"), "", (String)mapParams.get("rg_code"));
			map.put("value", value);
			map.put("result", "成功！");
			map.put("errorCode", "0");
		} catch (Exception e) {
			log.error(getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
			map.put("errorCode", "-1");
			map.put("result", e.getMessage());
		}
		return map;
	}
	
}
