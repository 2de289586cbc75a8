/*
 * Builds the debug menu for a project served from a local server. It fills the info panel from a
 * LocalProject and a LocalServer and places four buttons (reload, app log, back, screenshot) on
 * two arcs around the menu's anchor. After the base constructor runs, the panel is filled.
 * initialize adds the four ids, and calcPositions then chooses one of eight fan orientations from
 * the anchor string, sending each button's id, radius and angle to the inherited calc.
 */
package mobi.evvanix.plugins.debugger.view.debugmenu;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.model.LocalProject;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.view.MemoryView;

public class LocalDebugMenu extends BaseDebugMenu
{
    /**
     * Inner-ring angles in radians, counterclockwise from the positive x axis: 7π/12 ≈ 1.83 for
     * reload and 11π/12 ≈ 2.88 for app log. Only the TopLeft fan uses them unshifted.
     */
    private static final double[] THETA_1 = { 7 * Math.PI / 12, 11 * Math.PI / 12 };
    /**
     * Outer-ring angles; back takes π/2 and screenshot takes 2π/3 ≈ 2.09 (120°), each before the
     * fan's offset is subtracted.
     */
    private static final double[] THETA_2 = { Math.PI / 2, 2 * Math.PI / 3, 5 * Math.PI / 6, Math.PI };
    
    public LocalDebugMenu(final Context context, final int viewWidth, final int viewHeight, final LocalServer server, final LocalProject project, final MemoryView memoryView, final boolean isSystemWebView) {
        super(context, viewWidth, viewHeight, memoryView);
        this.setProjectInfo(context, server, project, isSystemWebView);
    }
    
    private void setProjectInfo(final Context context, final LocalServer server, final LocalProject project, final boolean isSystemWebView) {
        // Both server and project must be non-null, since every field calls a getter on them. The
        // port is converted with String.valueOf because TextView.setText(int) would treat an int
        // as a string resource id.
        final View info = this.getOverlayView().findViewById(R.id.monacad_debug_menu_local_info);
        ((TextView)info.findViewById(R.id.monacad_debug_menu_local_info_name)).setText(project.getName());
        ((TextView)info.findViewById(R.id.monacad_debug_menu_local_info_cordova_ver)).setText(project.getCordovaVersion());
        // Only a non-system WebView switches the label to the Crosswalk string; otherwise the
        // layout default stays.
        if (!isSystemWebView) {
            ((TextView)info.findViewById(R.id.monacad_debug_menu_local_info_webview)).setText(R.string.monacad_project_webview_crosswalk);
        }
        ((TextView)info.findViewById(R.id.monacad_debug_menu_local_info_os)).setText(server.getOsName());
        ((TextView)info.findViewById(R.id.monacad_debug_menu_local_info_ip_address)).setText(server.getIpAddress());
        ((TextView)info.findViewById(R.id.monacad_debug_menu_local_info_port)).setText(String.valueOf(server.getPort()));
        ((TextView)info.findViewById(R.id.monacad_debug_menu_local_info_localkit_ver)).setText(server.getVersion());
        ((TextView)info.findViewById(R.id.monacad_debug_menu_local_info_working_directory)).setText(project.getDirectory());
        // The panel reaches the base class only after every field has been set.
        super.setProjectInfo(info);
    }
    
    @Override
    protected void initialize(final int viewWidth, final String position) {
        // Base setup runs before the ids are added, and positions are computed last, once all four
        // buttons are known.
        super.initialize(viewWidth, position);
        this.add(R.id.monacad_debug_menu_button_reload);
        this.add(R.id.monacad_debug_menu_button_applog);
        this.add(R.id.monacad_debug_menu_button_back);
        this.add(R.id.monacad_debug_menu_button_shot);
        // The view width is reused as the inner ring radius.
        this.calcPositions(viewWidth, position);
    }
    
    @Override
    protected void calcPositions(final int radius, final String dir) {
        super.calcPositions(radius, dir);
        // Inner buttons sit at the radius and outer buttons at twice that; a width of 150 gives
        // 150 and 300.
        final int outerRadius = radius * 2;
        // Matching ignores case, and each anchor opens the fan toward the opposite side, so
        // "TopRight" spreads toward the bottom left. An unmatched name sets no angle here, and a
        // null dir throws.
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
     * Unshifted angles; in ExpandItem.calc terms these point up and left, with screenshot at 120°
     * lying between back (90°) and app log (165°).
     */
    private void subMenuExpandAtTopLeft(final int r1, final int r2) {
        this.calc(R.id.monacad_debug_menu_button_reload, r1, LocalDebugMenu.THETA_1[0]);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, LocalDebugMenu.THETA_1[1]);
        this.calc(R.id.monacad_debug_menu_button_back, r2, LocalDebugMenu.THETA_2[0]);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, LocalDebugMenu.THETA_2[1]);
    }
    
    private void subMenuExpandAtTop(final int r1, final int r2) {
        // About 0.79 rad is subtracted (0.77 for app log), turning the fan clockwise on screen.
        // Screenshot goes from 2.09 to about 1.30 rad.
        this.calc(R.id.monacad_debug_menu_button_reload, r1, LocalDebugMenu.THETA_1[0] - 0.79);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, LocalDebugMenu.THETA_1[1] - 0.77);
        this.calc(R.id.monacad_debug_menu_button_back, r2, LocalDebugMenu.THETA_2[0] - 0.79);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, LocalDebugMenu.THETA_2[1] - 0.79);
    }
    
    private void subMenuExpandAtTopRight(final int r1, final int r2) {
        // A 1.5 rad shift, but 1.4 for app log; app log becomes 2.88 − 1.4 ≈ 1.48 rad, close to
        // straight up.
        this.calc(R.id.monacad_debug_menu_button_reload, r1, LocalDebugMenu.THETA_1[0] - 1.5);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, LocalDebugMenu.THETA_1[1] - 1.4);
        this.calc(R.id.monacad_debug_menu_button_back, r2, LocalDebugMenu.THETA_2[0] - 1.5);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, LocalDebugMenu.THETA_2[1] - 1.5);
    }
    
    private void subMenuExpandAtRight(final int r1, final int r2) {
        // Every angle drops by 2.35 rad; back ends near −0.78 rad, down and to the right.
        this.calc(R.id.monacad_debug_menu_button_reload, r1, LocalDebugMenu.THETA_1[0] - 2.35);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, LocalDebugMenu.THETA_1[1] - 2.35);
        this.calc(R.id.monacad_debug_menu_button_back, r2, LocalDebugMenu.THETA_2[0] - 2.35);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, LocalDebugMenu.THETA_2[1] - 2.35);
    }
    
    private void subMenuExpandAtBottomRight(final int r1, final int r2) {
        // A 3.3 rad shift; screenshot becomes 2.09 − 3.3 ≈ −1.21 rad. Negative angles work
        // directly with sine and cosine.
        this.calc(R.id.monacad_debug_menu_button_reload, r1, LocalDebugMenu.THETA_1[0] - 3.3);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, LocalDebugMenu.THETA_1[1] - 3.3);
        this.calc(R.id.monacad_debug_menu_button_back, r2, LocalDebugMenu.THETA_2[0] - 3.3);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, LocalDebugMenu.THETA_2[1] - 3.3);
    }
    
    private void subMenuExpandAtBottom(final int r1, final int r2) {
        // A 3.9 rad shift; app log becomes 2.88 − 3.9 ≈ −1.02 rad.
        this.calc(R.id.monacad_debug_menu_button_reload, r1, LocalDebugMenu.THETA_1[0] - 3.9);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, LocalDebugMenu.THETA_1[1] - 3.9);
        this.calc(R.id.monacad_debug_menu_button_back, r2, LocalDebugMenu.THETA_2[0] - 3.9);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, LocalDebugMenu.THETA_2[1] - 3.9);
    }
    
    private void subMenuExpandAtBottomLeft(final int r1, final int r2) {
        // A 4.7 rad shift; back becomes 1.57 − 4.7 ≈ −3.13 rad, nearly straight left.
        this.calc(R.id.monacad_debug_menu_button_reload, r1, LocalDebugMenu.THETA_1[0] - 4.7);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, LocalDebugMenu.THETA_1[1] - 4.7);
        this.calc(R.id.monacad_debug_menu_button_back, r2, LocalDebugMenu.THETA_2[0] - 4.7);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, LocalDebugMenu.THETA_2[1] - 4.7);
    }
    
    private void subMenuExpandAtLeft(final int r1, final int r2) {
        // The largest shift, 5.55 rad; screenshot becomes 2.09 − 5.55 ≈ −3.46 rad, the same
        // direction as about 2.82 rad.
        this.calc(R.id.monacad_debug_menu_button_reload, r1, LocalDebugMenu.THETA_1[0] - 5.55);
        this.calc(R.id.monacad_debug_menu_button_applog, r1, LocalDebugMenu.THETA_1[1] - 5.55);
        this.calc(R.id.monacad_debug_menu_button_back, r2, LocalDebugMenu.THETA_2[0] - 5.55);
        this.calc(R.id.monacad_debug_menu_button_shot, r2, LocalDebugMenu.THETA_2[1] - 5.55);
    }
}
