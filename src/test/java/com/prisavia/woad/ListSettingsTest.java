package com.prisavia.woad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The list settings MainActivity hands out are kept in the preferences, so a new activity starts
 * with the folder and sort orders chosen before; the search filter is not kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ListSettingsTest {

    @Test
    public void folderAndSortOrdersSurviveANewActivity() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageListViewModel messages = first.getSettingsViewModel();
        messages.setFolderId(R.id.drawer_outbox);
        messages.setFolder("Outbox");
        messages.setTagRowId(7L);
        messages.setFilter("gale");
        messages.toggleSortAscending();
        TagSortViewModel tags = first.getDraftRepository();
        tags.setSortColumn(R.id.drawer_sent);
        tags.toggleSortAscending();
        tags.setSelectedId(3L);

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageListViewModel restored = second.getSettingsViewModel();
        assertEquals(R.id.drawer_outbox, restored.getFolderId());
        assertEquals("Outbox", restored.getFolder());
        assertEquals(7L, restored.getTagRowId());
        assertFalse(restored.isSortAscending());
        assertEquals(null, restored.getFilter());
        TagSortViewModel restoredTags = second.getDraftRepository();
        assertEquals(R.id.drawer_sent, restoredTags.getSortColumn());
        assertFalse(restoredTags.isSortAscending());
        assertEquals(-1L, restoredTags.getSelectedId());
    }
}
