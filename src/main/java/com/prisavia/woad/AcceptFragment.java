/*
 * Edits one accept-list address for a callsign and sends the changes to the Winlink whitelist web
 * API. The working entry is mirrored into shared preferences under accept_address,
 * winlink_accept_accept and winlink_accept_reject. The embedded WinlinkAcceptSettingsFragment is
 * shown over those preferences, and the preference listener flags any change to those keys as
 * modified. Saving reloads the entry from preferences, checks the address and posts it to the add
 * endpoint. When a successful add changes the address, a delete of the original address follows.
 * Back saves first when the entry is modified, and the delete menu removes the original address.
 */
package com.prisavia.woad;

import app.settings.WinlinkAcceptSettingsFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.prisavia.common.ApiJsonRequest;
import com.prisavia.common.ErrorResponse;
import com.prisavia.common.SeverityLevel;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class AcceptFragment extends MenuFragmentBase implements Toolbar.OnMenuItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Snapshot of the entry as it was when the screen opened. Undo restores it, delete removes its
     * address, and a successful add compares against it to decide whether the old address must be
     * deleted.
     */
    private AcceptEntry originalEntry;
    /**
     * Working copy kept in step with the preferences. It is a separate object from originalEntry,
     * so edits don't touch the snapshot.
     */
    private AcceptEntry entry;
    /**
     * Set by the preference listener, cleared by saveEntry and carried across recreation in the
     * saved state; Back only tries to save when it is true.
     */
    Boolean modified;
    /**
     * Sent with each add and delete request; the delete menu makes no remote call when it is null
     * or empty.
     */
    private String callsign;

    public AcceptFragment() {
        modified = false;
        originalEntry = new AcceptEntry();
        entry = new AcceptEntry();
        callsign = null;
    }

    /**
     * Each field gets its own copy of the passed entry, so editing on this screen changes neither
     * the caller's object nor the snapshot. A null entry starts both as a blank, allowed entry.
     */
    public AcceptFragment(AcceptEntry entry, boolean modified, String callsign) {
        if (entry != null) {
            this.originalEntry = new AcceptEntry(entry);
            this.entry = new AcceptEntry(entry);
        } else {
            this.originalEntry = new AcceptEntry();
            this.entry = new AcceptEntry();
        }
        this.modified = modified;
        this.callsign = callsign;
    }

    /**
     * Created enabled, but it only takes effect once onCreate attaches it to the activity's back
     * dispatcher.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {

        @Override
        public void handleOnBackPressed() {
            // save the entry first if it was modified
            if (modified) {
                if (saveEntry()) {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, getString(R.string.accept_address_updated, entry.getAddress()), true, true);
                }
            }
            // The callback is switched off before Back is forwarded to the dispatcher, otherwise
            // the dispatcher would hand the press straight back to this callback. Switching it on
            // again keeps Back intercepted the next time.
            setEnabled(false);
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    };

    /**
     * Copies the current preference values into the working entry, defaulting to an empty address
     * that is allowed. Only the accept key decides the flag; the reject key is not read.
     */
    private void loadEntry(SharedPreferences prefs) {
        entry.setAddress(prefs.getString("accept_address", ""));
        entry.setAllowed(prefs.getBoolean("winlink_accept_accept", true));
    }

    /**
     * Reads the entry back from preferences first, so the request carries what the settings screen
     * last stored. The address must be non-empty and match either the e-mail or the domain-name
     * pattern. The request is only queued here, and its outcome arrives later in onAddResponse or
     * onAddError.
     */
    private boolean saveEntry() {
        MainActivity activity = MainActivity.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        if (entry != null) {
            loadEntry(prefs);
            if (entry.getAddress() != null && !entry.getAddress().isEmpty()) {
                if (Patterns.EMAIL_ADDRESS.matcher(entry.getAddress()).matches() || Patterns.DOMAIN_NAME.matcher(entry.getAddress()).matches()) {
                    JSONObject jsonObject = new JSONObject();
                    Context context = getContext();
                    if (context != null) {
                        // Each call builds a new Volley queue for this single request.
                        RequestQueue requestQueue = Volley.newRequestQueue(context);
                        try {
                            // The request body holds the callsign, the address and the allow flag;
                            // if a JSONException is thrown here, nothing is sent.
                            jsonObject.put("callsign", callsign);
                            jsonObject.put("address", entry.getAddress());
                            jsonObject.put("allow", entry.isAllowed());
                            ApiJsonRequest request = ApiJsonRequest.create("https://api.winlink.org/whitelist/add",
                                    jsonObject,
                                    (JSONObject response) -> onAddResponse(response),
                                    (VolleyError response) -> onAddError(response));
                            requestQueue.add(request);
                        } catch (JSONException jex) {
                            // ignore
                        }
                    }
                } else {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.accept_address_invalid), true, false);
                }
            } else {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, getString(R.string.accept_address_missing), true, false);
            }
            // Reached after the request is queued and after either warning alike, so a rejected
            // address does not trigger the same warning again on the next Back.
            modified = false;
        }
        return false;
    }

    /**
     * Pushes the working entry into the mirrored preferences. The reject key is written as the
     * opposite of the accept key, so the two keys always disagree.
     */
    private void writeEntry(SharedPreferences.Editor editor) {
        boolean allow = entry.isAllowed();
        editor.putString("accept_address", entry.getAddress());
        editor.putBoolean("winlink_accept_accept", allow);
        editor.putBoolean("winlink_accept_reject", !allow);
    }

    /**
     * Handles a failed add request: it shows the server's message and code, naming the original
     * address, and then leaves the screen. An IllegalStateException raised along the way is
     * swallowed.
     */
    private void onAddError(VolleyError response) {
        try {
            ErrorResponse errorResponse = new ErrorResponse(response);
            MainActivity instance = MainActivity.getInstance();
            FragmentManager fm = instance.getSupportFragmentManager();
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, instance.getString(R.string.accept_address_error, originalEntry.getAddress(), errorResponse.getMessage(), errorResponse.getErrorCode()), true, true);
            // Back may already have closed this screen; a second pop would close the list below it
            if (isAdded()) {
                fm.popBackStack();
            }
        } catch (IllegalStateException ise) {
            // ignore
        }
    }

    /**
     * A reply whose ResponseStatus holds a Message counts as a failure and is shown as an error,
     * together with the optional ErrorCode. A ResponseStatus without a Message counts as success.
     * A reply without any ResponseStatus shows nothing but still closes the screen.
     */
    private void onAddResponse(JSONObject response) {
        try {
            String message = null;
            String errorCode = null;
            MainActivity instance = MainActivity.getInstance();
            FragmentManager fm = instance.getSupportFragmentManager();
            String entryAddress = null;
            if (entry != null) {
                entryAddress = entry.getAddress();
            }
            try {
                if (response.has("ResponseStatus")) {
                    JSONObject jsonObject = response.getJSONObject("ResponseStatus");
                    if (jsonObject.has("Message")) {
                        message = jsonObject.getString("Message");
                        errorCode = jsonObject.has("ErrorCode") ? jsonObject.getString("ErrorCode") : null;
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, instance.getString(R.string.accept_address_error, entryAddress, message, errorCode), true, true);
                    } else {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, instance.getString(R.string.accept_address_saved, entryAddress), true, true);
                        // After a successful add, a changed address turns the edit into a rename,
                        // and the original address is deleted. The comparison ignores case: an
                        // original of "Mail.Example.com" saved as "mail.example.com" sends no
                        // delete, while a different domain does. A blank original, as for a new
                        // entry, never triggers a delete.
                        if (originalEntry != null && originalEntry.getAddress() != null && !originalEntry.getAddress().isEmpty()) {
                            if (entry != null) {
                                // the address was updated, remove the original address
                                if (!originalEntry.getAddress().equalsIgnoreCase(entry.getAddress())) {
                                    // The activity serves as the context here because this
                                    // callback can run after the fragment has been popped.
                                    Context context = instance;
                                    if (context != null) {
                                        RequestQueue requestQueue = Volley.newRequestQueue(context);
                                        JSONObject jsonObject2 = new JSONObject();
                                        jsonObject2.put("callsign", callsign);
                                        jsonObject2.put("address", originalEntry.getAddress());
                                        ApiJsonRequest request = ApiJsonRequest.create("https://api.winlink.org/whitelist/delete",
                                                jsonObject2,
                                                (JSONObject response2) -> onRemoveResponse(response2),
                                                (VolleyError response2) -> onRemoveError(response2));
                                        requestQueue.add(request);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException jex) {
                // ignore
            }
            // Back may already have closed this screen; a second pop would close the list below it
            if (isAdded()) {
                fm.popBackStack();
            }
        } catch (IllegalStateException ise) {
            // ignore
        }
    }

    /**
     * Handles a failed delete of the replaced address. The new address was already added, so the
     * message reports only that the old one could not be removed, and then the screen closes.
     */
    private void onRemoveError(VolleyError response) {
        try {
            ErrorResponse errorResponse = new ErrorResponse(response);
            MainActivity instance = MainActivity.getInstance();
            FragmentManager fm = instance.getSupportFragmentManager();
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, instance.getString(R.string.accept_address_delete_error, originalEntry.getAddress(), errorResponse.getMessage(), errorResponse.getErrorCode()), true, true);
            // Back may already have closed this screen; a second pop would close the list below it
            if (isAdded()) {
                fm.popBackStack();
            }
        } catch (IllegalStateException ise) {
            // ignore
        }
    }

    /**
     * The delete that follows a rename needs no follow-up. Its reply is not inspected, and
     * onAddResponse has already popped the screen if it was still added.
     */
    private void onRemoveResponse(JSONObject response) {
        // nothing to do
    }

    /**
     * Error path of the delete menu: it reports the failure for the original address and closes
     * the screen.
     */
    private void onDeleteError(VolleyError response) {
        try {
            ErrorResponse errorResponse = new ErrorResponse(response);
            MainActivity instance = MainActivity.getInstance();
            FragmentManager fm = instance.getSupportFragmentManager();
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.accept_address_delete_error, originalEntry.getAddress(), errorResponse.getMessage(), errorResponse.getErrorCode()), true, true);
            fm.popBackStack();
        } catch (IllegalStateException ise) {
            // ignore
        }
    }

    /**
     * Success path of the delete menu. It reads ResponseStatus the same way as onAddResponse: a
     * Message means the server refused the delete, and no Message means the address was deleted.
     */
    private void onDeleteResponse(JSONObject response) {
        try {
            String message = null;
            String errorCode = null;
            MainActivity instance = MainActivity.getInstance();
            FragmentManager fm = instance.getSupportFragmentManager();
            String originalAddress = null;
            if (originalEntry != null) {
                originalAddress = originalEntry.getAddress();
            }
            try {
                if (response.has("ResponseStatus")) {
                    JSONObject jsonObject = response.getJSONObject("ResponseStatus");
                    if (jsonObject.has("Message")) {
                        message = jsonObject.getString("Message");
                        errorCode = jsonObject.has("ErrorCode") ? jsonObject.getString("ErrorCode") : null;
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.accept_address_delete_error, originalAddress, message, errorCode), true, true);
                    } else {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, getString(R.string.accept_address_deleted, originalAddress), true, true);
                    }
                }
            } catch (JSONException jex) {
                // ignore
            }
            fm.popBackStack();
        } catch (IllegalStateException ise) {
            // ignore
        }
    }

    /**
     * On first creation the working entry is written into preferences before the settings fragment
     * is placed, so that fragment starts from this entry's values. After recreation the
     * preferences are left as they are.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        View view = inflater.inflate(R.layout.fragment_accept, container, false);
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            MainActivity activity = MainActivity.getInstance();
            prefs.registerOnSharedPreferenceChangeListener(this);
            if (editor != null) {
                if (savedInstanceState == null) {
                    // write the entry to the preferences only on first creation
                    writeEntry(editor);
                }
                // commit writes synchronously, so the values are stored before the settings
                // fragment created next can read them.
                editor.commit();
            }
            WinlinkAcceptSettingsFragment acceptEntryFragment = new WinlinkAcceptSettingsFragment(entry);
            activity.getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.accept_content_fragment, acceptEntryFragment).commit();
            setupToolbar(this, view, R.id.accept_toolbar, R.menu.menu_accept);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Stops listening while paused, so preference writes made from other screens don't mark this
     * entry modified.
     */
    @Override
    public void onPause() {
        Context context = getContext();
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
        super.onPause();
    }

    /**
     * The modified flag is stored as 1 or 0. Both entries and the callsign are saved only while
     * entry is non-null, and onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("modified", modified ? 1 : 0);
        if (entry != null) {
            outState.putParcelable("acceptOriginal", originalEntry);
            outState.putParcelable("accept", entry);
            outState.putString("callsign", callsign);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Save only submits the entry; the screen stays open until a response handler pops it.
        if (id == R.id.base_menu_save) {
            saveEntry();
            return true;
        } else if (id == R.id.base_menu_undo) {
            // Undo replaces the working entry with a fresh copy of the snapshot and writes it
            // back, so the preferences match the snapshot again.
            Context context = getContext();
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // revert to the original entry
                    entry = new AcceptEntry(originalEntry);
                    writeEntry(editor);
                    editor.commit();
                }
            }
            return true;
        } else if (id == R.id.base_menu_delete) {
            // A remote delete needs both a non-empty callsign and a non-empty original address.
            // Otherwise, as for a new unsaved entry, or when the request body can't be built, the
            // screen simply closes. Returning right after queueing keeps the screen open until
            // onDeleteResponse or onDeleteError pops it.
            if (callsign != null && !callsign.isEmpty() && originalEntry != null && originalEntry.getAddress() != null && !originalEntry.getAddress().isEmpty()) {
                Context context = getContext();
                if (context != null) {
                    RequestQueue requestQueue = Volley.newRequestQueue(context);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("callsign", callsign);
                        jsonObject.put("address", originalEntry.getAddress());
                        ApiJsonRequest request = ApiJsonRequest.create("https://api.winlink.org/whitelist/delete",
                                jsonObject,
                                (JSONObject response) -> onDeleteResponse(response),
                                (VolleyError response) -> onDeleteError(response));
                        requestQueue.add(request);
                        return true;
                    } catch (JSONException jex) {
                        // ignore
                    }
                }
            }
            // go back to the previous fragment
            MainActivity instance = MainActivity.getInstance();
            instance.getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the three keys mirrored from the entry count as edits; other preference changes
        // leave modified as it is.
        if (key.equals("accept_address") || key.equals("winlink_accept_accept") || key.equals("winlink_accept_reject")) {
            modified = true;
        }
    }

    /**
     * Restores saved state and then registers backCallback with this fragment as lifecycle owner.
     * The callback therefore intercepts Back only while the fragment is started, and it is removed
     * when the fragment is destroyed.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState wrote. From TIRAMISU on, the typed getParcelable is
        // used, and older versions need the untyped call. The bundle is given this class's loader
        // so it can rebuild AcceptEntry objects. A missing callsign becomes an empty string, which
        // turns off remote delete.
        if (savedInstanceState != null) {
            modified = savedInstanceState.getInt("modified") != 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.setClassLoader(AcceptEntry.class.getClassLoader());
                originalEntry = savedInstanceState.getParcelable("acceptOriginal", AcceptEntry.class);
                entry = savedInstanceState.getParcelable("accept", AcceptEntry.class);
            } else {
                originalEntry = savedInstanceState.getParcelable("acceptOriginal");
                entry = savedInstanceState.getParcelable("accept");
            }
            callsign = savedInstanceState.getString("callsign", "");
        }
        // handle the back button
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }
}
