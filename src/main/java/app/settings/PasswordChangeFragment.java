package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.prisavia.common.ApiJsonRequest;
import com.prisavia.common.ErrorResponse;
import com.prisavia.common.NetworkUtils;
import com.prisavia.common.PasswordRules;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.PreferenceTemplate;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.preferences.TemplatePreferenceDialog;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of a Winlink tactical account.
 */
public class PasswordChangeFragment extends SettingsPreferenceFragment  {
    
    // Our global variables to track state
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private NetworkRequest networkRequest = null;
    private String accountCallsign = null;
    private String newPassword = null;
    private RequestQueue requestQueue = null;
    
    /**
    * Creates the preferences from XML, tracks the network state and sets up
    * the password change request button.
    *
    * @param savedInstanceState If the fragment is being re-created from
    * a previous saved state, this is that state.
    * @param rootKey used with PreferenceScreen in XML hierarchy, identifies the
    * root preference.
    */
    @Override
    public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        // Set the state based on the current network connectivity
        Context context = getContext();
        SharedPreferences sharedPreferences;
        if (context != null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            setPrefs(sharedPreferences);
            getPrefs().registerOnSharedPreferenceChangeListener(this);
        }
        else {
            sharedPreferences = null;
            setPrefs(null);
        }
        if(getArguments()!=null){
            // Use the root key passed in the arguments
            setPreferencesFromResource(R.xml.password_change_preferences, getArguments().getString("rootKey"));
        }
        else {
            setPreferencesFromResource(R.xml.password_change_preferences, rootKey);
        }
        
        // Track whether a network is available
        if (context != null) {
            // Network callbacks need API level 24
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Request networks with a validated connection
                networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();
                // Enable or disable the password change as networks come and go
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    /**
                     * A network that satisfies our request is now available.
                     * 
                     * @param network The {@link Network} of the target network connection
                     */
                    @Override
                    public void onAvailable(final Network network) {
                        super.onAvailable(network);
                        // Network callbacks can arrive off the main thread, so the UI change is
                        // posted to it.
                        MainActivity.getInstance().runOnUiThread(() -> enablePasswordChange());
                    }
            
                    @Override
                    public void onLost(final Network network)
                    {
                        super.onLost(network);
                        // Losing the last validated network disables the change controls and
                        // reports the device as offline.
                        if (NetworkUtils.hasOtherValidatedNetwork(context, network)) {
                            return;
                        }
                        MainActivity.getInstance().runOnUiThread(() -> disablePasswordChange());
                    }
                };
            }
            else {
                // Before API 24, connectivity is checked once at creation and is not updated
                // afterwards.
                if (NetworkUtils.isNetworkConnected(context)) {
                    enablePasswordChange();
                }
                else {
                    disablePasswordChange();
                }
            }
        }
        configureCallsignPreference("winlink_tactical_account_change_password");
        updateSummaryForKey("winlink_tactical_account_change_password");
        configurePasswordPreference("winlink_tactical_current_password");
        updateSummaryForKey("winlink_tactical_current_password");
        configurePasswordPreference("winlink_tactical_new_password");
        updateSummaryForKey("winlink_tactical_new_password");
        configurePasswordPreference("winlink_tactical_new_password_confirm");
        updateSummaryForKey("winlink_tactical_new_password_confirm");
        // Add a handler for the password change request button
        if (getPrefs() != null && context != null) {
            Preference preference = findPreference("winlink_tactical_password_change_request");
            if (preference != null) {
                // When the preference is clicked handle it
                preference.setOnPreferenceClickListener((Preference changeRequestPressed) -> {
                    // The context and preferences captured at creation are the ones used on every
                    // later click.
                    return onPasswordChangeClicked(context, sharedPreferences, changeRequestPressed);
                });
            }
        }
        // Apply the primary text colour on older Android versions
        if (Build.VERSION.SDK_INT < 21) {
            // Posting defers the tinting until this creation step has returned and the preferences
            // exist.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                applyTextColor();
            });
        }
    }
    
    /**
     * Handle a preference update.
     * 
     * @param preference the preference to update
     * @param key the preference identifier
     */
    @Override
    protected void updateSummary(Preference preference, String key) {
        super.updateSummary(preference, key);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Network callbacks need API level 24
            Context context = getContext();
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The callback is unregistered only when a context is available. Registration
                // happens in the matching step below and follows the same API level and context
                // conditions.
                cm.unregisterNetworkCallback(networkCallback);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Network callbacks need API level 24
            Context context = getContext();
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.registerNetworkCallback(networkRequest, networkCallback);
            }
        }
    }
    
    /**
    * Called once the view of this fragment has been created.
    *
    * @param view the created view
    *  */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    /**
     * The password change preference was clicked, so validate and handle the preference change request.
     * 
     * @param context the current Android context
     * @param sp the shared preferences holding the entered values
     * @param changeRequestPressed the preference that was pressed
     * @return true, the click is always considered handled
     */
    private boolean onPasswordChangeClicked(Context context, SharedPreferences sp, Preference changeRequestPressed) {
        // Execute the change request - if invalid it will pop up an error message, so indicate response handled
        validateAndChangePassword(context, sp);
        return true;
    }
    
    /**
     * Validate the passwords entered for the Winlink tactical account and, if valid,
     * send the password change request.
     * 
     * @param context the current Android context
     * @param sharedPreferences the shared preferences holding the entered values
     */
    private void validateAndChangePassword(Context context, SharedPreferences sharedPreferences) {
        // Get the password change information from the interface
        final String newPhrase = sharedPreferences.getString("winlink_tactical_new_password", "");
        final String confirmPhrase = sharedPreferences.getString("winlink_tactical_new_password_confirm", "");
        // The new password and its confirmation must match
        if (newPhrase.equals(confirmPhrase)) {
            final String currentPhrase = sharedPreferences.getString("winlink_tactical_current_password", "");
            final String accountCallsign = sharedPreferences.getString("winlink_tactical_account_change_password", "");
            // Make the values available to the response handler
            this.accountCallsign = accountCallsign;
            this.newPassword = newPhrase;
            // Create the request queue if this is the first time
            if (requestQueue == null) {
                // The queue is created lazily and reused for all later requests from this
                // fragment.
                requestQueue = Volley.newRequestQueue(context);
            }
            if (PasswordRules.passwordPattern.matcher(newPhrase).matches()) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("callsign", accountCallsign);
                    jsonObject.put("oldPassword", currentPhrase);
                    jsonObject.put("newPassword", this.newPassword);
                    // create a new request - pass the URL and the JSON
                    ApiJsonRequest jsonRequest = ApiJsonRequest.create(
                        "https://api.winlink.org/account/password/change", 
                        jsonObject, 
                        (response) -> handlePasswordChangeResponse(response), 
                        (error) -> showChangeError(error));
                    // Submit the request to the request queue
                    requestQueue.add(jsonRequest);
                } 
                catch (JSONException jsone) {}
            }
            else {
                // The password isn't valid so try to give the user some indication of why in the UI
                if (newPhrase.length() < 6) {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.password_change_error, getString(R.string.password_too_short, 6), null), true, true);
                }
                else if (newPhrase.length() > 12) {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.password_change_error, getString(R.string.password_too_long, 12), null), true, true);
                }
                else {
                    // There must be bad characters so we give the user the characters that are allowed
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.password_change_error, getString(R.string.password_invalid, ".!@#\\$%\\^&*\\(\\)_"), null), true, true);
                }
            }
        }
        else {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,getString(R.string.password_change_error, getString(R.string.password_mismatch), null), true, true);
        }
    }
    
    /**
     * Disable the password change UI.
     */
    private void disablePasswordChange() {
        // Change the state of the change password fields
        setPreferenceEnabled("winlink_tactical_password_change", false);
        // The controls are disabled before the message, so they stay disabled even when showing
        // the message throws IllegalStateException.
        try {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.network_offline), true, false);
        }
        catch (IllegalStateException ise) {}
    }
    
    /**
     * Enable the password change UI.
     */
    private void enablePasswordChange() {
        // Change the state of the change password fields
        setPreferenceEnabled("winlink_tactical_password_change", true);
    }
    
    private void applyTextColor() {
        int textColor = -1;
        textColor = MainActivity.resolveThemeColor(getContext(), android.R.attr.textColorPrimary, textColor);
        SettingsPreferenceFragment.tintPreferenceIcons(getPreferenceScreen(), textColor);
    }
    
    private void showChangeError(VolleyError error) {
        try {
            ErrorResponse er = new ErrorResponse(error);
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.password_change_error, er.getMessage(), er.getErrorCode()), true, true);
        }
        catch (IllegalStateException ise) {}
    }
    
    private void handlePasswordChangeResponse(JSONObject jsonResponse) {
        try {
            // An error code and message in the response status mean the change was rejected
            if (jsonResponse.has("ResponseStatus")) {
                try {
                    // Extract the error response
                    JSONObject responseStatus = jsonResponse.getJSONObject("ResponseStatus");
                    // A ResponseStatus carrying both ErrorCode and Message is a rejection.
                    // Otherwise the change counts as accepted and the stored password is updated.
                    if (responseStatus.has("ErrorCode") && responseStatus.has("Message")) {
                        final Object errorCode = responseStatus.get("ErrorCode");
                        // A rejection shows a message only when both ErrorCode and Message are
                        // strings. Any other types produce no feedback at all.
                        if (errorCode instanceof String) {
                            final Object message = responseStatus.get("Message");
                            if (message instanceof String) {
                                // Show the error reported by the server
                                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, getString(R.string.password_change_error, (String)message, (String)errorCode), true, true);
                            }
                        }
                    }
                    else {
                        // The success path reads the fields saved at click time, not values from
                        // the response.
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, getString(R.string.password_change_accepted, accountCallsign), true, true);
                        // Update the stored password in the Winlink repository
                        MainActivity.getInstance().getTacticalRepository().updatePassword(accountCallsign, newPassword);
                    }
                }
                catch (JSONException jsone) {}
            }
        }
        catch (IllegalStateException ise) {}
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }
    
    /**
     * A preference needs a dialog to be displayed.
     * 
     * @param preference the preference that was tapped
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        TemplatePreferenceDialog dialogFragment = null;
        FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();
        // Check the type of this preference
        if (preference instanceof PreferenceTemplate) {
            dialogFragment = TemplatePreferenceDialog.newInstance(preference.getKey());
        }
        else {
            // Let the super handle it
            super.onDisplayPreferenceDialog(preference);
        }
        // If we have a dialog fragment then show it
        if (dialogFragment != null) {
            // Associate this fragment with the new dialog instance
            dialogFragment.setTargetFragment(this, 0);
            // Show the new dialog
            dialogFragment.show(fm, null);
        }        
    }
    
}
