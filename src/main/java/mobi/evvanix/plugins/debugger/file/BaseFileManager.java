package mobi.evvanix.plugins.debugger.file;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import mobi.evvanix.plugins.debugger.log.DebuggerLog;
import mobi.evvanix.plugins.debugger.util.TextFileUtil;

/**
 * File Manager class
 *
 */
public class BaseFileManager {
	/**
	 * Files live under getFilesDir()/projects. Subclasses change the location by overriding
	 * getRootDir.
	 */
	private static final String SUB_DIR_NAME = "projects";
	private static final int INPUT_BUFFER_SIZE = 4096;
	private Context mContext;
	
	public BaseFileManager(Context context){
		mContext = context;
	}
	protected Context getContext(){
		return mContext;
	}
	
	/**
	 * Return root directory that stands in for file:///android_asset.
	 * @return string root directory.
	 */
	protected String getRootDir(){
		return mContext.getFilesDir() + "/" + SUB_DIR_NAME;
	}
	
	public String replaceUrlRoot(String url){
		return url.replace("file:///android_asset/", "file://" + getRootDir() + "/");
	}	
		
	public String getAbsolutePath(String uri){
		// The uri is joined as is. Writes and reads go through prepare(), which does the root
		// check.
		return getRootDir() + "/" + uri;
	}
	
	/**
	 * simply check if the resource exists.
	 * unlike has(), this doesn't check that the file is inside the root directory.
	 * 
	 * @param uri
	 * @return
	 */
	public boolean hasSimply(String uri){
		File f = new File(removeSuffix(uri));
		return f.exists();
	}
	
	/**
	 * Check if the resource whose uri has specified exists in Debugger's
	 * root directory.
	 * 
	 * @param uri
	 * @return boolean
	 */
	public boolean has(String uri){
		// Query and fragment are stripped first, so "a.html?x=1#top" checks "a.html".
		File f = new File(removeSuffix(uri));
		if(!f.exists()){
			return false;
		}
		
		//check if the f is the sub directory of projects/
		try {
			return isInsideRoot(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
    private String removeSuffix(String uri) {
    	// '?' is cut before '#', so "a.html?x#y" gives "a.html".
    	String value = removeSuffix(uri, '?');
    	value = removeSuffix(value, '#');
    	return value;
	}
	private String removeSuffix(String uri, char separator){
        int firstIndexOfSeparator = uri.indexOf(separator);
        if(-1 == firstIndexOfSeparator){
            return new String(uri);
        }
        return uri.substring(0, firstIndexOfSeparator);
	}
	
	/**
	 * create directory and its parents if they don't exist.
	 * @param uri
	 */
	synchronized public void mkdir(String uri){
		File f = new File(getAbsolutePath(uri));
		try {
			if(isInsideRoot(f)){
				f.mkdirs();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isInsideRoot(File f) throws IOException {
		String root = new File(getRootDir()).getCanonicalPath();
		String path = f.getCanonicalPath();
		// The separator in the prefix test keeps a sibling such as ".../projects2" from counting
		// as inside ".../projects".
		return path.equals(root) || path.startsWith(root + File.separator);
	}
	
	/**
	 * Private method
	 * prepare to save. create directory if needed and return new File object.
	 * @param uri
	 */
	private File prepare(String uri) throws IOException {
		File f = new File((getAbsolutePath(uri)));
		// Canonicalising catches uris like "../x" that climb out of the root.
		if(!isInsideRoot(f)){
			throw new IOException("Path is outside of the root directory: " + uri);
		}
		// The parent must exist before FileOutputStream can create the file.
		if(!f.getParentFile().exists()){
			f.getParentFile().mkdirs();
		}
		f.setReadable(true);
		f.setWritable(true);
		f.setExecutable(false);
		
		return f;
	}
	
	public void dump() {
		File root = new File(getRootDir());
		dump(root);
	}
	
	protected void dump(File file){
		if(file.isDirectory()){
			for(File f : file.listFiles()){
				dump(f);
			}
		}else{
			DebuggerLog.d("dump", file.getAbsolutePath());
		}
	}

	/**
	 * Takes a plain file path, not a uri relative to the root.
	 */
	public byte[] getRawBytes(String file_path) {
		byte[] buffer = new byte[2048];
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(file_path);
			int c;
			while((c = stream.read(buffer)) >= 0){
				buff.write(buffer, 0, c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				buff.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// After a read error this returns the bytes read so far, possibly none, never null.
		return buff.toByteArray();
	}
	/**
	 * Read file as text
	 * 
	 * @return plain text formatted contents of uri
	 */
	synchronized public String readAsText(String uri) {
		try {
			File f = prepare(uri);
			// null means the file is missing, unreadable or outside the root.
			if(!f.exists()){
				return null;
			}
			
			String contents = TextFileUtil.textFileToString(f);
			return contents;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * write text to file
	 * @param text
	 * @param uri
	 * @throws IOException 
	 */
	synchronized public void saveText(String uri, String text) throws IOException {
		File f = prepare(uri);
		f.setLastModified(System.currentTimeMillis());
		FileWriter fw = new FileWriter(f);
		try {
			fw.write(text);
		} finally {
			fw.close();
		}
	}	
	
	/**
	 * save InputStream to the file at uri.
	 * 
	 * @param uri
	 * @param is
	 * @throws IOException
	 */
	synchronized public void saveInputStream(String uri, InputStream is) throws IOException{
		File f = prepare(uri);
		FileOutputStream os = null;
		byte[] buffer = new byte[INPUT_BUFFER_SIZE];
		try {
			os = new FileOutputStream(f);
			int c;
			while(-1 != (c = is.read(buffer))){
				os.write(buffer, 0, c);
			}
		} catch (IOException e) {
			// Only the output stream is closed here. The caller still owns and closes the input
			// stream.
			throw new IOException(e);
		} finally {
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 始まりの位置を指定できるのはバイナリのみ
	 * @param byteOffset
	 * @param length
	 * @throws IOException 
	 */
	synchronized protected void saveBinary(String uri, byte[] data, int byteOffset, int length) throws IOException {
		// Overwrites any existing file with data[byteOffset, byteOffset + length).
		File f = prepare(uri);
	    FileOutputStream os = new FileOutputStream(f);
	    try {
	        os.write(data, byteOffset, length);
	    } finally {
	        os.close();
	    }
	}

	
	/**
	 * save InputStream as binary file
	 * 
	 * @param uri
	 * @param is
	 * @throws IOException
	 */
	synchronized protected void saveStream(String uri, InputStream is) throws IOException {
		byte[] buffer = new byte[20000];
		    
	    File file = prepare(uri);
	    FileOutputStream os = new FileOutputStream(file);
	    
	    int read = 0;

	    try {
	        while((read = is.read(buffer, 0, buffer.length)) != -1) {
	            os.write(buffer, 0, read);
	        }
	        os.flush();
	    } finally {
	        // Unlike saveInputStream, this closes the caller's input stream, after an error too.
	        try {
	            is.close();
	        } finally {
	            os.close();
	        }
	    }
	}
	/**
	 * 
	 * @param uri top will be Environment.getExternalStorageDirectory()
	 * @param data
	 * @return absolute path
	 * @throws IOException 
	 */
	synchronized public String saveExternal(String uri, byte[] data, int byteOffset, int length) throws IOException {
		// Writes under external storage, not the root. It is readable by everyone (ownerOnly
		// false) so other apps can open it.
		String filePath = Environment.getExternalStorageDirectory() + "/" + uri;
		File f = new File(filePath);
		if(!f.getParentFile().exists()){
			f.getParentFile().mkdirs();
		}
		f.setReadable(true, false);
		f.setWritable(true);
		f.setExecutable(false);
	    FileOutputStream os = new FileOutputStream(f);
	    os.write(data, byteOffset, length);
	    os.close();
	    return f.getAbsolutePath();
	}
	
	synchronized public void deleteFile(String uri){
		try {
			File f = prepare(uri);
			if(f.exists()){
				// A uri outside the root makes prepare throw. That is only logged and nothing is
				// deleted.
				f.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	public synchronized void clean() {
		// Removes the root directory itself, not just its contents.
		deleteRecursive(new File(getRootDir()));
	}

	public String getRelativeUri(String uri) {
		return uri.replace("file://" + getRootDir() + "/", "");
	}

	static protected void deleteRecursive(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if(files != null){
				for (File child : files)
					deleteRecursive(child);
			}
		}
		f.delete();
	}
	
	public int getSize(){
		File f = new File(getRootDir());
		return getDirSize(f);
	}
	
	/**
	 * Sizes are summed in an int across all subdirectories.
	 */
	private static int getDirSize(File dir){
		File[] files = dir.listFiles();
		if(files == null){
			return 0;
		}
		
		int size = 0;
		for(File f : files){
			if(f.isDirectory()){
				size += getDirSize(f);
			}else{
				size += getFileSize(f);
			}
		}
		return size;
	}
	
	/**
	 * return size of file in byte
	 * @param file
	 * @return byte
	 */
	private static int getFileSize(File file){
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// For a freshly opened file, available() gives its length. Errors count as 0.
			int size = fis.available();
			return size;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return 0;
	}
}
