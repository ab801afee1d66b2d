/*
 * Abstract ConstraintLayout base built with null arguments that also implements E_2.
 */
package app.layout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.E_2;

public abstract class BaseConstraintLayout extends ConstraintLayout implements E_2 {
    public static boolean debugEnabled = false;

    protected BaseConstraintLayout() {
        super(null, null);
    }
}
