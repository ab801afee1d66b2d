/*
 * Stores pooling state on views as tags: a Boolean flag under one key and a lazily created
 * ListenerHolder under another, with both keys taken from ViewTags. The notify methods call
 * notifyRecycled on the holder of each view yielded by i0_2.a or h0_2.a.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.h0_2;
import androidx.core.view.i0_2;

import java.util.Iterator;

public abstract class PoolingContainer {
    /**
     * View.setTag(int, Object) requires an application resource id as its key, and ViewTags
     * supplies these.
     */
    private static final int listenerHolderTagKey = ViewTags.pooling_container_listener_holder_tag;
    private static final int isPoolingContainerTagKey = ViewTags.is_pooling_container_tag;

    public static final void notifyViewTreeRecycled(View view) {
        Iterator it = i0_2.a(view).iterator();
        while (it.hasNext()) {
            getListenerHolder((View) it.next()).notifyRecycled();
        }
    }

    public static final void notifyGroupChildrenRecycled(ViewGroup viewGroup) {
        Iterator it = h0_2.a(viewGroup).iterator();
        while (it.hasNext()) {
            getListenerHolder((View) it.next()).notifyRecycled();
        }
    }

    /**
     * Attaches a new holder when the view has none, so notifying a view with no listeners still
     * leaves an empty holder tagged on it.
     */
    private static final ListenerHolder getListenerHolder(View view) {
        int tagKey = listenerHolderTagKey;
        ListenerHolder listenerHolder = (ListenerHolder) view.getTag(tagKey);
        if (listenerHolder == null) {
            listenerHolder = new ListenerHolder();
            view.setTag(tagKey, listenerHolder);
        }
        return listenerHolder;
    }

    public static final void setPoolingContainer(View view, boolean isPoolingContainer) {
        view.setTag(isPoolingContainerTagKey, Boolean.valueOf(isPoolingContainer));
    }
}
