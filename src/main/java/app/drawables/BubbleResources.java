package app.drawables;

/*
 * Resource id of the bonuspack bubble.
 */
public abstract class BubbleResources {

    /**
     * A compile-time constant, so classes using it inline the value and must be recompiled if it
     * changes.
     */
    public static final int bonuspack_bubble = 2131492892;
}
