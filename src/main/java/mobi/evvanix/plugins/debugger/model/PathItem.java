/*
 * Pairs a path with its MD5 sum and a directory flag. Equality compares only path and checksum,
 * and toString returns the path.
 */
package mobi.evvanix.plugins.debugger.model;

public class PathItem {
	private String mPath;
	private String mMd5sum;
	private boolean mIsDir;
	
	public PathItem(String path, String md5sum){
		mPath = path;
		mMd5sum = md5sum;
		mIsDir = false;
	}
	
	public PathItem(String path, String md5sum, boolean isDir){
		mPath = path;
		mMd5sum = md5sum;
		mIsDir = isDir;
	}
	
	public boolean isDir(){
		return mIsDir;
	}

	public String getPath(){
		return mPath;
	}
	
	public String getMd5sum(){
		return mMd5sum;
	}
	
	/**
	 * The directory flag is not compared, so two items with the same path and checksum are equal
	 * even if only one is a directory.
	 */
	public boolean equals(Object o){
		
		PathItem newItem = (PathItem) o;
		
		if(sameString(newItem.mMd5sum, mMd5sum) && sameString(newItem.mPath, mPath)){
			return true;
			
		} else {
			return false;		
		}
	}

	// null-safe value comparison of two strings
	private static boolean sameString(String a, String b){
		return a == null ? b == null : a.equals(b);
	}
	
    public String toString(){
    	return mPath;
    }
}
