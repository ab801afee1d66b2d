package app.lifecycle.ids;

import androidx.annotation.IdRes;

/**
 * Resource ID of the view tag that holds a view tree's lifecycle owner.
 */
@SuppressWarnings("unused")
public abstract class LifecycleIds {
    @IdRes
    public static final int view_tree_lifecycle_owner;

    static {
        // Hard-coded copy of the generated resource ID. Keep it in step with the generated one.
        view_tree_lifecycle_owner = 2131297091;  // R.id.view_tree_lifecycle_owner
    }
}
