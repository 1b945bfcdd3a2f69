/* Stand-in for the finance platform's signed-in user (sign-in is not rebuilt: see WfUserContext). */
package gov.df.fap.util.web;

public class CurrentUser {
	private String userId;
	private int setYear;
	private String actionType;
	private String menuId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getSetYear() {
		return setYear;
	}

	public void setSetYear(int setYear) {
		this.setYear = setYear;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}
}
