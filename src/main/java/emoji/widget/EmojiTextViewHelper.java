/*
 * Keeps a TextView's input filters and transformation method in step with an emoji on/off flag.
 * When enabled is true, every call goes to a helper that adds or removes its single
 * EmojiInputFilter and wraps or unwraps the transformation method. When enabled is false, calls go
 * to a wrapper that forwards to such a helper only while EmojiCompat is configured, and otherwise
 * returns its input unchanged. Callers pass in the view's current filters or method and set the
 * result back on the view. setEnabledWithRefresh changes the flag and then performs both steps on
 * the view itself.
 */
package emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import util.Checks;

public final class EmojiTextViewHelper {
  private final TextViewHelperBase helper;

  public EmojiTextViewHelper(TextView textView, boolean enabled) {
    Checks.checkNotNull(textView, "textView cannot be null");
    if (!enabled) helper = new UnsupportedTextViewHelper(textView);
    else helper = new EnabledTextViewHelper(textView);
  }

  /**
   * @see TextView#getFilters()
   * @see TextView#setFilters(InputFilter[])
   */
  public InputFilter[] filterInputFilters(InputFilter[] filters) {
    return helper.filterInputFilters(filters);
  }

  /**
   * @see TextView#getTransformationMethod()
   * @see TextView#setTransformationMethod(TransformationMethod)
   */
  public TransformationMethod wrapTransformationMethod(
      TransformationMethod transformationMethod) {
    return helper.wrapTransformationMethod(transformationMethod);
  }

  /**
   * @see #setEnabledWithRefresh(boolean)
   */
  public boolean isEnabled() {
    return helper.isEnabled();
  }

  /**
   * @see TextView#setTransformationMethod(TransformationMethod)
   */
  public void setEnabled(boolean enabled) {
    helper.setEnabled(enabled);
  }

  /**
   * @see TextView#setTransformationMethod(TransformationMethod)
   * @see TextView#setFilters(InputFilter[])
   */
  public void setEnabledWithRefresh(boolean enabled) {
    helper.setEnabledWithRefresh(enabled);
  }

  abstract static class TextViewHelperBase {
    abstract InputFilter[] filterInputFilters(InputFilter[] filters);

    abstract TransformationMethod wrapTransformationMethod(
        TransformationMethod transformationMethod);

    public abstract boolean isEnabled();

    abstract void setEnabled(boolean enabled);

    abstract void setEnabledWithRefresh(boolean enabled);
  }

  private static class EnabledTextViewHelper extends TextViewHelperBase {
    /**
     * Used for InputFilter to pick up the metadata repo instance when it initializes to refresh
     * the content of an EditText or TextView.
     */
    private final EmojiInputFilter filter;
    private final TextView textView;
    /**
     * Whether the EmojiCompat functionality is enabled for the TextView.
     */
    private boolean transformationEnabled;

    EnabledTextViewHelper(TextView textView) {
      this.textView = textView;
      transformationEnabled = true;
      filter = new EmojiInputFilter(textView);
    }

    /**
     * Checks for this helper's own filter by identity. If it is present, the same array comes
     * back; otherwise a copy one element longer is returned, so [A, B] becomes [A, B, filter]. The
     * input array is never modified.
     */
    private InputFilter[] addFilter(InputFilter[] filters) {
      final int count = filters.length;

      for (int i = 0; i < count; i++) {
        if (filters[i] == filter) {
          return filters;
        }
      }

    // We'll need to add a filter
      InputFilter[] newArray = new InputFilter[filters.length + 1];
      System.arraycopy(filters, 0, newArray, 0, count);
      newArray[count] = filter;
      return newArray;
    }

    /**
     * Keys are array positions and values are the filters. Any EmojiInputFilter counts, including
     * ones created by other helpers.
     */
    private SparseArray findEmojiFilters(InputFilter[] filters) {
      SparseArray indices = new SparseArray(1);

      for (int i = 0; i < filters.length; i++) {
        final InputFilter filter = filters[i];
        if (filter instanceof EmojiInputFilter) {
          indices.put(i, filter);
        }
      }
      return indices;
    }

    private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
      final SparseArray indices = findEmojiFilters(filters);
      if (indices.size() == 0) {
        return filters;
      }
      final int length = filters.length;
      // For example, [A, E1, B, E2] gives indices {1, 3}, so the new array has length 2 and holds
      // [A, B] in their original order.
      final InputFilter[] newArray = new InputFilter[filters.length - indices.size()];
      int newIndex = 0;

      for (int oldIndex = 0; oldIndex < length; oldIndex++) {
        if (indices.indexOfKey(oldIndex) >= 0) {
          continue;
        }
        newArray[newIndex] = filters[oldIndex];
        newIndex++;
      }
      return newArray;
    }

    private TransformationMethod unwrapTransformationMethod(
      TransformationMethod transformationMethod) {
      // Only this package's emoji wrapper is peeled off. A bare method, or null, is returned as it
      // is.
      return (
        transformationMethod instanceof EmojiTransformationMethod ?
          ((EmojiTransformationMethod) transformationMethod).getOriginalMethod() :
          transformationMethod
      );
    }

    private void applyFilters() {
      final InputFilter[] filters = textView.getFilters();
      textView.setFilters(filterInputFilters(filters));
    }

    private TransformationMethod wrapTransformation(
      TransformationMethod transformationMethod) {
      // An existing wrapper is returned unchanged so text is never wrapped twice. A null method
      // still gets wrapped, because the wrapper skips a null original.
      if (transformationMethod instanceof EmojiTransformationMethod) {
        return transformationMethod;
      }
    // don't wrap password transformation
      if (transformationMethod instanceof PasswordTransformationMethod) {
        return transformationMethod;
      }
      return new EmojiTransformationMethod(transformationMethod);
    }

    @Override
    InputFilter[] filterInputFilters(InputFilter[] filters) {
      // The flag alone decides between removing and adding, so repeated calls with the same flag
      // leave the array unchanged in content.
      if (!transformationEnabled) { // emoji filter should not be applied to input filters
        return removeEmojiFilters(filters);
      } else { // apply the emoji filter
        return addFilter(filters);
      }
    }

    TransformationMethod wrapTransformationMethod(
        TransformationMethod transformationMethod) {
      if (transformationEnabled) {
        return wrapTransformation(transformationMethod);
      } else {
        return unwrapTransformationMethod(transformationMethod);
      }
    }

    /**
     * @see #setEnabledWithRefresh(boolean)
     */
    @Override
    public boolean isEnabled() {
      return transformationEnabled;
    }

    /**
     * @see #setEnabledWithRefresh(boolean)
     */
    void setEnabledFlag(final boolean enabled) {
      transformationEnabled = enabled;
    }

    /**
     * Only true has an effect: it reapplies the transformation method using the current flag.
     * False leaves both the flag and the view untouched; the flag changes only through
     * setEnabledWithRefresh or setEnabledFlag.
     */
    void setEnabled(boolean enabled) {
      if (enabled) { applyTransformationMethod(); }

    }

    void applyTransformationMethod() {
      final TransformationMethod transformationMethod =
            wrapTransformationMethod(textView.getTransformationMethod());
      textView.setTransformationMethod(transformationMethod);
    }

    @Override
    void setEnabledWithRefresh(final boolean enabled) {
      // The flag is set first because both apply steps read it to choose between wrap and unwrap,
      // and between add and remove.
      transformationEnabled = enabled;
      applyTransformationMethod();
      applyFilters();
    }
  }

  private static class UnsupportedTextViewHelper extends TextViewHelperBase {
    private final EnabledTextViewHelper helper;

    UnsupportedTextViewHelper(TextView textView) {
      // The inner helper starts with its flag true. Whether it is used is decided call by call.
      helper = new EnabledTextViewHelper(textView);
    }

    private boolean isUnsupported() {
      // Evaluated on every call, so this path starts forwarding as soon as EmojiCompat becomes
      // configured.
      return (EmojiCompat.isConfigured() ? false : true);
    }


    @Override InputFilter[] filterInputFilters(
      InputFilter[] filters) {
      if (isUnsupported()) {
        return filters;
      }
      return helper.filterInputFilters(filters);
    }


    @Override public boolean isEnabled() {
      // Delegates even when EmojiCompat is unconfigured, so the flag recorded by
      // setEnabledWithRefresh is still reported.
      return helper.isEnabled();
    }


    @Override void setEnabled(boolean enabled) {
      if (isUnsupported()) {
        return;
      }
      helper.setEnabled(enabled);
    }


    @Override void setEnabledWithRefresh(boolean enabled) {
      if (isUnsupported()) {
        // Records the flag without touching the view, so isEnabled stays accurate and later
        // forwarded calls use it.
        helper.setEnabledFlag(enabled);
        return;
      }
      helper.setEnabledWithRefresh(enabled);
    }

    @Override
    TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
      if (isUnsupported()) {
        return transformationMethod;
      }
      return helper.wrapTransformationMethod(transformationMethod);
    }
  }
}
