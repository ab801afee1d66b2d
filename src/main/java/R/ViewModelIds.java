package R;

import androidx.annotation.IdRes;

/**
 * Resource ID of the view tag that holds a view tree's view model store owner.
 */
@SuppressWarnings("unused")
public abstract class ViewModelIds {
    @IdRes
    public static final int view_tree_view_model_store_owner;

    static {
        // Hard-coded copy of the generated resource ID. Keep it in step with the generated one.
        view_tree_view_model_store_owner = 2131297094;  // R.id.view_tree_view_model_store_owner
    }
}
