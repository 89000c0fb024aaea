/*
 * Stand-in for the debug drawer library (no registry serves it): a panel at the end edge of an
 * activity that lists groups of debug settings. Only the members the app calls.
 */
package debugdrawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DebugDrawer {

    /** A part shown in the drawer: a settings group, one of its settings, or an info section. */
    public interface Group {
        View createView(Context context);
    }

    public static class Builder {
        private final Activity activity;
        private final List<Group> groups = new ArrayList<>();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder addGroups(Group... groups) {
            this.groups.addAll(Arrays.asList(groups));
            return this;
        }

        /** Moves the activity's content into a drawer layout whose end drawer holds the groups. */
        public void show() {
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setBackgroundColor(Color.WHITE);
            for (Group group : groups) {
                panel.addView(group.createView(activity));
            }
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(panel);

            ViewGroup content = activity.findViewById(android.R.id.content);
            DrawerLayout drawer = new DrawerLayout(activity);
            while (content.getChildCount() > 0) {
                View child = content.getChildAt(0);
                content.removeViewAt(0);
                drawer.addView(child);
            }
            int width = activity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
            drawer.addView(scrollView, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            content.addView(drawer);
        }
    }
}
