/*
 * Collects one map value per row as text, keeping nulls as null.
 */
package gov.df.f_ebank.util.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 电子支付通用工具
 */
public class EBankSimpleUtils {

	/**
	 * 取出每行中 key 对应的值
	 */
	public static List<String> getKeys(List rows, String key) {
		List<String> keys = new ArrayList<String>();
		for (Object row : rows) {
			Object value = ((Map) row).get(key);
			// The string form of the value is kept, so numbers become text.
			keys.add(value == null ? null : value.toString());
		}
		return keys;
	}
}
