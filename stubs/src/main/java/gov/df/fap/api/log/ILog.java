/* Stand-in for the finance platform's log service interface (outside this module). */
package gov.df.fap.api.log;

public interface ILog {

	void error(String className, String message);

	void info(String className, String message);
}
