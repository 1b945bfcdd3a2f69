/* Stand-in for the finance platform's session store: knows the one token of fap.properties, any other gives null. */
package gov.df.fap.bean.sessionvalid;

import gov.df.fap.bean.user.UserDTO;
import gov.df.fap.util.web.WfUserContext;

public class SessionManage {

	public static Object getUser(String token) {
		if (token == null || !token.equals(WfUserContext.getProperty("token"))) {
			return null;
		}
		UserDTO user = new UserDTO();
		user.setUser_id(WfUserContext.getProperty("user.id"));
		return user;
	}
}
