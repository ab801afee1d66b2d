package emoji.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Transformation method that wraps another one and runs its result through EmojiCompat.
 */
class EmojiTransformationMethod implements TransformationMethod {
  private final TransformationMethod originalMethod;

  EmojiTransformationMethod(TransformationMethod transformationMethod) {
    originalMethod = transformationMethod;
  }

  public TransformationMethod getOriginalMethod() {
    return originalMethod;
  }

  @Override public CharSequence getTransformation(CharSequence charSequence, View view) {
    // When in edit mode, just return the charSequence as-is.
    if (view.isInEditMode()) {
      return charSequence;
    }

    // The inner method runs first, so emoji processing sees its output.
    if (originalMethod != null) {
      charSequence = originalMethod.getTransformation(charSequence, view);
    }

    // state 1: emoji data loaded
    if ((charSequence != null) && (EmojiCompat.get().d() == 1)) {
      return EmojiCompat.get().process(charSequence);
    }

    return charSequence;
  }

  @Override public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i,
      Rect rect) {
    // Focus changes are forwarded only when an inner method exists; this wrapper adds no focus
    // behavior of its own.
    if (originalMethod != null) {
      originalMethod.onFocusChanged(view, charSequence, b, i, rect);
    }
  }
}
