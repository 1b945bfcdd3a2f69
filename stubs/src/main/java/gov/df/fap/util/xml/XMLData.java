/* Stand-in for the finance platform's XMLData: a plain map. */
package gov.df.fap.util.xml;

import java.util.HashMap;

public class XMLData extends HashMap<Object, Object> {
	private static final long serialVersionUID = 1L;
}
