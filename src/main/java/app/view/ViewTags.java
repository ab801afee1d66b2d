package app.view;

// Resource ids used as view tag keys.
public abstract class ViewTags {
    public static final int is_pooling_container_tag;
    public static final int pooling_container_listener_holder_tag;

    static {
        is_pooling_container_tag = 2131296715;
        pooling_container_listener_holder_tag = 2131296885;
    }
}
