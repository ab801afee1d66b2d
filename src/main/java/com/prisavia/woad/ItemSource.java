package com.prisavia.woad;

import androidx.lifecycle.t_2;

/**
 * idOf returns a boxed Long, so a caller must allow for null.
 */
public interface ItemSource {
    t_2 liveItems();

    Long idOf(AttachmentEntry item);

    void reload();

    t_2 itemById(long itemId);
}
