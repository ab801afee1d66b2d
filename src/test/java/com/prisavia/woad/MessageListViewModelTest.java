package com.prisavia.woad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A first start of the message list, with nothing stored yet, shows the inbox drawer folder
 * sorted by the date column. (That the choices are kept is ListSettingsTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListViewModelTest {
    @Test
    public void firstStartShowsTheInboxByDate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageListViewModel list = activity.getSettingsViewModel();
        assertEquals(R.id.drawer_inbox, list.getFolderId());
        assertEquals(R.id.message_date_column, list.getSortColumn());
    }
}
