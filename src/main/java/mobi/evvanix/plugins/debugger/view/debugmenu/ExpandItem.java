/*
 * Moves one menu button between its rest position and an offset position, either animated or at
 * once. calc turns a radius and an angle into a pixel offset. expand and contract animate by plus
 * or minus that offset and commit the final layout when the animation ends. close jumps back
 * without animating. A busy flag drops new animation requests until the running one has finished.
 */
package mobi.evvanix.plugins.debugger.view.debugmenu;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ExpandItem
{
    private final View mView;
    /**
     * Pixel offset from the rest position to the expanded position, set by calc. expand adds it,
     * while contract and close subtract it.
     */
    private int mDx;
    private int mDy;
    private boolean mIsAnimating;
    private boolean mIsExpanded;
    
    public ExpandItem(final View view) {
        this.mView = view;
        this.mIsAnimating = false;
        this.mIsExpanded = false;
    }
    
    public void init() {
        this.mIsAnimating = false;
    }
    
    /**
     * The y term is negated because screen y grows downward. For example, radius 100 at 7π/12
     * gives dx = (int)(−25.9) = −25 and dy = −(int)96.6 = −96, moving the view 25 px left and 96
     * px up. The casts truncate toward zero.
     */
    public void calc(final int radius, final double theta) {
        this.mDx = (int)(radius * Math.cos(theta));
        this.mDy = -(int)(radius * Math.sin(theta));
    }
    
    public void expand(final int duration, final TransitListener listener) {
        this.doAnimate(this.mDx, this.mDy, duration, listener, true);
    }
    
    public void contract(final int duration, final TransitListener listener) {
        this.doAnimate(-this.mDx, -this.mDy, duration, listener, false);
    }
    
    /**
     * The animating flag does not guard this method, and it subtracts the offset from wherever the
     * view is now. It therefore restores the rest position only when called from the expanded
     * position.
     */
    public void close() {
        final int toX = this.mView.getLeft() - this.mDx;
        final int toY = this.mView.getTop() - this.mDy;
        this.mView.layout(toX, toY, toX + this.mView.getWidth(), toY + this.mView.getHeight());
        this.mIsExpanded = false;
    }
    
    /**
     * A call made while an animation is running is ignored, and its listener is not called.
     */
    private void doAnimate(final int dx, final int dy, final int duration, final TransitListener listener, final boolean is_expanded) {
        if (this.mIsAnimating) {
            return;
        }
        this.mIsAnimating = true;
        // Targets come from the layout position at the start, because the translate animation
        // shifts only what is drawn.
        final int toX = this.mView.getLeft() + dx;
        final int toY = this.mView.getTop() + dy;
        final TranslateAnimation anime = new TranslateAnimation(0.0f, dx, 0.0f, dy);
        anime.setDuration(duration);
        anime.setInterpolator(new AccelerateDecelerateInterpolator());
        anime.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(final Animation animation) {
            }
            
            public void onAnimationRepeat(final Animation animation) {
            }
            
            public void onAnimationEnd(final Animation animation) {
                // The real layout move happens here. The animation is cleared so its drawn offset
                // is not added on top of the new position.
                ExpandItem.this.mView.layout(toX, toY, toX + ExpandItem.this.mView.getWidth(), toY + ExpandItem.this.mView.getHeight());
                ExpandItem.this.mView.setAnimation(null);
                ExpandItem.this.mIsAnimating = false;
                ExpandItem.this.mIsExpanded = is_expanded;
                listener.onEnd();
            }
        });
        this.mView.startAnimation(anime);
    }
    
    public int getViewId() {
        return this.mView.getId();
    }
    
    public interface TransitListener
    {
        void onEnd();
    }
}
