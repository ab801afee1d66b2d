package coordinator.resources;

/** R.style resource IDs used by CoordinatorLayout. */
public abstract class CoordinatorWidgetStyles {
    /**
     * Must equal the style's ID in the packaged resource table.
     */
    public static final int Widget_Support_CoordinatorLayout = 2131887286;
}
