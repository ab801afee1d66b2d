package com.prisavia.woad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The message list's folder and sort order: a first start shows the inbox by date, and what the
 * list is set to is what the next start reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListViewModelTest {
    @Test
    public void startsOnTheInboxByDateAndKeepsWhatIsSet() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageListViewModel first = new MessageListViewModel(activity.getApplication());
        assertEquals(R.id.drawer_inbox, first.getFolderId());
        assertEquals(R.id.message_date_column, first.getSortColumn());

        first.setFolderId(R.id.drawer_outbox);
        first.setSortColumn(R.id.message_size_column);
        first.toggleSortAscending();
        first.setFilter("net");

        MessageListViewModel next = new MessageListViewModel(activity.getApplication());
        assertEquals(R.id.drawer_outbox, next.getFolderId());
        assertEquals(R.id.message_size_column, next.getSortColumn());
        assertFalse(next.isSortAscending());
        assertEquals(null, next.getFilter());
    }
}
