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

	public static CurrentUser getCurrentUser() {
		CurrentUser user = new CurrentUser();
		user.setUserId(FAP.getProperty("user.id"));
		user.setSetYear(Integer.parseInt(FAP.getProperty("set.year")));
		user.setMenuId(FAP.getProperty("menu.id"));
		return user;
	}

	public static void setRequest(HttpServletRequest request) {
	}

	public static String getProperty(String key) {
		return FAP.getProperty(key);
	}
}
