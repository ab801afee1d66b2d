/*
 * Shows a catalog of inquiries grouped by category in an expandable list, plus a second list of
 * the selected inquiries with a total count and a last-updated label. Both lists are fed by
 * LiveData from the catalog query repository held by MainActivity. Tapping or deselecting an
 * inquiry changes its selected flag and writes it back asynchronously, and the change then returns
 * through the observers to redraw both lists. Expanding or collapsing a group is saved as the
 * category's order value, which the first category load uses to restore expansion. The toolbar
 * menu sends inquiries, refreshes the repository or downloads the catalog with Volley. A
 * preference listener, registered in onResume and removed in onPause, redraws the last-updated
 * label.
 */
package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.prisavia.common.ApiJsonRequest;
import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogQueryFragment extends MenuFragmentBase implements Toolbar.OnMenuItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Latest selected-inquiry list from the repository observer; null until the first delivery.
     * The 8-item limit check, the deselect handler and the send action all read it.
     */
    private List inquiries = null;
    /**
     * True until the first category map has been applied, then cleared so later LiveData updates
     * keep the user's own expand and collapse state.
     */
    private boolean expandPending = true;


    /**
     * Runs on every emission of the categories LiveData. Group index i follows the map's key
     * iteration order, so it only lines up with the expandable list if the adapter orders its
     * groups the same way from the same map.
     */
    private void applyCategories(CatalogQueryAdapter adapter, ExpandableListView listView, Map map) {
        // Populate the expandable list with the category and inquiry list
        adapter.setData(map);
        // The first time through, expand the categories that were left expanded;
        // after that the user's expand/collapse actions are kept.
        if (expandPending) {
            int i = 0;
            for (Object category : map.keySet()) {
                // A nonzero order marks a group left expanded: the expand listener sets it to 1
                // and the collapse listener to 0.
                if (((CatalogQueryCategory)category).order != 0) {
                    listView.expandGroup(i);
                }
                i++;
            }
            expandPending = false;
        }
    }

    /**
     * Child-click handler for the catalog list. A selected value of 0 becomes 1 and any other
     * value becomes 0. It returns false, so the click is not reported as consumed.
     */
    private boolean onInquiryClick(CatalogQueryAdapter adapter, ExpandableListView parent, View v,
                                   int groupPosition, int childPosition, long id) {
        CatalogQueryInquiry inquiry = adapter.getInquiry(groupPosition, childPosition);
        if (null != inquiry) {
            if (inquiry.selected == 0) {
                inquiry.selected = 1;
            } else {
                inquiry.selected = 0;
            }
            // At most 8 inquiries may be selected
            if (0 != inquiry.selected && null != inquiries && inquiries.size() >= 8) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                        MainActivity.getInstance().getString(R.string.error_catalog_inquiry_count_limited, 8),
                        true, true);
            } else {
                // The write is asynchronous; the selected list and the total refresh later through
                // the getInquiries observer, not here.
                MainActivity.getInstance().getCatalogQueryRepository().updateInquiryAsync(inquiry);
            }
        }

        return false;
    }


    private void onInquiriesLoaded(InquiryArrayAdapter adapter, View v, List list) {
        // Populate the list view with the inquiry list
        inquiries = list;
        // The field is replaced before the adapter, so position-based clicks on the list index
        // into the same list that the adapter displays.
        adapter.replaceAll(list);
        // Passes the new list so the total reflects exactly the inquiries now shown.
        updateTotal(v, inquiries);
    }

    private void onInquiryItemClick(AdapterView parent, View v, int position, long id) {
        // Deselect (remove) the item from the list
        if (null == inquiries || position >= inquiries.size()) return;

        CatalogQueryInquiry inquiry = (CatalogQueryInquiry) inquiries.get(position);
        inquiry.selected = 0;
        // As with a catalog tap, the item disappears only once the repository write comes back
        // through the observer.
        MainActivity.getInstance().getCatalogQueryRepository().updateInquiryAsync(inquiry);
    }

    /**
     * Posts an empty JSON body to the catalog endpoint on a newly created Volley queue. On success
     * the repository rebuilds its data from the response, using the preferences and context. On
     * failure an error message with the error text is shown. Without a context, nothing is sent.
     */
    private void fetchCatalog() {
        try {
            Context context = getContext();
            if (null != context) {
                JSONObject postData = new JSONObject();
                RequestQueue queue = Volley.newRequestQueue(context);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

                // JSONException is a checked exception and the no-argument JSONObject constructor
                // does not throw it, so the catch below covers the request construction.
                queue.add(ApiJsonRequest.create("https://api.winlink.org/inquiries/catalog",
                        postData,
                        response -> MainActivity.getInstance().getCatalogQueryRepository().refreshFromJson(response, sp, context),
                        error -> MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                                MainActivity.getInstance().getString(R.string.error_inquiry_catalog, error.toString()),
                                true, true)
                ));

            }
        } catch (JSONException ex) {
            // Don't currently expect to throw this
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before inflating so that the selected-inquiries observer and the plain list view
        // share this one adapter instance.
        InquiryArrayAdapter inquiryAdapter = new InquiryArrayAdapter(getContext(), 0, new ArrayList(1));

        View v = inflater.inflate(R.layout.fragment_query,
                container, false);

        setupToolbar(this, v, R.id.toolbar_query, R.menu.menu_query);

        ExpandableListView expandableListView = (ExpandableListView)v.findViewById(R.id.catalog_category_list);
        // If the layout has no expandable list, no observers are registered, and the selected list
        // and total stay at their initial empty values.
        if (null != expandableListView) {
            CatalogQueryAdapter catalogAdapter = new CatalogQueryAdapter(this, getContext());
            expandableListView.setAdapter(catalogAdapter);
            expandableListView.setOnChildClickListener(
                    (ExpandableListView parent, View view, int groupPosition, int childPosition, long id) -> onInquiryClick(catalogAdapter, parent, view, groupPosition, childPosition, id)
            );
            // Saves expansion per category, with 1 for expanded and 0 for collapsed, so
            // applyCategories can restore it on the next first load.
            expandableListView.setOnGroupExpandListener(
                    (int groupPosition) -> {
                        CatalogQueryCategory selectedCategory = catalogAdapter.getCategory(groupPosition);
                        selectedCategory.order = 1;
                        MainActivity.getInstance().getCatalogQueryRepository().updateCategoryAsync(selectedCategory);
                    }
            );
            expandableListView.setOnGroupCollapseListener(
                    (int groupPosition) -> {
                        CatalogQueryCategory selectedCategory = catalogAdapter.getCategory(groupPosition);
                        selectedCategory.order = 0;
                        MainActivity.getInstance().getCatalogQueryRepository().updateCategoryAsync(selectedCategory);
                    }
            );

            // Get the categories and inquiries from the database (as a LiveData object)
            MainActivity.getInstance().getCatalogQueryRepository().getCategories().observe(getViewLifecycleOwner(),
                    map -> applyCategories(catalogAdapter, expandableListView, (Map) map)
            );

            // Get the selected inquiries from the database (as a LiveData object)
            MainActivity.getInstance().getCatalogQueryRepository().getInquiries().observe(getViewLifecycleOwner(),
                    list -> onInquiriesLoaded(inquiryAdapter, v, (List) list)
            );
        }

        ListView listView = (ListView)v.findViewById(R.id.inquiry_list);
        if (null != listView) {
            listView.setAdapter(inquiryAdapter);
            // Tapping a selected inquiry deselects it.
            listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onInquiryItemClick(parent, view, position, id)
            );
        }

        // Initial labels: "-" when no update time is stored, and a total of 0 because a null list
        // adds nothing.
        updateLastUpdated(v);
        updateTotal(v, null);

        return v;
    }



    @Override
    public void onPause() {
        Context context = getContext();
        if (null != context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (null != sp) {
                // This unregistration pairs with the registration in onResume. The two must stay
                // balanced, or the fragment keeps receiving preference callbacks.
                sp.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register for updates to the option preference changes
        Context context = getContext();
        if (null != context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (null != sp) {
                // This is registered after the superclass call and removed before it in onPause.
                sp.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the four handled items; any other item returns false.
        boolean rc = false;

        if (item.getItemId() == R.id.query_send) {
            Context context = getContext();
            if (null != context) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // Sends the current inquiries field, which is still null if the observer has not
                // fired yet.
                MessageWithAttachments.sendInquiry(sp, context, inquiries);
            }
            rc = true;
        } else if (item.getItemId() == R.id.query_catalog_update) {
            // Asks the repository to refresh, whereas the fetch item below downloads the catalog
            // over the network.
            MainActivity.getInstance().getCatalogQueryRepository().refresh();
            rc = true;
        } else if (item.getItemId() == R.id.query_catalog_fetch) {
            fetchCatalog();
            rc = true;
        } else if (item.getItemId() == R.id.query_list) {
            Context context = getContext();
            if (null != context) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                MessageWithAttachments.sendListInquiry(sp, context);
            }
            rc = true;
        }

        return rc;
    }

    /**
     * Callback when a shared preference changes.
     *
     * @param sharedPreferences The instance of the settings SharedPreferences object.
     * @param key               The key of the changed settings preference.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the last-updated key triggers a redraw; other preference changes are ignored.
        if (key.equals("catalog_query_last_updated")) {
            // getView is null once the view is destroyed; the listener stays registered until
            // onPause, so the check is needed.
            View v = getView();
            if (null != v) {
                updateLastUpdated(v);
            }
        }
    }

    /**
     * Example: counts 3, 5 and 0 give a total of 8, formatted through button_query_total. A null
     * list gives 0.
     */
    void updateTotal(View v, List list) {
        // Sum the counts of the given inquiries and show the total in the label.
        // Falls back to the fragment's view when no view is given.
        Context context = getContext();
        if (null != context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int total = 0;
            if (null != list) {
                for (CatalogQueryInquiry inquiry : (List<CatalogQueryInquiry>)list) {
                    total += inquiry.count;
                }
            }

            // A null view falls back to the fragment's current view, and nothing is drawn if that
            // is null too.
            if (null == v) {
                v = getView();
            }
            if (null != v) {
                View textView = v.findViewById(R.id.inquiry_total_textview);
                // The instanceof test already rejects null, so only a real TextView is updated.
                if (null != textView && textView instanceof TextView) {
                    ((TextView) textView).setText(context.getString(R.string.button_query_total, String.valueOf(total)));
                }
            }
        }
    }

    /**
     * Helper method to update the last updated text
     */
    void updateLastUpdated(View v) {
        Context context = getContext();
        if (null != context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Stored as epoch milliseconds, because it is passed to Date(long). A default of 0
            // means never updated.
            long lastUpdated = sp.getLong("catalog_query_last_updated", 0);
            if (null == v) {
                v = getView();
            }
            if (null != v) {
                View textView = v.findViewById(R.id.inquiry_last_updated_textview);
                if (null != textView && textView instanceof TextView) {
                    // A positive value is formatted as local date and time without seconds; 0 or a
                    // negative value shows "-".
                    String dateSt = (0 < lastUpdated) ? DateFormatUtils.formatDate(new Date(lastUpdated), DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME_WITHOUT_SECONDS) : "-";
                    ((TextView) textView).setText(context.getString(R.string.catalog_query_last_updated, dateSt));
                }
            }
        }
    }
}
