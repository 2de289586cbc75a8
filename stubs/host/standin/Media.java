/*
 * Stand-in for the phone's media store, registered by Host: each inserted image is a file in dir
 * (the phone's Pictures folder; the launcher keeps them under target/media).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class Media extends ContentProvider {
  public File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
  public final List<Uri> images = new ArrayList<>();

  public File file(Uri uri) {
    return new File(dir, uri.getLastPathSegment() + ".png");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Values are ignored, unlike the platform media store, which stores fields such as display
    // name.
    images.add(Uri.withAppendedPath(uri, String.valueOf(images.size() + 1)));
    return images.get(images.size() - 1);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    dir.mkdirs();
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return "image/png";
  }

  @Override
  public int delete(Uri uri, String s, String[] a) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues v, String s, String[] a) {
    return 0;
  }
}
