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

    /** One setting row of a group. */
    public interface Setting {
        View createView(Context context);
    }

    private final Setting[] settings;

    public SettingGroup(Setting... settings) {
        this.settings = settings;
    }

    @Override
    public View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (Setting setting : settings) {
            layout.addView(setting.createView(context));
        }
        return layout;
    }
}
