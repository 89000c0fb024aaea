/*
 * Tests SearchView: it restores the saved filter pattern from storage, turns every
 * space-terminated word into an ImageSpan chip with a ClickableSpan, passes the full filter text
 * to its listener, and removes a single word when its chip is tapped. The clear action sends an
 * empty filter. Chips are counted by their ImageSpans.
 */
package com.teldetec.sixsense.service.view;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.ContextThemeWrapper;

import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchViewTest {

    @Test
    public void typedWordsBecomeChipsAndTappingAChipRemovesItsWord() {
        // The pattern is stored before the view is built, and the view reads it when constructed.
        ServiceApp.getRepository().getStorageInterface().setLastVehicleFilterPattern("north ");
        SearchView view = new SearchView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        List<String> filters = new ArrayList<>();
        // Setting the listener already reports the current filter, which is why filters holds
        // "north " before anything is typed.
        view.setSearchListener(filters::add);
        // the saved pattern comes back as a chip
        assertEquals(List.of("north "), filters);
        assertEquals(1, chips(view.search.getText()));

        // the word being typed stays text until a space follows it
        view.search.setText("north ab ab");
        // "north" and the first "ab" are followed by spaces and become chips, while the last "ab"
        // stays plain text, giving 2 chips.
        assertEquals(2, chips(view.search.getText()));
        view.search.append(" ");
        assertEquals(3, chips(view.search.getText()));
        assertEquals("north ab ab ", filters.get(filters.size() - 1));

        // tapping the second "ab" removes that one
        ClickableSpan[] spans = view.search.getText().getSpans(0, view.search.length(), ClickableSpan.class);
        spans[2].onClick(view.search);
        // Removing the second "ab" leaves "north ab" with no trailing space.
        assertEquals("north ab", view.search.getText().toString());

        view.onClearClick();
        assertEquals("", filters.get(filters.size() - 1));
    }

    private static int chips(Editable text) {
        return text.getSpans(0, text.length(), ImageSpan.class).length;
    }
}
