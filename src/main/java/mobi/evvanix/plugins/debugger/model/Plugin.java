/*
 * Holds a plugin's fixed name and package with a mutable version string. The version stays "-"
 * until setVersion is called.
 */
package mobi.evvanix.plugins.debugger.model;

public class Plugin {
	private final String mName;
	private final String mPackage;
	private String mVersion;

	public Plugin(String name, String packageName){
		mVersion = "-";
		mName = name;
		mPackage = packageName;
	}
	
	public void setVersion(String version){
		mVersion = version;
	}
	
	public String getName(){
		return mName;
	}
	
	public String getPackage(){
		return mPackage;
	}
	
	public String getVersion(){
		return mVersion;
	}
}
