package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.prisavia.common.ApiJsonRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import webapi.WebApiStandIn;

/**
 * The inquiry catalog from the drawer: fetched from the catalog web API (served here on a local
 * port), browsed by category, two inquiries selected and their request sent to the outbox.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CatalogQueryTest {
    private static final String CATALOG = "{\"Inquiries\":["
            + "{\"InquiryId\":\"WX_NE\",\"Subject\":\"Weather north-east\",\"Category\":\"Weather\",\"SizeEstimate\":1200,\"Enabled\":true},"
            + "{\"InquiryId\":\"WX_SW\",\"Subject\":\"Weather south-west\",\"Category\":\"Weather\",\"SizeEstimate\":900,\"Enabled\":true},"
            + "{\"InquiryId\":\"OLD\",\"Subject\":\"Withdrawn\",\"Category\":\"Weather\",\"SizeEstimate\":5,\"Enabled\":false},"
            + "{\"InquiryId\":\"PROP\",\"Subject\":\"Propagation\",\"Category\":\"Radio\",\"SizeEstimate\":400,\"Enabled\":true}]}";

    private WebApiStandIn server;

    @After
    public void stop() {
        server.close();
        ScreenDriver.closeDatabase();
    }

    @Test
    public void fetchBrowseSelectAndSend() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = new WebApiStandIn(0, "{}", CATALOG);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(ApiJsonRequest.BASE_URL_KEY, server.getBaseUrl()).commit();
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_catalog));
        ShadowLooper.idleMainLooper();
        CatalogQueryFragment catalog = (CatalogQueryFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        catalog.onMenuItemClick(catalog.getMenu().findItem(R.id.query_catalog_fetch));
        ExpandableListView categories = catalog.getView().findViewById(R.id.catalog_category_list);
        waitFor(5, () -> categories.getExpandableListAdapter().getGroupCount() == 2);

        CatalogQueryAdapter adapter = (CatalogQueryAdapter) categories.getExpandableListAdapter();
        int weather = "Weather".equals(adapter.getCategory(0).name) ? 0 : 1;
        assertEquals(2, adapter.getChildrenCount(weather));
        categories.expandGroup(weather);
        ShadowLooper.idleMainLooper();
        int first = categories.getFlatListPosition(ExpandableListView.getPackedPositionForChild(weather, 0));
        categories.performItemClick(null, first, 0);
        categories.performItemClick(null, first + 1, 1);
        ListView selected = catalog.getView().findViewById(R.id.inquiry_list);
        waitFor(5, () -> selected.getAdapter().getCount() == 2);

        catalog.onMenuItemClick(catalog.getMenu().findItem(R.id.query_send));
        waitFor(5, () -> activity.getMessageRepository().getOutboxMessages().size() == 1);
        Message request = ((MessageWithAttachments) activity.getMessageRepository().getOutboxMessages().get(0)).message;
        assertEquals("INQUIRY: REQUEST", request.subject);
        assertTrue(request.body.contains("WX_NE") && request.body.contains("WX_SW"));
    }
}
