/*
 * Stand-in for the finance platform's user context. Sign-in is not rebuilt: the signed-in user is read from
 * fap.properties, and each call gives a fresh CurrentUser so that what a handler sets does not leak.
 */
package gov.df.fap.util.web;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class WfUserContext {

	static final Properties FAP = new Properties();

	static {
		try (Reader reader = new InputStreamReader(WfUserContext.class.getResourceAsStream("/fap.properties"),
				StandardCharsets.UTF_8)) {
			FAP.load(reader);
		} catch (IOException e) {
			throw new IllegalStateException("fap.properties", e);
		}
	}

	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

	public static CurrentUser getCurrentUser() {
		CurrentUser user = new CurrentUser();
		user.setUserId(FAP.getProperty("user.id"));
		user.setUserCode(FAP.getProperty("user.code"));
		user.setUserName(FAP.getProperty("user.name"));
		user.setSetYear(Integer.parseInt(FAP.getProperty("set.year")));
		user.setRgCode(FAP.getProperty("rg.code"));
		user.setMenuId(FAP.getProperty("menu.id"));
		return user;
	}

	public static void setRequest(HttpServletRequest request) {
		REQUEST.set(request);
	}

	public static String getProperty(String key) {
		return FAP.getProperty(key);
	}
}
