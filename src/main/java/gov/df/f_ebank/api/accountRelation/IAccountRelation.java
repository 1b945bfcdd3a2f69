/*
 * Declares flow reconciliation as two XMLData reads and one update, each driven by a parameter
 * map.
 */
package gov.df.f_ebank.api.accountRelation;

import gov.df.fap.util.xml.XMLData;

import java.util.Map;

/**
 * 账户流水对账
 */
public interface IAccountRelation {

	XMLData getAccountData(Map<String, Object> params);

	XMLData getAccountRelationData(Map<String, Object> params);

	void updateRecSql(Map<String, Object> params);
}
