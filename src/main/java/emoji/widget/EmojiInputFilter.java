/*
 * Input filter that runs typed or pasted text through EmojiCompat once its data is loaded. While
 * EmojiCompat reports state 0 or 3, text passes through unchanged and a lazily built callback is
 * handed to EmojiCompat. When that callback's onInitialized runs, it reprocesses the view's whole
 * text, provided the view and this filter still exist, the filter is still installed and the view
 * is attached.
 */
package emoji.widget;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiInputFilter implements InputFilter {
  private final TextView textView;

  /**
   * Created on first need and reused afterward, so repeated filter calls hand over the same
   * callback instead of a new one each time.
   */
  private EmojiCompat.InitCallback processor;

  EmojiInputFilter(TextView textView) {
    this.textView = textView;
  }

  private EmojiCompat.InitCallback getProcessor() {
    if (processor == null) {
      processor = new ProcessorRefresher(textView, this);
    }
    return processor;
  }

  /**
   * A negative value means there is no selection, because Selection returns -1 in that case. With
   * only one side valid the cursor collapses to that position; with neither valid, nothing is set.
   */
  static void setSelectionIfValid(Spannable spannable,
                                  int selectionStart, int selectionEnd) {
    if (selectionStart >= 0 && selectionEnd >= 0) {
      Selection.setSelection(spannable, selectionStart, selectionEnd);
    } else if (selectionStart >= 0) {
      Selection.setSelection(spannable, selectionStart);
    } else if (selectionEnd >= 0) {
      Selection.setSelection(spannable, selectionEnd);
    }
  }

  @Override
  public CharSequence filter(CharSequence source,
                             int start, int end, Spanned dest, int dstart, int dend) {
    if (textView.isInEditMode()) return source;

    final int state = EmojiCompat.get().d();
    switch (state) {
      case 0:
      case 3: {
        // We are not loaded, nothing to do, wait for processor.
        EmojiCompat.get().s(getProcessor());
        return source;
      }
      case 1: {
        // the whole text of the TextView is returned unchanged
        if (dend == 0 && dstart == 0 && dest.length() == 0 && source == textView.getText())
          return source;

        if (source != null) {
          // Only the inserted range is processed. For example, start 2 and end 5 give a
          // 3-character subsequence, which is processed from 0 to its length and returned as the
          // replacement.
          if (start != 0 || end != source.length()) {
            source = source.subSequence(start, end);
          }
          source = EmojiCompat.get().process(source, 0, source.length());
        }

        return source;
      }
      default: {
        return source;
      }
    }
  }

  private static class ProcessorRefresher extends EmojiCompat.InitCallback {
    /**
     * Weak references keep this callback from holding the view or the filter in memory.
     */
    private final Reference viewRef;
    private final Reference filterRef;

    ProcessorRefresher(TextView textView, EmojiInputFilter inputFilter) {
      viewRef = new WeakReference<>(textView);
      filterRef = new WeakReference<>(inputFilter);
    }

    private boolean containsFilter(TextView textView, InputFilter inputFilter) {
      if (inputFilter == null || textView == null) return false;
      final InputFilter[] filters = textView.getFilters();
      if (filters == null) return false;
      for (int i = 0; i < filters.length; i++) {
        if (filters[i] == inputFilter) return true;
      }
      return false;
    }

    @Override
    public void onInitialized() {
      super.onInitialized();
      final TextView textView = (TextView) viewRef.get();
      // Returns early if either referent was collected or the filter was removed from the view.
      // containsFilter returns false on null, so textView is non-null past this check.
      if (!containsFilter(textView, (InputFilter) filterRef.get())) return;

      if (!textView.isAttachedToWindow()) return;

      final CharSequence transformed;
      final CharSequence original = textView.getText();
      transformed = EmojiCompat.get().process(original);
      // The check is by identity: the view's text is reset only when process returned a different
      // object. The selection is read before setText so it can be restored afterward.
      if (original != transformed) {
        final int selStart = Selection.getSelectionStart(transformed);
        final int selEnd = Selection.getSelectionEnd(transformed);
        textView.setText(transformed);
        if (transformed instanceof Spannable) {
          setSelectionIfValid((Spannable) transformed, selStart, selEnd);
        }
      }
    }
  }
}
