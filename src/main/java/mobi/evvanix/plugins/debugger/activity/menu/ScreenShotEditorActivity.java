/*
 * Loads a screenshot from the cache path in the intent, scaled down if it is too large, into a
 * paintable image view where the user can draw on it and save it. The edit toggle turns painting
 * on, locks both scroll views and shows the color and undo buttons. The color button cycles a
 * four-entry list whose head is always the active color. Saving first asks for external storage
 * write permission and starts SaveScreenshotTask on the image view only once that permission is
 * granted.
 */
package mobi.evvanix.plugins.debugger.activity.menu;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.FileNotFoundException;
import java.util.LinkedList;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.task.SaveScreenshotTask;
import mobi.evvanix.plugins.debugger.view.LockableHorizontalScrollView;
import mobi.evvanix.plugins.debugger.view.LockableScrollView;
import mobi.evvanix.plugins.debugger.view.PaintableImageView;

public class ScreenShotEditorActivity extends BaseDebugMenuActivity
														implements Toolbar.OnMenuItemClickListener {

	private PaintableImageView mImageView;
	private LockableScrollView mScrollView;
	private LockableHorizontalScrollView mHorizontalScrollView;
	private View mUndoButton;
	private ToggleButton mEditToggle;
	private String mScreenshotCachePath;
	private ImageView mColorSelector;

	public static final String KEY_CACHE_PATH = "key_cache_path";
	public static final String KEY_PROJECT_ID = "project_id";
	/**
	 * Limit in pixels for the longer side of the loaded image; see buildScreenshotBitmap.
	 */
	public static final int SCREENSHOT_MAX_LENGTH = 2048;
	/**
	 * Request code matched in onRequestPermissionsResult to recognise the storage request.
	 */
	public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 3;

	private String mProjectId;

	/**
	 * Palette used as a rotating queue: index 0 is both the color the image view paints with and
	 * the color the selector shows.
	 */
	private LinkedList<Integer> mColorList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monacad_activity_screenshot);
		initToolbar(R.id.monacad_screenshot_toolbar,
				R.string.monacad_screenshot_title,
				R.drawable.monacad_ic_arrow_back,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		getToolbar().inflateMenu(R.menu.monacad_menu_screenshot);
		getToolbar().setOnMenuItemClickListener(this);
		// The image is decoded before any view lookup, so a failed load ends the activity with no
		// view setup.
		mScreenshotCachePath = getIntent().getExtras().getString(KEY_CACHE_PATH);
		Bitmap image;

		try {
			image = buildScreenshotBitmap(mScreenshotCachePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			finish();
			return;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),
					getString(R.string.monacad_error_out_of_memory_open),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		mProjectId = getIntent().getStringExtra(KEY_PROJECT_ID);
		mImageView = findViewById(R.id.monacad_screenshot_image_view);
		mScrollView = findViewById(R.id.monacad_screenshot_scroll_view);
		mHorizontalScrollView = findViewById(R.id.monacad_screenshot_horizontal_scroll_view);
		mUndoButton = findViewById(R.id.monacad_screenshot_undo);
		mEditToggle = findViewById(R.id.monacad_screenshot_edit_toggle);
		mColorList = buildColorList();
		mColorSelector = findViewById(R.id.monacad_screenshot_color_selector);

		mImageView.setImageBitmap(image);
		// Painting starts with the list head, the same color that initColorSelector tints the
		// selector with.
		mImageView.setColor(mColorList.get(0));
		// These init calls rely on the views and mColorList assigned above, so they must come
		// after them.
		initColorSelector();
		initEditButton();
		initUndo();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.monacad_menu_screenshot_save) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
		}
		// Returns true for every item, whether or not it was the save item.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
			// Saving goes ahead only with exactly one result and that result granted; a denial or
			// an empty result array returns without saving.
			if (grantResults.length != 1
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			SaveScreenshotTask task =
					new SaveScreenshotTask(getApplicationContext(),
							getFragmentManager(), mImageView);
			task.execute();
		} else {
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
		}
	}

	private void initColorSelector() {
		//set a default paint color
		mColorSelector.setColorFilter(mColorList.get(0));
		//this button is hidden until activate the paint edit mode
		mColorSelector.setVisibility(View.GONE);
		mColorSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//rotate the list so the next color comes first
				mColorList.add(mColorList.poll());
				mImageView.setColor(mColorList.get(0));
				mColorSelector.setColorFilter(mColorList.get(0));
			}
		});
	}

	private void initEditButton() {
		mEditToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//change the ImageView mode and lock scrollview moving while painting
				mImageView.setIsPaintActive(isChecked);
				mScrollView.requestLock(isChecked);
				mHorizontalScrollView.requestLock(isChecked);
				if (isChecked) {
					//show paint setting parts, while activated the paint edit mode
					mColorSelector.setVisibility(View.VISIBLE);
					mUndoButton.setVisibility(View.VISIBLE);
				} else {
					mColorSelector.setVisibility(View.GONE);
					mUndoButton.setVisibility(View.GONE);
				}
			}
		});
	}

	private void initUndo() {
		//this button is hidden until activate the paint edit mode
		mUndoButton.setVisibility(View.GONE);
		mUndoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Undo is delegated to the image view; the button is only visible in edit mode.
				mImageView.undo();
			}
		});
	}

	/**
	 * Returns the image unchanged when its longer side is at most 2048 px. Otherwise it scales the
	 * image so the longer side is 2048 px. For example, 4096x2048 gives scale 0.5, which yields
	 * 2048x1024.
	 */
	protected Bitmap buildScreenshotBitmap(String screenshotPath)
			throws FileNotFoundException {
		Bitmap image = BitmapFactory.decodeFile(screenshotPath);
		// decodeFile gives null when the file is missing or cannot be decoded, and both cases
		// reach onCreate as FileNotFoundException.
		if (image == null) {
			throw new FileNotFoundException(screenshotPath);
		}
		int maxOfHeightAndWidth = Math.max(image.getWidth(), image.getHeight());
		if (maxOfHeightAndWidth <= SCREENSHOT_MAX_LENGTH) {
			return image;
		}

		// resize image if one of both sides is longer than 2048px.
		float scale = (float)SCREENSHOT_MAX_LENGTH/maxOfHeightAndWidth;
		Bitmap resized =  Bitmap.createScaledBitmap(image,
				(int)(image.getWidth() * scale),
				(int)(image.getHeight() * scale),
				false);
		// The full-size original is recycled to free its pixel memory once the smaller copy
		// exists; only the resized bitmap is returned.
		image.recycle();
		return resized;
	}

	protected LinkedList<Integer> buildColorList() {
		// Insertion order sets the starting color, the first entry, and the order in which the
		// selector cycles.
		LinkedList<Integer> list = new LinkedList<Integer>();
		list.add(getResources().getColor(R.color.monacad_screenshot_paint_red));
		list.add(getResources().getColor(R.color.monacad_screenshot_paint_black));
		list.add(getResources().getColor(R.color.monacad_screenshot_paint_white));
		list.add(getResources().getColor(R.color.monacad_screenshot_paint_blue));
		return list;
	}
}
