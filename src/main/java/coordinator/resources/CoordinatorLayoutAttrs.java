/*
 * Holds the attribute resource IDs that CoordinatorLayout looks up, as static int constants. Being
 * abstract, the class is never instantiated with new, and callers read its fields directly.
 */
package coordinator.resources;

/** R.attr resource IDs used by CoordinatorLayout. */
public abstract class CoordinatorLayoutAttrs {
    public static final int coordinatorLayoutStyle = 2130968918;
    public static final int keylines = 2130969222;
    public static final int layout_anchor = 2130969234;
    public static final int layout_anchorGravity = 2130969235;
    public static final int layout_behavior = 2130969236;
    public static final int layout_dodgeInsetEdges = 2130969285;
    public static final int layout_insetEdge = 2130969295;
    public static final int layout_keyline = 2130969296;
    public static final int statusBarBackground = 2130969655;
}
