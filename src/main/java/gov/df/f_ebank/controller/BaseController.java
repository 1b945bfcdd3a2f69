/*
 * Gives controller subclasses a logger named for their runtime class, plus the
 * parameter-flattening helper below.
 */
package gov.df.f_ebank.controller;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 控制器基类
 */
public class BaseController {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 取请求参数：只取单值且非空的参数
	 */
	protected Map<String, Object> showParams(HttpServletRequest request) {
		Map<String, Object> map = new HashMap<String, Object>();
		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String paramName = (String) paramNames.nextElement();
			String[] paramValues = request.getParameterValues(paramName);
			// A parameter sent twice, as in ?a=1&a=2, is left out entirely rather than reduced to
			// its first value.
			if (paramValues.length == 1) {
				String paramValue = paramValues[0];
				// An empty value, as in ?a=, is also skipped, so get returns null for absent,
				// repeated and empty parameters alike.
				if (paramValue.length() != 0) {
					map.put(paramName, paramValue);
				}
			}
		}
		return map;
	}
}
