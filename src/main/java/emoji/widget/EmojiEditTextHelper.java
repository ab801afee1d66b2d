package emoji.widget;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import util.Checks;

/**
 * Can be used by a custom widget that would like to be EmojiCompat friendly.
 *
 * @see EmojiInputConnection
 */
public final class EmojiEditTextHelper {
  private final EmojiHelper helper;
  private int maxEmojiCount;
  private int emojiCount;

  /**
   * @param editText The EditText instance, cannot be {@code null}
   */
  public EmojiEditTextHelper(EditText editText, boolean enabled) {
    maxEmojiCount = Integer.MAX_VALUE;
    emojiCount = 0;
    // This check runs before any watcher or editable factory is attached to the view.
    Checks.checkNotNull(editText, "editText cannot be null");
    helper = new EnabledEmojiHelper(editText, enabled);
  }

  /**
   * Wraps the provided KeyListener with a KeyListener which understands the EmojiCompat backed
   * characters.
   *
   * @param keyListener KeyListener instance to be decorated
   *
   * @return the decorated instance of the given KeyListener, or the given KeyListener if it is
   * {@code null}, already decorated or a NumberKeyListener
   */
  public KeyListener filterKeyListener(KeyListener keyListener) {
    return helper.filterKeyListener(keyListener);
  }

  /**
   * Wraps the provided {@link InputConnection} with an {@link EmojiInputConnection}.
   *
   * @param inputConnection InputConnection instance to be decorated
   *
   * @return {@code null} for a {@code null} InputConnection, otherwise the decorated instance
   * of the given InputConnection
   */
  public
  InputConnection onCreateInputConnection(InputConnection inputConnection,
      EditorInfo editorInfo) {
    // A null connection is returned here, before the helper would wrap it.
    if (inputConnection == null) return null;
    return helper.onCreateInputConnection(inputConnection, editorInfo);
  }

  /**
   * Sets whether the EditText should have emoji enabled or not.
   *
   * @param enabled when {@code false} EmojiCompat features are not used
   */
  public void setEnabled(boolean enabled) {
    helper.setEnabled(enabled);
  }


  /**
   * The public methods delegate here. The constructor always builds EnabledEmojiHelper, even when
   * enabled is false.
   */
  abstract static class EmojiHelper {

    abstract KeyListener filterKeyListener(KeyListener keyListener);

    abstract InputConnection onCreateInputConnection(InputConnection inputConnection,
        EditorInfo editorInfo);

    abstract void setEnabled(boolean enabled);
  }

  private static class EnabledEmojiHelper extends EmojiHelper {
    private final EmojiTextWatcher mTextWatcher;

    private final EditText editText;

    EnabledEmojiHelper(EditText editText, boolean enabled) {
      this.editText = editText;
      mTextWatcher = new EmojiTextWatcher(editText, enabled);
      // the text watcher is always added, whether enabled or not
      editText.addTextChangedListener(mTextWatcher);
      editText.setEditableFactory(EmojiEditableFactory.getInstance());
    }


    KeyListener filterKeyListener(KeyListener keyListener) {
      // A listener that is already wrapped is returned unchanged, so repeated calls never nest
      // wrappers.
      if (keyListener instanceof EmojiKeyListener) {
        return keyListener;
      }
      if (keyListener == null) {
        return null;
      }
      // number key listeners are not wrapped
      if (keyListener instanceof NumberKeyListener) {
        return keyListener;
      }
      return new EmojiKeyListener(keyListener);
    }


    InputConnection onCreateInputConnection(InputConnection inputConnection,
        EditorInfo editorInfo) {
      // An existing EmojiInputConnection is passed through to avoid wrapping it twice.
      if (inputConnection instanceof EmojiInputConnection) {
        return inputConnection;
      }
      return new EmojiInputConnection(editText, inputConnection, editorInfo);
    }

    /**
     * Only the watcher is toggled. The key listener and input connection wrappers stay in place.
     */
    void setEnabled(boolean enabled) {
      mTextWatcher.setEnabled(enabled);
    }
  }
}
