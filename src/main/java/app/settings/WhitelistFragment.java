package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.prisavia.common.ApiJsonRequest;
import com.prisavia.common.ErrorResponse;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.woad.AcceptEntry;
import com.prisavia.woad.AcceptFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the Accept list of the account, fetched through the Winlink API, and opens
 * an entry when it is tapped.
 */
public class WhitelistFragment extends SettingsPreferenceFragment {

    // Our global variables to track state
    private String callsign = null;
    private RequestQueue requestQueue = null;
    private final List<AcceptEntry> entries = new ArrayList<>(1);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set the XML content for this setting screen
        initPreferences(savedInstanceState, rootKey, R.xml.whitelist_preferences);
    }

    /**
    * Called once the view of this fragment has been created.
    *
    * @param view the created view
    *  */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Let's get ready - we will need the callsign and a request queue
        Context context = getContext();
        // Without a context nothing is fetched and the request queue stays null.
        if (context != null) {
            // Get our account info
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // An unset callsign is read as an empty string, and the request is still sent with it.
            callsign = sp.getString("callsign", "");
            // Get our request queue
            requestQueue = Volley.newRequestQueue(context);
            // Request the Accept list
            requestAccessList();
        }
    }
    
    
    /**
     * Add a newly parsed entry to the list of entries and on the UI.
     * 
     * @param entryJson - the entry as a Json object
     * @param parentScreen - the screen where the entry is to be placed
     * @param parentGroup - the preference group where the entry is to be added
     */
    private void addAcceptEntry(JSONObject entryJson, PreferenceScreen parentScreen, PreferenceGroup parentGroup) {
        // Let's create the object and add it to the list and list-view
        final AcceptEntry entry = AcceptEntry.fromJson(entryJson);
        // Entries that do not parse are skipped silently, so the list can be shorter than the
        // response array.
        if (entry != null) {
            PreferenceScreen entryScreen = new PreferenceScreen(parentScreen.getContext(), null);
            entryScreen.setTitle(entry.getAddress());
            entryScreen.setKey(entry.getAddress());
            entryScreen.setSummary(WhitelistFragment.buildStatusText(getContext(), entry.isAllowed()));
            parentGroup.addPreference(entryScreen);
            // Give the entry screen a placeholder editor as its child preference
            EditTextPreference poi = new EditTextPreference(entryScreen.getContext());
            entryScreen.addPreference(poi);
            // Only entries that made it onto the screen are tracked, so the click lookup matches
            // what is shown.
            entries.add(entry);
        }
    }
    
    /**
     * Request the list of Accepts. This works through a REST API call, and the response
     * is handled asynchronously.
     */
    private void requestAccessList() {
        JSONObject jsonObject = new JSONObject();
        try { 
            jsonObject.put("callsign", callsign);
            // create a new request - pass the URL and the JSON
            ApiJsonRequest jsonRequest = ApiJsonRequest.create(
                "https://api.winlink.org/whitelist/get", 
                jsonObject, 
                (response) -> handleAccessListResponse(response), 
                (error) -> showRequestError(error));
            // Submit the request to the request queue
            requestQueue.add(jsonRequest);
        } catch (JSONException ex) {};        
    }
    
    /**
     * Failed requests are shown as an error with the message and code taken from the error
     * response.
     */
    private void showRequestError(VolleyError error) {
        ErrorResponse er = new ErrorResponse(error);
        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.request_error, er.getMessage(), er.getErrorCode()), true, true);
    }
    
    /**
     * Handle the response to a request for the Accept list
     * 
     * @param jsonObject the response
     */
    private void handleAccessListResponse(JSONObject jsonObject) {
        // Only handle the response while there is a request queue
        if (requestQueue != null) {
            try {
                // Is this something we know about?
                if (jsonObject.has("AccessList")) {
                    // Get the list of Accept entries from the response
                    JSONArray accessList = jsonObject.getJSONArray("AccessList");
                    // Get the top level screen, and the place where entries are displayed
                    PreferenceScreen parentScreen = getPreferenceScreen();
                    // AccessList is checked before ResponseStatus, so a response carrying both is
                    // treated as a list.
                    PreferenceGroup parentGroup = (PreferenceGroup)parentScreen.findPreference("accepts_group");

                    // How big is the list?
                    int listSize = accessList.length();
                    // Rebuild the list of entries
                    for (AcceptEntry old : entries) {
                        Preference oldPreference = parentGroup.findPreference(old.getAddress());
                        if (oldPreference != null) {
                            parentGroup.removePreference(oldPreference);
                        }
                    }
                    entries.clear();
                    for (int i = 0; i < listSize; i++) {
                        // If an element is not a JSON object, this throws and ends the loop.
                        // Entries added before it stay in place.
                        JSONObject entryAsJson = accessList.getJSONObject(i);
                        addAcceptEntry(entryAsJson, parentScreen, parentGroup);
                    }
                }
                // Is this an error message?
                else if (jsonObject.has("ResponseStatus")) {
                    // Extract the error code and message
                    JSONObject responseStatus = jsonObject.getJSONObject("ResponseStatus");
                    if (responseStatus.has("Message")) {
                        String errorMessage = responseStatus.getString("Message");
                        // ErrorCode is optional, and null is passed to the message format when it
                        // is absent.
                        String errorCode = null;
                        if (responseStatus.has("ErrorCode")) {
                            errorCode = responseStatus.getString("ErrorCode");
                        }
                        // Pop up the message to the user
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.request_error, errorMessage, errorCode), true, true);
                    }
                }
            } catch (JSONException ex) {};
        }
    }
    
    @Override
    public void onNavigateToScreen(PreferenceScreen preferenceScreen){
        // Get the context
        Context context = getContext();
        if (context != null) {
            // Get the default shared preferences
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (sp != null) {
                // See if this is the preference that triggers the new fragment action
                for (AcceptEntry entry : entries) {
                    // Compare the key of the preference that was pressed to the address of the entry
                    CharSequence key = preferenceScreen.getTitle();
                    // The key is compared against each entry's address and only the first match
                    // opens. If two entries share an address, the later ones can never be reached
                    // from here.
                    if (key != null && key.equals(entry.getAddress())) {
                        // Well we have a match, navigate to the fragment
                        MainActivity.getInstance().pushFragment(new AcceptFragment(entry, false, callsign), null);
                        // We can also break out of this loop now
                        break;
                    }
                }
            }
        }
    }
    
    public static SpannableString buildStatusText(Context context, boolean status) {
        final String message;
        final int  colour;
        // The symbol comes first so that only it is coloured
        if (status) {
            // Without a context only the bare symbol is returned, so the status text is always at
            // least one character long and the 0..1 span stays in range.
            message = context == null ? "✓" : "✓ " + context.getString(R.string.ok);
            colour = Color.GREEN;
        }
        else {
            message = context == null ? "✗" : "✗ " + context.getString(R.string.failure);      
            colour = Color.RED;
        }
        SpannableString spanString = new SpannableString(message);
        // The span covers index 0 only, so only the single-char symbol is coloured. For example,
        // "✓ " plus the OK text gets a green tick and default-coloured text.
        spanString.setSpan(new ForegroundColorSpan(colour), 0, 1, 0);
        return spanString;
    }
    
    /*
     * Called when View is about to be destroyed
     */
    @Override
    public void onDestroyView() {
        MainActivity.getInstance().getTacticalRepository().getItems().removeObservers(getViewLifecycleOwner());
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroyView();
    }
}
