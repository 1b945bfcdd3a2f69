/* Stand-in for the finance platform's user record. */
package gov.df.fap.bean.user;

public class UserDTO {
	private String user_id;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
}
