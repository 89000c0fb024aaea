/*
 * Stand-in for the debug drawer library's switch setting (no registry serves it).
 */
package debugsettings;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

import debugdrawer.DebugDrawer;

public class ToggleSetting implements DebugDrawer.Group {

    public interface OnToggle {
        void onToggle(boolean checked);
    }

    private final String title;
    private final OnToggle onToggle;
    private boolean checked;
    private Switch view;

    public ToggleSetting(String title, OnToggle onToggle) {
        this.title = title;
        this.onToggle = onToggle;
    }

    /** Sets the state shown, without calling the listener. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (view != null) {
            view.setOnCheckedChangeListener(null);
            view.setChecked(checked);
            view.setOnCheckedChangeListener((button, isChecked) -> onToggle.onToggle(isChecked));
        }
    }

    @Override
    public View createView(Context context) {
        view = new Switch(context);
        view.setText(title);
        setChecked(checked);
        return view;
    }
}
