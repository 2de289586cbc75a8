/*
 * Builds the debug menu for a cloud project by filling its info panel from a CloudProject and
 * placing four buttons (reload, app log, back, screenshot) on two arcs around the menu's anchor.
 * The constructor passes size and memory view to the base class, then fills the panel. initialize
 * adds the four button ids and then calls calcPositions. calcPositions maps the anchor position
 * string to one of eight fan orientations, and each orientation sends every button's id, ring
 * radius and angle to the inherited calc.
 */
package mobi.evvanix.plugins.debugger.view.debugmenu;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.model.CloudProject;
import mobi.evvanix.plugins.debugger.task.ShowProjectIconTask;
import mobi.evvanix.plugins.debugger.view.MemoryView;

public class CloudDebugMenu extends BaseDebugMenu
{
    /**
     * Inner-ring angles in radians, counted counterclockwise from the positive x axis: 7π/12 ≈
     * 1.83 (105°) for reload and 11π/12 ≈ 2.88 (165°) for app log. Only the TopLeft fan uses them
     * unchanged; every other fan subtracts an offset.
     */
    private static final double[] THETA_1 = { 7 * Math.PI / 12, 11 * Math.PI / 12 };
    /**
     * Outer-ring angles; back uses π/2 (90°) and screenshot uses 3π/4 (135°), each before the
     * fan's offset is subtracted.
     */
    private static final double[] THETA_2 = { Math.PI / 2, 3 * Math.PI / 4, Math.PI };
    
    public CloudDebugMenu(final Context context, final int viewWidth, final int viewHeight, final CloudProject project, final MemoryView memoryView, final boolean isSystemWebView) {
        super(context, viewWidth, viewHeight, memoryView);
        this.setProjectInfo(context, project, isSystemWebView);
    }
    
    /**
     * Finds the info panel inside the base class's overlay view and fills its fields. The project
     * must be non-null, because every field calls a getter on it.
     */
    private void setProjectInfo(final Context context, final CloudProject project, final boolean isSystemWebView) {
        final View info = this.getOverlayView().findViewById(R.id.monacad_debug_menu_cloud_info);
        final ImageView projectIcon = info.findViewById(R.id.monacad_debug_menu_cloud_info_icon);
        final ImageView starIcon = info.findViewById(R.id.monacad_debug_menu_cloud_info_icon_star);
        // The icon task receives both image views and the project, and it is started before any
        // text field is set.
        new ShowProjectIconTask(context, projectIcon, starIcon, project).execute();
        ((TextView)info.findViewById(R.id.monacad_debug_menu_cloud_info_name)).setText(project.getName());
        // A null or empty description leaves the layout's own text in place instead of setting
        // blank text.
        if (!TextUtils.isEmpty(project.getDescription())) {
            ((TextView)info.findViewById(R.id.monacad_debug_menu_cloud_info_description)).setText(project.getDescription());
        }
        ((TextView)info.findViewById(R.id.monacad_debug_menu_cloud_info_created)).setText(project.getFormatCreatedAt(context));
        ((TextView)info.findViewById(R.id.monacad_debug_menu_cloud_info_modified)).setText(project.getFormatModifiedAt(context));
        ((TextView)info.findViewById(R.id.monacad_debug_menu_cloud_info_cordova_ver)).setText(project.getCordovaVersion());
        // The label changes to the Crosswalk string resource only for a non-system WebView;
        // otherwise the layout's default text stays.
        if (!isSystemWebView) {
            ((TextView)info.findViewById(R.id.monacad_debug_menu_cloud_info_webview)).setText(R.string.monacad_project_webview_crosswalk);
        }
        // The panel is passed to the base class only after every field above has been filled.
        super.setProjectInfo(info);
    }
    
    @Override
    protected void initialize(final int viewWidth, final String position) {
        // Base setup runs first and the four ids are added next, so positions are computed only
        // once all four buttons are known.
        super.initialize(viewWidth, position);
        this.add(R.id.monacad_debug_menu_button_reload);
        this.add(R.id.monacad_debug_menu_button_applog);
        this.add(R.id.monacad_debug_menu_button_back);
        this.add(R.id.monacad_debug_menu_button_shot);
        // The view width serves as the inner ring radius.
        this.calcPositions(viewWidth, position);
    }
    
    @Override
    protected void calcPositions(final int radius, final String dir) {
        super.calcPositions(radius, dir);
        // Reload and app log sit on the inner ring, and back and screenshot on an outer ring twice
        // as far out. For example, a width of 120 gives radii of 120 and 240.
        final int outerRadius = radius * 2;
        // Names match regardless of case, and the fan opens away from the anchor: a menu in the
        // top-left corner spreads toward the bottom right. A dir that matches none of the eight
        // names sets no angle here, and a null dir throws.
        if (dir.equalsIgnoreCase("TopLeft")) {
            this.subMenuExpandAtBottomRight(radius, outerRadius);
        }
        else if (dir.equalsIgnoreCase("TopMiddle")) {
            this.subMenuExpandAtBottom(radius, outerRadius);
        }
        else if (dir.equalsIgnoreCase("TopRight")) {
            this.subMenuExpandAtBottomLeft(radius, outerRadius);
        }
        else if (dir.equalsIgnoreCase("Right")) {
            this.subMenuExpandAtLeft(radius, outerRadius);
        }
        else if (dir.equalsIgnoreCase("BottomRight")) {
            this.subMenuExpandAtTopLeft(radius, outerRadius);
        }
        else if (dir.equalsIgnoreCase("BottomMiddle")) {
            this.subMenuExpandAtTop(radius, outerRadius);
        }
        else if (dir.equalsIgnoreCase("BottomLeft")) {
            this.subMenuExpandAtTopRight(radius, outerRadius);
        }
        else if (dir.equalsIgnoreCase("Left")) {
            this.subMenuExpandAtRight(radius, outerRadius);
        }
    }
    
    /**
     * In ExpandItem.calc terms, with y negated for the screen, the inner angles of 105° and 165°
     * and the outer angles of 90° and 135° all point up and to the left of the anchor.
     */
    private void subMenuExpandAtTopLeft(final int r1, final int r2) {
        this.calc(R.id.monacad_debug_menu_button_reload, r1, CloudDebugMenu.THETA_1[0]);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, CloudDebugMenu.THETA_1[1]);
        this.calc(R.id.monacad_debug_menu_button_back, r2, CloudDebugMenu.THETA_2[0]);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, CloudDebugMenu.THETA_2[1]);
    }
    
    /**
     * Each angle drops by about 0.79 rad, which turns the fan clockwise on screen. Reload goes
     * from 1.83 to about 1.04 rad (60°). App log is shifted by 0.77 instead and lands near 2.11
     * rad.
     */
    private void subMenuExpandAtTop(final int r1, final int r2) {
        this.calc(R.id.monacad_debug_menu_button_reload, r1, CloudDebugMenu.THETA_1[0] - 0.79);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, CloudDebugMenu.THETA_1[1] - 0.77);
        this.calc(R.id.monacad_debug_menu_button_back, r2, CloudDebugMenu.THETA_2[0] - 0.79);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, CloudDebugMenu.THETA_2[1] - 0.79);
    }
    
    /**
     * The shift is 1.5 rad, except app log, which uses 1.4. For example, back goes from 1.57 to
     * about 0.07 rad, almost straight right.
     */
    private void subMenuExpandAtTopRight(final int r1, final int r2) {
        this.calc(R.id.monacad_debug_menu_button_reload, r1, CloudDebugMenu.THETA_1[0] - 1.5);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, CloudDebugMenu.THETA_1[1] - 1.4);
        this.calc(R.id.monacad_debug_menu_button_back, r2, CloudDebugMenu.THETA_2[0] - 1.5);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, CloudDebugMenu.THETA_2[1] - 1.5);
    }
    
    /**
     * All four buttons shift by 2.35 rad; screenshot moves from 2.36 to about 0.01 rad, pointing
     * right.
     */
    private void subMenuExpandAtRight(final int r1, final int r2) {
        this.calc(R.id.monacad_debug_menu_button_reload, r1, CloudDebugMenu.THETA_1[0] - 2.35);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, CloudDebugMenu.THETA_1[1] - 2.35);
        this.calc(R.id.monacad_debug_menu_button_back, r2, CloudDebugMenu.THETA_2[0] - 2.35);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, CloudDebugMenu.THETA_2[1] - 2.35);
    }
    
    /**
     * A 3.3 rad shift makes the angles negative; back becomes 1.57 − 3.3 ≈ −1.73 rad, below the
     * anchor. Sine and cosine accept negative angles, so no wrapping into 0..2π is needed.
     */
    private void subMenuExpandAtBottomRight(final int r1, final int r2) {
        this.calc(R.id.monacad_debug_menu_button_reload, r1, CloudDebugMenu.THETA_1[0] - 3.3);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, CloudDebugMenu.THETA_1[1] - 3.3);
        this.calc(R.id.monacad_debug_menu_button_back, r2, CloudDebugMenu.THETA_2[0] - 3.3);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, CloudDebugMenu.THETA_2[1] - 3.3);
    }
    
    /**
     * A 3.9 rad shift; reload becomes 1.83 − 3.9 ≈ −2.07 rad.
     */
    private void subMenuExpandAtBottom(final int r1, final int r2) {
        this.calc(R.id.monacad_debug_menu_button_reload, r1, CloudDebugMenu.THETA_1[0] - 3.9);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, CloudDebugMenu.THETA_1[1] - 3.9);
        this.calc(R.id.monacad_debug_menu_button_back, r2, CloudDebugMenu.THETA_2[0] - 3.9);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, CloudDebugMenu.THETA_2[1] - 3.9);
    }
    
    /**
     * A 4.7 rad shift; back becomes 1.57 − 4.7 ≈ −3.13 rad, which is nearly straight left.
     */
    private void subMenuExpandAtBottomLeft(final int r1, final int r2) {
        this.calc(R.id.monacad_debug_menu_button_reload, r1, CloudDebugMenu.THETA_1[0] - 4.7);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, CloudDebugMenu.THETA_1[1] - 4.7);
        this.calc(R.id.monacad_debug_menu_button_back, r2, CloudDebugMenu.THETA_2[0] - 4.7);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, CloudDebugMenu.THETA_2[1] - 4.7);
    }
    
    /**
     * The largest shift, 5.55 rad; reload becomes 1.83 − 5.55 ≈ −3.72 rad, the same direction as
     * about 2.56 rad.
     */
    private void subMenuExpandAtLeft(final int r1, final int r2) {
        this.calc(R.id.monacad_debug_menu_button_reload, r1, CloudDebugMenu.THETA_1[0] - 5.55);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, CloudDebugMenu.THETA_1[1] - 5.55);
        this.calc(R.id.monacad_debug_menu_button_back, r2, CloudDebugMenu.THETA_2[0] - 5.55);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, CloudDebugMenu.THETA_2[1] - 5.55);
    }
}
