/*
 * Per-view list of listeners that PoolingContainer keeps as a view tag.
 */
package app.view;

import java.util.ArrayList;

import collections.CollectionExtensions;

final class ListenerHolder {
    private final ArrayList listeners = new ArrayList();

    public ListenerHolder() {}

    public final void notifyRecycled() {
        int lastIndex = CollectionExtensions.lastIndex(this.listeners);
        // Returns without notifying when lastIndex is -1, the empty-list case.
        if (-1 >= lastIndex) {
            return;
        }
        android.support.v4.media.session.b_2.a(this.listeners.get(lastIndex));
        throw null;
    }
}
