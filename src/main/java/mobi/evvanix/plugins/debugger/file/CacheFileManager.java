/*
 * Manages files under the app's files/cache directory as a process-wide singleton, reusing
 * BaseFileManager's save, read and root checks by overriding getRootDir. Project icons are stored
 * under project_icons inside that root. APKs and screenshots go to external storage or to a temp
 * subdirectory, under fixed or timestamp-based names.
 */
package mobi.evvanix.plugins.debugger.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import mobi.evvanix.plugins.debugger.util.DateUtil;

/**
 * Cache Files manager
 * 
 *
 */
public class CacheFileManager extends BaseFileManager{
	/**
	 * Singleton instance for CacheFileManager
	 */
	private static CacheFileManager sInstance;

	private static final String SUB_DIR_NAME = "cache";
	private CacheFileManager(Context context) {
		super(context);
	}
	/**
	 * Creates the single instance lazily and keeps the application context, so later calls ignore
	 * the context they pass.
	 */
	public static CacheFileManager getInstance(Context context){
		if(sInstance == null){
			sInstance = new CacheFileManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * The base class builds every absolute path and its inside-root check from this method, so all
	 * inherited operations work under cache instead of projects.
	 */
	@Override
	protected String getRootDir() {
		return getContext().getFilesDir() + "/" + SUB_DIR_NAME;
	}
	
	private String getTempDir(){
		return getRootDir() + "/temp";
	}
	
	/**
	 * save an APK file to a temporary location(external storage)
	 * @param file
	 * @return absolute path to the file.
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public String storeApkTemporary(byte[] file) throws FileNotFoundException, IOException{
		// Always uses the same name, so each call overwrites the previous temp.apk under the
		// external storage temp directory.
		String path = saveExternal("temp/" + "temp.apk", file, 0, file.length);
		return path;
	}
	
	public String saveToExternalDir(Bitmap bmp) throws IOException{
		File sdcard = Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String dstdir = sdcard.getAbsolutePath();
		new File(dstdir).mkdirs();
		
		// Names have one-second resolution, so two pictures saved within the same second share a
		// file and the later one overwrites it.
		String dstpath = dstdir + "/" + 
				DateUtil.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd-HH-mm-ss") + ".png";
		File file = new File(dstpath);
		FileOutputStream fos = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		return dstpath;
	}
	
	/**
	 * Save Bitmap to a temporary PNG file.
	 * @param bmp
	 * @return the path where image was saved.
	 * @throws IOException 
	 */
	public String storeBmpTemporary(Bitmap bmp) throws IOException{
		String dirpath = getTempDir() + "/";
		new File(dirpath).mkdirs();
		String filePath = dirpath + 
				DateUtil.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd-HH-mm-ss") + ".png";
		File file = new File(filePath);
		if(file.exists()){
			file.delete();
		}
		FileOutputStream fos = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		return filePath;
	}
	
	private String getProjectIconPath(String filename){
		return "/project_icons/" + filename;
	}
	
	synchronized public void saveIconBinary(String filename, byte[] data, int byteOffset, int length) throws IOException {
		// Goes through the base prepare step, which throws IOException if the filename resolves
		// outside the cache root and creates project_icons when it is missing.
		saveBinary(getProjectIconPath(filename), data, byteOffset, length);
		
	}

	public Bitmap getIconBinary(String filename) {
		String path = getAbsolutePath(getProjectIconPath(filename));
		// Returns null when no icon was saved; decodeFile can also return null for a file it
		// cannot decode.
		if(new File(path).exists()){
			return BitmapFactory.decodeFile(path);
		}else{
			return null;
		}
	}
}
