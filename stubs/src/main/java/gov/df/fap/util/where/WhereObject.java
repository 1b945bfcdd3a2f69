/* Stand-in for the finance platform's query condition: the condition and order given by the caller. */
package gov.df.fap.util.where;

public class WhereObject {
	private String specialSql;
	private String orderBy;

	public String getSpecialSql() {
		return specialSql;
	}

	public void setSpecialSql(String specialSql) {
		this.specialSql = specialSql;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void addOrderBy(String order) {
		if (order != null && order.trim().length() > 0) {
			orderBy = orderBy == null ? order : orderBy + ", " + order;
		}
	}
}
