/*
 * Builds a draggable floating debug menu: a main button that, when tapped, fans out five action
 * buttons tracked in an ExpandItemList, with a tinted overlay behind them. All touches on the main
 * button go through one listener. A press records its screen point, a long press arms dragging so
 * later moves shift the shared margins of all six buttons, and a release without a drag derives an
 * anchor name from the press point. That name goes to the calcPositions and initialize hooks, and
 * the menu is toggled through setFlipAction. Expanding and contracting animate the items and the
 * overlay colour, swap the project info panel with the memory view, and tell the host
 * BaseDebugActivity to show or auto-hide its menu button; setProjectInfo must be called before the
 * overlay is first shown or hidden.
 */
package mobi.evvanix.plugins.debugger.view.debugmenu;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.debug.BaseDebugActivity;
import mobi.evvanix.plugins.debugger.view.MemoryView;

public class BaseDebugMenu extends FrameLayout {
    private Context mContext;
    private View mOverlay;
    private View mProjectInfo;
    /**
     * Name of the anchor the main button was last tapped near: one of TopLeft, TopMiddle,
     * TopRight, BottomLeft, BottomMiddle or BottomRight. It starts as BottomRight and is handed to
     * calcPositions and initialize.
     */
    String mMenuPosition = "BottomRight";
    private ImageButton mAppLogButton;
    private ImageButton mAppBackButton;
    private ImageButton mAppShotButton;
    private ImageButton mAppReloadButton;
    private ImageButton mAppChatButton;
    private ImageButton mEvvanixButton;
    private static final int DEFAULT_DURATION = 200;
    /**
     * Length in milliseconds of both the item expand/contract animation and the overlay colour
     * fade; setDuration affects only later transitions.
     */
    private int mDuration = DEFAULT_DURATION;
    private ExpandItemList mItems;
    /**
     * Set on the first pre-draw so initialize runs once on its own, at a point where the main
     * button already has a measured width.
     */
    private boolean mInitialized = false;
    /**
     * Extents used to bound dragging and to classify the press point; read as width and height for
     * rotations 0 and 180, and swapped for 90 and 270.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Mirrors whether the menu is expanded: set by expand, cleared by contract and close.
     */
    public boolean flipFlag;
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the main button, used for the drag
     * threshold and to pick the anchor on release.
     */
    private int mX_Cord;
    private int mY_Cord;
    /**
     * True once a move in the current gesture has repositioned the buttons, which stops the
     * release from toggling the menu.
     */
    private boolean moveFlag;
    private MemoryView mMemoryView;

    public BaseDebugMenu(Context context, int width, int height, MemoryView memoryView) {
        super(context);
        mContext = context;
        mItems = new ExpandItemList();
        mWidth = width;
        mHeight = height;
        mMemoryView = memoryView;
        // Must run after mItems is created, because the touch and pre-draw listeners installed
        // there read it.
        initViews();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While expanded, every touch reaching this layout is consumed, so nothing behind the menu
        // reacts to it.
        if (mItems.isExpanding()) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    protected void setOnClickListener(int id, View.OnClickListener listener) {
        // A missing id is ignored, so a layout without that button simply gets no listener.
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public void onClickInspector(View.OnClickListener listener) {}

    public void onClickBack(View.OnClickListener listener) {
        setOnClickListener(R.id.monacad_debug_menu_button_back, listener);
    }

    public void onClickReload(View.OnClickListener listener) {
        setOnClickListener(R.id.monacad_debug_menu_button_reload, listener);
    }

    public void onClickChat(View.OnClickListener listener) {
        setOnClickListener(R.id.monacad_debug_menu_button_chat, listener);
    }

    /**
     * Set by notice and cleared only by a tap on the app log button; while it is set,
     * normalizeAppLogButton keeps the notice icon.
     */
    private boolean mAppLogNoticed = false;
    /**
     * Armed by a long press on the main button and cleared on release; dragging is allowed only
     * while it is set.
     */
    private boolean mLongClickFlag = false;

    public void onClickAppLog(final View.OnClickListener listener) {
        setOnClickListener(R.id.monacad_debug_menu_button_applog, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before the caller's listener runs so the next collapse restores the
                // plain log icon.
                mAppLogNoticed = false;
                listener.onClick(v);
            }
        });
    }

    public void onClickScreenShot(View.OnClickListener listener) {
        setOnClickListener(R.id.monacad_debug_menu_button_shot, listener);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With a null root, layout attributes on the inflated root are dropped and addView
        // supplies FrameLayout defaults.
        mOverlay = inflater.inflate(R.layout.monacad_view_debug_menu, null);
        mOverlay.setBackgroundColor(
            getResources().getColor(R.color.monacad_debug_menu_overlay_hide)
        );
        addView(mOverlay);

        // These lookups need mOverlay added first, since findViewById searches this layout's
        // children.
        mAppLogButton = findViewById(R.id.monacad_debug_menu_button_applog);
        mAppBackButton = findViewById(R.id.monacad_debug_menu_button_back);
        mAppShotButton = findViewById(R.id.monacad_debug_menu_button_shot);
        mAppShotButton.getDrawable().clearColorFilter();
        mAppChatButton = findViewById(R.id.monacad_debug_menu_button_chat);
        mAppChatButton.getDrawable().clearColorFilter();

        mAppReloadButton = findViewById(R.id.monacad_debug_menu_button_reload);
        // Only the five action buttons are hidden here; the main button stays visible as the
        // collapsed menu.
        setVisibility("invisible");
        mEvvanixButton = findViewById(R.id.monacad_debug_menu_evvanix);
        // Needs mEvvanixButton from the lookup above; places every button 50 px from the right and
        // bottom.
        setDefaultMenuPosition();
        //move monacad menu
        mEvvanixButton.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                mLongClickFlag = true;
                // Returning false leaves the long press unconsumed; setting the flag is all that
                // arms dragging for the ongoing gesture.
                return false;
            }
        });
        mEvvanixButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int X_Cord = (int) event.getRawX();
                int Y_Cord = (int) event.getRawY();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mEvvanixButton.getLayoutParams();
                // Gap in pixels kept between the button and the screen edges when bounding a drag.
                int view_offset = 40;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stored for the 10-pixel drag threshold in ACTION_MOVE and for
                        // getMenuButtonPosition on release.
                        mX_Cord = X_Cord;
                        mY_Cord = Y_Cord;
                        moveFlag = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move counts only when the menu is collapsed, a long press armed
                        // dragging, and the pointer has left the 10-pixel box around the press
                        // point on either axis. Example: a press at (500,1500) moving to
                        // (505,1507) stays inside the box and is ignored, while a move to
                        // (515,1500) leaves it.
                        if (!mItems.isExpanding() && mLongClickFlag &&
                                !(X_Cord - 10 < mX_Cord && mX_Cord < X_Cord + 10 && Y_Cord - 10 < mY_Cord && mY_Cord < Y_Cord + 10)) {
                            //offset from the touch point
                            X_Cord += 120;
                            // The button is kept 120 px right of and below the finger before the
                            // position is turned into margins. Example in rotation 0 with mWidth
                            // 1080 and mHeight 1920: a touch at (500,1500) gives X 620 and
                            // Y_Offset 1620, so rightMargin becomes 460 and bottomMargin 300. Each
                            // margin is applied only if its own bounds test, using the button size
                            // and the 40 px offset, passes.
                            int Y_Offset = Y_Cord + 120;
                            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                            switch (display.getRotation()) {
                                case Surface.ROTATION_0: // 0
                                case Surface.ROTATION_180: // 2
                                    // Moves below mHeight are ignored, and each axis is bounded
                                    // separately, so the button can still slide along one axis
                                    // while the other is at its limit.
                                    if (Y_Cord < mHeight) {
                                        if (X_Cord - mEvvanixButton.getWidth() - view_offset > 0 && X_Cord + view_offset < mWidth)
                                            layoutParams.rightMargin = mWidth - X_Cord;
                                        if (Y_Cord - mEvvanixButton.getHeight() > 0 && Y_Offset + view_offset < mHeight)
                                            layoutParams.bottomMargin = mHeight - Y_Offset;
                                    }
                                    break;

                                case Surface.ROTATION_90: // 1
                                case Surface.ROTATION_270: // 3
                                    // Sideways the stored extents swap roles: mHeight bounds the
                                    // horizontal axis and mWidth the vertical, and the button's
                                    // height and width swap too.
                                    if (Y_Cord < mWidth) {
                                        if (X_Cord - mEvvanixButton.getHeight() - view_offset > 0 && X_Cord + view_offset < mHeight)
                                            layoutParams.rightMargin = mHeight - X_Cord;
                                        if (Y_Cord - mEvvanixButton.getWidth() > 0 && Y_Offset + view_offset < mWidth)
                                            layoutParams.bottomMargin = mWidth - Y_Offset;
                                    }
                                    break;
                            }

                            // Set the desired position of the button
                            moveFlag = true;
                            // The shared layout params object is edited in place and reapplied to
                            // every button, so they all follow the main one.
                            setLayoutButtons(layoutParams);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A gesture without a drag counts as a tap: classify the press point, let
                        // the subclass recompute positions, toggle the menu, then rebuild the
                        // items for the new anchor.
                        if (!moveFlag) {
                            mMenuPosition = getMenuButtonPosition(mEvvanixButton);
                            calcPositions(mEvvanixButton.getWidth(), mMenuPosition);
                            setFlipAction(layoutParams, mEvvanixButton);
                            initialize(mEvvanixButton.getWidth(), mMenuPosition);
                        }
                        mLongClickFlag = false;
                        break;
                }
                // Returning false lets the button's own touch handling, including long-press
                // detection, still see each event.
                return false;
            }
        });
        mEvvanixButton.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The first pre-draw comes after layout, so getWidth returns the real
                        // size; later frames skip this block.
                        if (!mInitialized) {
                            mInitialized = true;
                            initialize(mEvvanixButton.getWidth(), mMenuPosition);
                        }
                        return true;
                    }
                }
        );
    }

    /**
     * Hook for subclasses that need the button's layout params on a tap; the base version only
     * toggles the menu.
     */
    protected void setFlipAction(RelativeLayout.LayoutParams layoutParams, ImageButton evvanixButton){
        flip();
    }

    /**
     * Hook called on each tap with the button width and anchor name; the base version does
     * nothing.
     */
    protected void calcPositions(int radius, String dir){}
    /**
     * Maps the last press point to an anchor name. In rotations 0 and 180 the point counts as
     * bottom when mY_Cord exceeds 48 and is at least half of mHeight, and as top otherwise.
     * Horizontally, within 40 px either side of the middle gives Middle, further right gives
     * Right, and anything else gives Left. Example with mWidth 1080: x 520 gives Middle, 600 gives
     * Right, and 400 or exactly 500 gives Left. Rotations 90 and 270 use mWidth and mHeight
     * swapped.
     */
    private String getMenuButtonPosition(ImageButton evvanixButton) {
        int maxYcord = mHeight - evvanixButton.getHeight();
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        switch(display.getRotation()){
            case Surface.ROTATION_0: // 0
            case Surface.ROTATION_180: // 2
                if(mY_Cord > 48 && mY_Cord >= mHeight / 2) {
                    // Both branches below apply the same horizontal split, so any bottom press
                    // ends as BottomMiddle, BottomRight or BottomLeft.
                    if (mY_Cord == maxYcord || mY_Cord > mHeight / 2) {
                        if (mX_Cord > mWidth / 2 - 40 && mX_Cord < mWidth / 2 + 40) {
                            return "BottomMiddle";
                        } else if (mX_Cord > mWidth / 2 - 40) {
                            return "BottomRight";
                        } else {
                            return "BottomLeft";
                        }
                    } else {
                        if (mX_Cord > mWidth / 2 - 40 && mX_Cord < mWidth / 2 + 40) {
                            return "BottomMiddle";
                        } else if (mX_Cord > mWidth / 2 - 40) {
                            return "BottomRight";
                        } else {
                            return "BottomLeft";
                        }
                    }
                } else {
                    if (mX_Cord > mWidth / 2 - 40 && mX_Cord < mWidth / 2 + 40) {
                        return "TopMiddle";
                    } else if (mX_Cord > mWidth / 2 - 40) {
                        return "TopRight";
                    } else {
                        return "TopLeft";
                    }
                }
            case Surface.ROTATION_90: // 1
            case Surface.ROTATION_270: // 3
                if(mY_Cord > 48 && mY_Cord >= mWidth / 2) {
                    if (mY_Cord == maxYcord || mY_Cord > mWidth / 2) {
                        if (mX_Cord > mHeight / 2 - 40 && mX_Cord < mHeight / 2 + 40) {
                            return "BottomMiddle";
                        } else if (mX_Cord > mHeight / 2 - 40) {
                            return "BottomRight";
                        } else {
                            return "BottomLeft";
                        }
                    } else {
                        if (mX_Cord > mHeight / 2 - 40 && mX_Cord < mHeight / 2 + 40) {
                            return "BottomMiddle";
                        } else if (mX_Cord > mHeight / 2 - 40) {
                            return "BottomRight";
                        } else {
                            return "BottomLeft";
                        }
                    }
                } else {
                    if (mX_Cord > mHeight / 2 - 40 && mX_Cord < mHeight / 2 + 40) {
                        return "TopMiddle";
                    } else if (mX_Cord > mHeight / 2 - 40) {
                        return "TopRight";
                    } else {
                        return "TopLeft";
                    }
                }
        }
        // Reached only for a rotation value outside the four Surface constants.
        return "BottomRight";
    }

    /**
     * The base version only empties the item list, dropping every entry made by add. It runs on
     * the first pre-draw and after each tap, with the current anchor name.
     */
    protected void initialize(int width, String menuPosition) {
        mItems.clear();
    }

    protected View getOverlayView() {
        return mOverlay;
    }

    protected ImageButton getAppLogButton() {
        return mAppLogButton;
    }

    protected ImageButton getAppBackButton() {
        return mAppBackButton;
    }

    protected ImageButton getAppShotButton() {
        return mAppShotButton;
    }


    protected ImageButton getAppChatButton() {
        return mAppChatButton;
    }

    protected ImageButton getAppReloadButton() {
        return mAppReloadButton;
    }

    /**
     * Resets to the collapsed state without animation: item state is restored by mItems.init,
     * action buttons are hidden, the overlay is cleared, and the icon and position return to their
     * defaults. Needs setProjectInfo to have been called, because hiding the overlay touches the
     * project info view.
     */
    public void init(){
        mItems.init();
        setVisibility("invisible");
        hideOverlay();
        mEvvanixButton.setImageResource(R.drawable.monacad_debug_menu_evvanix_selector);
        setDefaultMenuPosition();
    }

    /**
     * Forwards radius and angle to the item registered for this id; an id never passed to add is
     * ignored.
     */
    protected void calc(int id, int radius, double theta) {
        findViewById(id);
        if (mItems != null) {
            ExpandItem item = mItems.getExpandItemByViewId(id);
            if (item != null) item.calc(radius, theta);
        }
    }

    /**
     * Registers a button so expand and contract animate it; initialize clears these registrations.
     */
    protected void add(int id) {
        View view = findViewById(id);
        mItems.add(new ExpandItem(view));
    }

    /**
     * Collapses at once rather than through contract: there is no overlay fade and no call to the
     * host activity. Does nothing when already collapsed.
     */
    public void close() {
        if (mItems.isExpanding()) {
            mItems.close();
            setVisibility("invisible");
            hideOverlay();
            mEvvanixButton.setImageResource(R.drawable.monacad_debug_menu_evvanix_selector);
            normalizeAppLogButton();
            flipFlag = false;
        }
    }

    public void flip() {
        // Taps during an animation are dropped so expand and contract never overlap.
        if (mItems.isAnimating()) return;
        if (mItems.isExpanding()) {
            contract();
        } else {
            expand();
        }
    }

    private void setDefaultMenuPosition(){
        RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) mEvvanixButton.getLayoutParams();
        // Pixel margins, the same pair that dragging rewrites.
        buttonLayoutParams.rightMargin = 50;
        buttonLayoutParams.bottomMargin = 50;
        setLayoutButtons(buttonLayoutParams);
    }

    /**
     * Every button receives the same params instance, so they stack at the main button's spot and
     * a later edit to it moves all six together.
     */
    private void setLayoutButtons(RelativeLayout.LayoutParams buttonLayoutParams){
        mAppLogButton.setLayoutParams(buttonLayoutParams);
        mAppBackButton.setLayoutParams(buttonLayoutParams);
        mAppShotButton.setLayoutParams(buttonLayoutParams);
        mAppChatButton.setLayoutParams(buttonLayoutParams);
        mAppReloadButton.setLayoutParams(buttonLayoutParams);
        mEvvanixButton.setLayoutParams(buttonLayoutParams);
    }

    private void contract() {
        // On API 14 and above the overlay fades out and stops catching taps right away; below that
        // it is cleared at once.
        if (canAnimateOverlayBackground()) {
            changeOverlayBackground(false);
            clearOverlayOnClickListener();
        } else {
            hideOverlay();
        }

        // The action buttons are hidden and the icon reset only when the items finish collapsing,
        // so the buttons stay visible while sliding back.
        mItems.contract(mDuration, new ExpandItemList.TransitionListener() {
            @Override
            public void onEnd() {
                setVisibility("invisible");
                mEvvanixButton.setImageResource(R.drawable.monacad_debug_menu_evvanix_selector);
                normalizeAppLogButton();
            }
        });
        // The context is cast to BaseDebugActivity, so this menu must be created with such an
        // activity. The call shows the host's menu button and restarts its auto-hide.
        if (mContext != null) {
            ((BaseDebugActivity)mContext).showDebuggerMenuButton();
            ((BaseDebugActivity)mContext).autoHideDebuggerMenuButton();
        }
        flipFlag = false;
    }

    private void expand() {
        // The action buttons become visible before the animation so they can be seen sliding out.
        setVisibility("Visible");
        if(canAnimateOverlayBackground()) {
            changeOverlayBackground(true);
            setOverlayOnClickListener();
        }
        // Auto-hide is cancelled so the host keeps its menu button while the menu is open.
        if (mContext != null) {
            ((BaseDebugActivity)mContext).clearAutoHideDebuggerMenuButton();
        }
        mItems.expand(mDuration, new ExpandItemList.TransitionListener() {
            @Override
            public void onEnd() {
                mEvvanixButton.setImageResource(R.drawable.monacad_debug_menu_evvanix_active_selector);
                // Without the animated fade, the overlay switches to its shown colour and
                // tap-to-close handler only after the items settle.
                if(!canAnimateOverlayBackground()) {
                    showOverlay();
                }
            }
        });
        flipFlag = true;
    }

    /**
     * Swaps the project info panel for the memory view, sets the hidden colour and removes the
     * tap-to-close handler; mProjectInfo must already be set.
     */
    private void hideOverlay() {
        if (mOverlay != null) {
            hideProjectInfo();
            mOverlay.setBackgroundColor(
                getResources().getColor(R.color.monacad_debug_menu_overlay_hide)
            );
            clearOverlayOnClickListener();
        }
    }

    private void showOverlay() {
        if (mOverlay != null) {
            showProjectInfo();
            mOverlay.setBackgroundColor(
                getResources().getColor(R.color.monacad_debug_menu_overlay_show)
            );
            setOverlayOnClickListener();
        }
    }

    private void hideProjectInfo() {
        mProjectInfo.setVisibility(View.GONE);
        mMemoryView.setVisibility(View.VISIBLE);
    }

    protected void setProjectInfo(View projectInfoView) {
        mProjectInfo = projectInfoView;
    }

    private void showProjectInfo() {
        mProjectInfo.setVisibility(View.VISIBLE);
        mMemoryView.setVisibility(View.GONE);

        // Width 0 with a weight lets the parent LinearLayout share out the space: weight 6 in
        // portrait, 2 in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
            mProjectInfo
                    .setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 6f));
        } else {
            mProjectInfo
                    .setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
        }

        // Only a CloudDebugMenu has the icon frame; it is shown in portrait and hidden in
        // landscape.
        if (this instanceof CloudDebugMenu){
            View projectIcon = mProjectInfo.findViewById(R.id.monacad_debug_menu_cloud_info_icon_frame);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
                projectIcon.setVisibility(View.VISIBLE);
            } else {
                projectIcon.setVisibility(View.GONE);
            }
        }
    }

    private void clearOverlayOnClickListener() {
        if (mOverlay != null) {
            mOverlay.setOnClickListener(null);
            // Setting any click listener, even null, marks a view clickable, so clickable is reset
            // here or the overlay would keep swallowing taps.
            mOverlay.setClickable(false);
        }
    }

    private void setOverlayOnClickListener() {
        if (mOverlay != null) {
            // A tap on the overlay around the items collapses the menu.
            mOverlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItems.isExpanding()) {
                        contract();
                    }
                }
            });
        }
    }


    private boolean canAnimateOverlayBackground() {
        // ICE_CREAM_SANDWICH is API level 14.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Marks pending app log output by switching both the main and log icons to their notice
     * variants. The log icon is kept by normalizeAppLogButton until the log button is tapped,
     * while the main icon is replaced on the next expand or collapse.
     */
    public void notice() {
        mAppLogNoticed = true;
        mEvvanixButton.setImageResource(
            R.drawable.monacad_debug_menu_evvanix_notice_selector
        );
        if (mAppLogButton != null) {
            mAppLogButton.setImageResource(
                R.drawable.monacad_debug_menu_log_notice_selector
            );
        }
    }

    private void normalizeAppLogButton() {
        if (mAppLogNoticed) return;
        if (mAppLogButton == null) return;
        mAppLogButton.setImageResource(
            R.drawable.monacad_debug_menu_log_selector
        );
    }

    /**
     * ArgbEvaluator blends the two colour ints channel by channel over mDuration ms with
     * ease-in-out; the project info and memory views switch at the start, not at the end.
     */
    private void changeOverlayBackground(boolean show) {
        Integer hide = getResources().getColor(R.color.monacad_debug_menu_overlay_hide);
        Integer show_color = getResources().getColor(R.color.monacad_debug_menu_overlay_show);
        ValueAnimator anim;
        if (show) {
            anim = ValueAnimator.ofObject(new ArgbEvaluator(), hide, show_color);
            showProjectInfo();
        } else {
            anim = ValueAnimator.ofObject(new ArgbEvaluator(), show_color, hide);
            hideProjectInfo();
        }

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Integer value = (Integer) animator.getAnimatedValue();
                mOverlay.setBackgroundColor(value);
            }
        });

        anim.setDuration(mDuration);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }

    /**
     * Case-insensitive; any string other than visible or invisible leaves the buttons alone.
     * Affects the five action buttons only, since the main button is handled by hide and show.
     */
    private void setVisibility(String visibility) {
        if (visibility.equalsIgnoreCase("Visible")) {
            mAppLogButton.setVisibility(VISIBLE);
            mAppBackButton.setVisibility(VISIBLE);
            mAppShotButton.setVisibility(VISIBLE);
            mAppChatButton.setVisibility(VISIBLE);
            mAppReloadButton.setVisibility(VISIBLE);
        } else if (visibility.equalsIgnoreCase("invisible")) {
            mAppLogButton.setVisibility(INVISIBLE);
            mAppBackButton.setVisibility(INVISIBLE);
            mAppShotButton.setVisibility(INVISIBLE);
            mAppChatButton.setVisibility(INVISIBLE);
            mAppReloadButton.setVisibility(INVISIBLE);

        }
    }

    /**
     * Hides only the main button; the action buttons and overlay keep their current state.
     */
    public void hide() {
        mEvvanixButton.setVisibility(INVISIBLE);
    }

    public void show() {
        mEvvanixButton.setVisibility(VISIBLE);
    }

    /**
     * Disables the button and tints it with a mostly opaque gray filter so it reads as
     * unavailable.
     */
    protected void disableButton(ImageButton button) {
        button.setEnabled(false);
        button.setColorFilter(Color.argb(200, 100, 100, 100));
    }
}
