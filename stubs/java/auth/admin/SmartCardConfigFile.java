// Stand-in for the admin data store's smart card configuration file entry.
package auth.admin;

public class SmartCardConfigFile {

	/** Name of the file, the source key of its tokens */
	public String name;
	/** Text of the file */
	public String file;

	SmartCardConfigFile(String name, String file) {
		this.name = name;
		this.file = file;
	}
}
