/*
 * Turns a text field into a space-separated filter whose finished words are drawn as tappable
 * chips. Each edit, each focus loss and the initial restore run addChips. addChips rebuilds the
 * chip spans, optionally saves the text as the last vehicle filter pattern, and reports new text
 * through notifyListener. Tapping a chip removes its word through onChipClicked, and the clear
 * control empties the field.
 */
package com.teldetec.sixsense.service.view;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.chip.ChipDrawable;
import com.teldetec.sixsense.service.R;
import com.teldetec.sixsense.service.ServiceApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

public final class SearchView extends FrameLayout {
  static final String TAG = SearchView.class.getSimpleName();
  @BindView(R.id.search_input)
  EditText search;
  @BindView(R.id.clear)
  View clear;
  /**
   * This is empty until setSearchListener is called. lastText holds the text last delivered, so
   * the same text is never reported twice in a row.
   */
  Optional<SearchListener> searchListener = Optional.empty();
  String lastText;

  public SearchView(Context context) {
    super(context);
    init();
  }

  public SearchView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.search_view, this);
    ButterKnife.bind(this);
    // Losing focus chips the final word too and saves the pattern.
    search.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) addChips(search.getEditableText(), true);
      }
    });
    search.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        clear.setVisibility(s.length() > 0 ? VISIBLE : GONE);
      }

      @Override
      public void afterTextChanged(Editable s) {
        // While typing, only finished words become chips, and nothing is saved.
        addChips(s, false);
      }
    });
    // Without this movement method, taps on the ChipClickSpan spans would not reach their onClick.
    search.setMovementMethod(LinkMovementMethod.getInstance());
    search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Clearing focus triggers the focus listener, which chips and saves the text.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          search.clearFocus();
          hideKeyBoard();
          return true;
        }
        return false;
      }
    });
    // setText already runs the watcher's unsaved pass; the next call also chips the last word and
    // stores the text.
    search.setText(ServiceApp.getRepository().getStorageInterface().getLastVehicleFilterPattern());
    addChips(search.getEditableText(), true);
  }

  /**
   * Old spans are removed first, so each call rebuilds the chips from scratch. Splitting on single
   * spaces leaves empty pieces where spaces repeat, and those pieces are skipped. For example,
   * while typing, "ab cd" chips only ab, but "ab cd " or save true chips both words.
   */
  void addChips(Editable editable, boolean save) {
    ImageSpan[] imageSpans = editable.getSpans(0, editable.length(), ImageSpan.class);
    if (imageSpans != null) for (ImageSpan span : imageSpans) editable.removeSpan(span);
    ClickableSpan[] clickableSpans = editable.getSpans(0, editable.length(), ClickableSpan.class);
    if (clickableSpans != null) for (ClickableSpan span : clickableSpans) editable.removeSpan(span);

    String text = String.valueOf(editable);
    List<String> fragments = text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split(" "));

    int offset = 0;
    for (int i = 0; i < fragments.size(); ++i) {
      // the last word is still being typed unless followed by a space or saving
      if (!save && i == fragments.size() - 1 && !text.endsWith(" ")) continue;
      String fragment = fragments.get(i);
      if (fragment.trim().isEmpty()) continue;
      // Searching from the end of the previous chip maps repeated words to successive occurrences.
      // The click span receives this search start, not start itself.
      int start = text.indexOf(fragment, offset);
      ChipDrawable chip = ChipDrawable.createFromResource(getContext(), R.xml.chip);
      chip.setText(fragment);
      chip.setBounds(0, 0, chip.getIntrinsicWidth(), chip.getIntrinsicHeight());
      editable.setSpan(new ImageSpan(chip), start, start + fragment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      editable.setSpan(new ChipClickSpan(fragment, offset), start, start + fragment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      offset = start + fragment.length();
    }

    if (save)
      ServiceApp.getRepository().getStorageInterface().setLastVehicleFilterPattern(text);

    notifyListener(text);
  }

  void hideKeyBoard() {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null)
      imm.hideSoftInputFromWindow(getWindowToken(), 0);
  }

  void notifyListener(String text) {
    if (searchListener.isPresent() && !text.equals(lastText)) {
      lastText = text;
      searchListener.get().onFilterTextChanged(text);
    }
  }

  /**
   * Removes the first occurrence of the word at or after offset, which is the tapped chip's word
   * while the text is unchanged. For example, in "ab ab " the second chip has offset 2, giving "ab
   * " and, after trim, "ab".
   */
  void onChipClicked(String fragment, int offset) {
    String before = String.valueOf(search.getText());
    String after = before.substring(0, offset) + before.substring(offset).replaceFirst(Pattern.quote(fragment), "");
    search.setText(after.trim());
    removeFocus();
  }

  @OnClick(R.id.clear)
  void onClearClick() {
    search.setText("");
  }

  public void removeFocus() {
    search.clearFocus();
  }

  /**
   * Reports the current text at once unless it equals the last delivered text. Passing null
   * removes the listener.
   */
  public void setSearchListener(SearchListener listener) {
    searchListener = Optional.ofNullable(listener);
    notifyListener(String.valueOf(search.getText()));
  }

  private class ChipClickSpan extends ClickableSpan {
    private String fragment;
    private int offset;

    ChipClickSpan(String fragment, int offset) {
      this.fragment = fragment;
      this.offset = offset;
    }

    @Override
    public void onClick(@NonNull View view) {
      onChipClicked(fragment, offset);
    }
  }

  public interface SearchListener {
    void onFilterTextChanged(String newText);
  }
}
