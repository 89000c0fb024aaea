/*
 * Stand-in for the debug drawer library's settings group (no registry serves it): the settings
 * one under another.
 */
package debugsettings;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import debugdrawer.DebugDrawer;

public class SettingGroup implements DebugDrawer.Group {

    private final DebugDrawer.Group[] settings;

    public SettingGroup(DebugDrawer.Group... settings) {
        this.settings = settings;
    }

    @Override
    public View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (DebugDrawer.Group setting : settings) {
            layout.addView(setting.createView(context));
        }
        return layout;
    }
}
