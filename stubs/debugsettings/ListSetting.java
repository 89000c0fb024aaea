/*
 * Stand-in for the debug drawer library's list setting (no registry serves it): a spinner that
 * reports the chosen item.
 */
package debugsettings;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import debugdrawer.DebugDrawer;

public class ListSetting<T> implements DebugDrawer.Group {

    public interface OnSelected<T> {
        void onSelected(T item);
    }

    private final List<T> items;
    private final OnSelected<T> onSelected;

    public ListSetting(List<T> items, OnSelected<T> onSelected) {
        this.items = items;
        this.onSelected = onSelected;
    }

    @Override
    public View createView(Context context) {
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSelected.onSelected(items.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }
}
