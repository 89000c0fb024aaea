/*
 * Stand-in for the debug drawer library's device-info section (no registry serves it).
 */
package debughelper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import debugdrawer.DebugDrawer;

public class DebugDrawerHelper implements DebugDrawer.Group {

    private final Activity activity;

    public DebugDrawerHelper(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View createView(Context context) {
        TextView info = new TextView(context);
        info.setText(activity.getPackageName() + "\n" + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        return info;
    }
}
