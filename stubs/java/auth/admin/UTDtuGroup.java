// Stand-in for the admin data store's terminal group: a multihead group of terminals.
package auth.admin;

public class UTDtuGroup {

	private int primaryIdx;
	private String[] dtuCIDs;

	UTDtuGroup(int primaryIdx, String[] dtuCIDs) {
		this.primaryIdx = primaryIdx;
		this.dtuCIDs = dtuCIDs;
	}

	/** Index of the primary terminal in getDtuCIDs() */
	public int getPrimaryIdx() {
		return primaryIdx;
	}

	/** Terminal ids (namespace.sn) of the group */
	public String[] getDtuCIDs() {
		return dtuCIDs;
	}
}
