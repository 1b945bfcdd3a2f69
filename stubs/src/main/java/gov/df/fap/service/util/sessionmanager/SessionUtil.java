/* Stand-in for the finance platform's session helper: the login year is that of fap.properties. */
package gov.df.fap.service.util.sessionmanager;

import gov.df.fap.util.web.WfUserContext;

public class SessionUtil {

	public static String getLoginYear() {
		return WfUserContext.getProperty("set.year");
	}
}
