/* Stand-in for the finance platform's log service: writes to SLF4J. */
package gov.df.fap.service.log;

import gov.df.fap.api.log.ILog;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogBO implements ILog {

	public void error(String className, String message) {
		LoggerFactory.getLogger(className).error(message);
	}

	public void info(String className, String message) {
		LoggerFactory.getLogger(className).info(message);
	}
}
