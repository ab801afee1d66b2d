/*
 * Holds a drawing callback interface and a helper that saves an alpha layer. Above API 21 it uses
 * the flag-less saveLayerAlpha; otherwise it passes ALL_SAVE_FLAG explicitly.
 */
package canvas.compat;

import android.graphics.Canvas;
import android.os.Build;

public abstract class CanvasCompat {

    public interface CanvasRenderer {
        void draw(Canvas canvas);
    }

    public static int saveLayerAlphaCompat(Canvas canvas, float left, float top, float right, float bot, int alpha) {
        if (Build.VERSION.SDK_INT > 21) {
            return canvas.saveLayerAlpha(left, top, right, bot, alpha);
        } else {
            return canvas.saveLayerAlpha(left, top, right, bot, alpha, Canvas.ALL_SAVE_FLAG);
        }
    }
}
