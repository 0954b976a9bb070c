// Stand-in for the admin data store's user entry: one token and its last insert or remove.
package auth.admin;

public class User {

	/** Never inserted nor removed */
	static final int NEVER = 0;
	static final int INSERT = 1;
	static final int REMOVE = 2;

	String id;
	int status = NEVER;
	String lastDesktopId;
	long createTime;
	long lastTime;

	User(String id, long createTime) {
		this.id = id;
		this.createTime = createTime;
	}

	public String getId() {
		return id;
	}

	/** NEVER, INSERT or REMOVE, from the last event of the token */
	public int getStatus() {
		return status;
	}

	/** Terminal id of the last event */
	public String getLastDesktopId() {
		return lastDesktopId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getLastTime() {
		return lastTime;
	}
}
