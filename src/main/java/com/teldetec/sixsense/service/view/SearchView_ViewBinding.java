/*
 * Binds SearchView's search field and clear control and routes clear taps to onClearClick; unbind
 * undoes both.
 */
package com.teldetec.sixsense.service.view;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.teldetec.sixsense.service.R;

public final class SearchView_ViewBinding implements Unbinder {
  private SearchView target;

  private View clearView;

  @UiThread
  public SearchView_ViewBinding(SearchView target) {
    this(target, target);
  }

  @UiThread
  public SearchView_ViewBinding(final SearchView target, View source) {
    this.target = target;

    target.search = Utils.findRequiredViewAsType(source, R.id.search_input, "field 'search'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.clear, "field 'clear' and method 'onClearClick'");
    target.clear = view;
    clearView = view;
    // ButterKnife's debouncing listener ignores a click that arrives before it re-enables itself
    // on the main thread.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClearClick();
      }
    });
  }

  /**
   * Throws on a second call. Removing the click listener stops the clear view from calling the
   * unbound target.
   */
  @Override
  public void unbind() {
    SearchView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.search = null;
    target.clear = null;

    clearView.setOnClickListener(null);
    clearView = null;
  }
}
