package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.preference.Preference;

import com.prisavia.common.ApiJsonRequest;
import com.prisavia.common.ErrorResponse;
import com.prisavia.common.NetworkUtils;
import com.prisavia.common.PasswordRules;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.PreferenceTemplate;
import com.prisavia.preferences.SettingsPreferenceFragment;
import com.prisavia.preferences.TemplatePreferenceDialog;
import com.prisavia.woad.ItemEntity;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for adding a tactical account. The remote service is asked whether the callsign
 * exists. If it does, the entered password is validated; if not, the account is created. Only
 * after a positive answer is the account stored locally. The create button follows network
 * availability.
 */
public class TacticalAccountFragment extends SettingsPreferenceFragment {
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private NetworkRequest networkRequest = null;
    private RequestQueue client = null;
    private ItemEntity account = null;
    /**
     * When false, a confirmed account is not inserted and the default sender is not touched, but
     * no error is shown either.
     */
    private boolean createLocal = true;

    public TacticalAccountFragment() { }

    /***********************************************************************************************
     * Data operations
     **********************************************************************************************/

    /**
     * INTERNAL METHOD
     * Check whether the account exists. If it does, we will validate the entered
     * password, if it does not, then we will create the account.
     */
    private void checkAccountExists(Context context, SharedPreferences prefs) {

        JSONObject requestBody = new JSONObject();

        // A fresh entity is built from the preference values on every press, and the response
        // handlers work from it. The only exception is the password confirmation, which
        // createTacticalAccount reads from preferences when the response arrives.
        account = new ItemEntity();
        account.address = prefs.getString("winlink_tactical_account_create", "");
        account.password = prefs.getString("winlink_tactical_create_password", "");
        createLocal = prefs.getBoolean("winlink_tactical_create_local", true);
        account.enabled = prefs.getBoolean("winlink_tactical_enabled", true);
        account.defaultSender = prefs.getBoolean("winlink_tactical_default_sender", true);

        // The client is created once and kept. validatePassword and createTacticalAccount send
        // nothing while it is null, so they depend on this having run first.
        if (client == null) {
            client = Volley.newRequestQueue(context);
        }

        try {
            // Only the callsign goes to the existence check. The password is sent only in the
            // later validate or create request.
            requestBody.put("callsign", account.address);

            ApiJsonRequest request = ApiJsonRequest.create("https://api.winlink.org/account/exists", requestBody,
                    response -> this.onAccountExistsResponse(response), response -> this.showAccountCheckError(response));

            // The call is asynchronous. Its result arrives in onAccountExistsResponse or
            // showAccountCheckError, and both read the account field. A second press before either
            // runs replaces the account that the first response then reports on or saves.
            client.add(request);
        } catch (JSONException ex) {
            // Not expecting a JSONException, do nothing
        }
    }

    /**
     * INTERNAL METHOD
     * The account exists, validate the entered password.
     */
    private void validatePassword() {

        if (client != null) {
            try {
                JSONObject requestBody = new JSONObject();

                requestBody.put("callsign", account.address);
                requestBody.put("password", account.password);

                ApiJsonRequest request = ApiJsonRequest.create("https://api.winlink.org/account/password/validate", requestBody,
                        response -> this.onPasswordResponse(response), response -> this.showPasswordError(response));

                client.add(request);
            } catch (JSONException ex) {
                // Not expecting a JSONException, do nothing
            }
        }
    }

    /**
     * INTERNAL METHOD
     * The account was not found on the remote service, request that the account be created.
     */
    private void createTacticalAccount(SharedPreferences prefs) {
        // This confirmation is read when the existence response arrives, while account.password
        // was captured at press time. An edit in between is compared against the older password.
        String password2 = prefs.getString("winlink_tactical_create_password_confirm", "");

        // The comparison is exact and case-sensitive. On a mismatch no request is sent and only
        // the message below is shown.
        if (password2.equals(account.password)) {
            // Make sure the password matches the pattern for a Winlink account
            Matcher m = PasswordRules.passwordPattern.matcher(account.password);

            // The create request goes out only when the whole password matches
            // PasswordRules.passwordPattern. Otherwise one message is chosen below, checking
            // length before characters.
            if (m.matches()) {
                if (client != null) {
                    JSONObject requestBody = new JSONObject();

                    try {
                        // This request names the field "tacticalAccount", where the other two
                        // requests use "callsign".
                        requestBody.put("tacticalAccount", account.address);
                        requestBody.put("password", account.password);

                        ApiJsonRequest request = ApiJsonRequest.create("https://api.winlink.org/account/tactical/add", requestBody,
                                response -> this.onCreateResponse(response), response -> this.showCreateError(response));

                        client.add(request);
                    } catch (JSONException ex) {
                        // Not expecting a JSONException, do nothing
                    }
                }
            } else {
                // The 6 and 12 here only choose the message and are separate from the pattern. A
                // password of 6 to 12 characters that still fails the pattern gets the
                // character-rule message; for example, 8 characters with a disallowed symbol.
                if (account.password.length() < 6) {
                    // Password too short
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                            getString(R.string.winlink_account_create_failed,
                                    account.address, getString(R.string.winlink_account_minimum_password_size,
                                            6), null),
                            true, true);
                } else if (account.password.length() > 12) {
                    // Password too long
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                            getString(R.string.winlink_account_create_failed,
                                    account.address, getString(R.string.winlink_account_maximum_password_size,
                                    12), null),
                            true, true);
                } else {
                    // Otherwise the password does not meet the character rules
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                            getString(R.string.winlink_account_create_failed,
                                    account.address, getString(R.string.winlink_account_password_component,
                                            ".!@#\\$%\\^&*\\(\\)_"), null),
                            true, true);
                }
            }
        } else {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_account_create_password_mismatch,
                            getString(R.string.winlink_account_create_password_mismatch_confirmation), null),
                    true, true);
        }
    }

    /**
     * INTERNAL METHOD
     * Disable the button control for requesting to create an account. This will happen
     * if the network is unavailable.
     */
    private void disableAccountCreation() {
        setPreferenceEnabled("winlink_tactical_create_account", false);

        // An IllegalStateException while building or showing the message is ignored. The button
        // has already been disabled by then.
        try {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.connectivity_internet_offline), true, false);
        } catch (IllegalStateException ex) {
            // Do nothing
        }
    }

    /**
     * INTERNAL METHOD
     * Enable the button control for requesting to create an account.
     */
    private void enableAccountCreation() {
        // Only going offline is announced; regaining the network just enables the button.
        setPreferenceEnabled("winlink_tactical_create_account", true);
    }


    /***********************************************************************************************
     * Show any error messages that map to failed requests
     **********************************************************************************************/

    /**
     * INTERNAL METHOD
     * The lookup to determine if the account exists on the remote service produced an error.
     */
    private void showAccountCheckError(VolleyError response) {
        // Reports the service's message and error code under the callsign being added.
        try {
            ErrorResponse errorResponse = new ErrorResponse(response);

            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_account_create_failed, account.address,
                            errorResponse.getMessage(), errorResponse.getErrorCode()),
                    true, true);
        } catch (IllegalStateException ex) {
            // Do nothing
        }
    }

    /**
     * INTERNAL METHOD
     * The account create request generated an error.
     */
    private void showCreateError(VolleyError response) {
        try {
            ErrorResponse errorResponse = new ErrorResponse(response);
            String userMessage = errorResponse.getMessage();
            String detailMessage = errorResponse.getErrorCode();

            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_account_create_failed, account.address,
                            userMessage, detailMessage),
                    true, true);
        } catch (IllegalStateException ex) {
            // Do nothing
        }
    }

    /**
     * INTERNAL METHOD
     * The password validate operation generated an error.
     */
    private void showPasswordError(VolleyError response) {
        try {
            ErrorResponse errorResponse = new ErrorResponse(response);

            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_account_create_password_validate_failed, account.address), true, true);
        } catch (IllegalStateException ex) {
            // Do nothing
        }
    }


    /***********************************************************************************************
     * Methods for handling the network response
     **********************************************************************************************/

    /**
     * INTERNAL METHOD
     * We have determined whether the Tactical address exists and, if so, we have validated that
     * the entered password is correct. At this point, we can save the tactical account information
     * then handle any selections related to it.
     */
    private void saveTacticalAccount() {
        // Runs only after the service confirmed the account, either by a valid password or a
        // completed create. Nothing is stored when the context is null, createLocal is false or
        // account is null.
        Context context = getContext();
        SharedPreferences prefs;

        if (context != null) {
            prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);

            if (createLocal) {
                if (account != null) {
                    // The account becomes the default sender only when saved as both enabled and
                    // default. Otherwise a default sender equal to this callsign is cleared, so it
                    // does not keep naming an account saved as disabled or not default.
                    if (account.enabled && account.defaultSender) {
                        // Make the account our sender for operations as well
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("message_default_sender", account.address);
                        editor.apply();
                    } else {
                        // If the account happens to be the current default sender,
                        // then clear out the default sender
                        String defaultSender = prefs.getString("message_default_sender", "");

                        // Exact, case-sensitive match. A default sender differing only in case is
                        // left as it is.
                        if (defaultSender.compareTo(account.address) == 0) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("message_default_sender", "");
                            editor.apply();
                        }
                    }

                    // Store the new tactical account
                    MainActivity.getInstance().getTacticalRepository().insertAsync(account);

                    // Notify the user
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                            getString(R.string.tactical_account_create_added,
                                    account.address), true, true);

                }
            }
        }
    }


    /***********************************************************************************************
     * Connection to callbacks on the network response from the account API
     **********************************************************************************************/

    /**
     * INTERNAL METHOD
     * The service has reported if the account exists yet.
     * It may be a new account and we will need to submit a request to the service to add it.
     **/
    private void onAccountExistsResponse(JSONObject obj) {
        Context context;
        SharedPreferences prefs;

        // A response without "CallsignExists" is dropped without a message. So are JSON errors and
        // an IllegalStateException.
        try {
            if (client != null) {
                try {
                    if (obj.has("CallsignExists")) {
                        if (obj.getBoolean("CallsignExists")) {
                            // The account already exists, validate the password
                            validatePassword();
                        } else {
                            // The account does not exist, attempt to create it
                            context = getContext();

                            // Creation needs the preferences for the confirmation field. With no
                            // context nothing is sent and nothing is shown.
                            if (context != null) {
                                prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
                                // We need to evaluate the new account
                                createTacticalAccount(prefs);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    // Do nothing, we will not process the response
                }
            }
        } catch (IllegalStateException ex) {
            // Do nothing
        }
    }

    /**
     * INTERNAL METHOD
     * The service has answered the create request.
     **/
    private void onCreateResponse(JSONObject obj) {
        try {
            // The account is saved only when "ResponseStatus" is present and carries no error code.
            if (obj.has("ResponseStatus")) {
                JSONObject status = obj.optJSONObject("ResponseStatus");
                String errorCode = status != null && !status.isNull("ErrorCode") ? status.optString("ErrorCode", "") : "";

                if (errorCode.isEmpty()) {
                    // The request has completed successfully - save the new tactical account
                    saveTacticalAccount();
                } else {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                            getString(R.string.winlink_account_create_failed, account.address,
                                    status.optString("Message", ""), errorCode),
                            true, true);
                }
            }
        } catch (IllegalStateException ex) {
            // Do nothing
        }
    }

    /**
     * INTERNAL METHOD
     * The service has answered the password validate request.
     **/
    private void onPasswordResponse(JSONObject obj) {
        try {
            // A response without "IsValid" is dropped without a message, and nothing is saved.
            if (obj.has("IsValid")) {
                // If the password is valid, we can save the account
                if (obj.getBoolean("IsValid")) {
                    saveTacticalAccount();
                } else {
                    // Display the error message
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                            getString(R.string.winlink_account_password_invalid,
                                    getString(R.string.winlink_account_password_failed), null),
                            true, true);
                }
            }
        } catch (JSONException | IllegalStateException ex) {
            // Do nothing
        }
    }

    /**
     * INTERNAL METHOD
     * Handler for when the user presses the button to create the account on remote service.
     */
    private boolean onCreateRequestClicked(Context context, SharedPreferences prefs, Preference preference) {
        // Returning true marks the click as handled.
        checkAccountExists(context, prefs);
        return true;
    }

    private void applyPrimaryTextColor() {
        int textColor = MainActivity.resolveThemeColor(
                getContext(),
                android.R.attr.textColorPrimary,
                Color.WHITE);
        tintPreferenceIcons(getPreferenceScreen(), textColor);
    }

    /***********************************************************************************************
     * Overriding and extended methods
     **********************************************************************************************/

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must stay paired with onResume, so that every registration made there is removed here.
        if (Build.VERSION.SDK_INT >= 24) {
            Context context = getContext();

            if (context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The callback is registered on every resume and removed on every pause. Both steps use
        // the same API 24 gate as its creation in c2.
        if (Build.VERSION.SDK_INT >= 24) {
            Context context = getContext();

            if (context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // Register the use of the connectivity manager
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            }
        }
    }

    @Override
    protected void updateSummary(Preference preference, String key) {
        super.updateSummary(preference, key);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        SharedPreferences prefs = null;

        if (context != null) {
            prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            setPrefs(prefs);
            getPrefs().registerOnSharedPreferenceChangeListener(this);
        } else {
            setPrefs(null);
        }

        // When y() is non-null, its "rootKey" entry is used instead of the rootKey parameter.
        if (getArguments() != null) {
            setPreferencesFromResource(R.xml.settings_tactical_account, getArguments().getString("rootKey"));
        } else {
            setPreferencesFromResource(R.xml.settings_tactical_account, rootKey);
        }

        // Manage account creation availability
        if (context != null) {
            if (Build.VERSION.SDK_INT >= 24) {
                // With NET_CAPABILITY_VALIDATED, onAvailable reports only networks whose internet
                // access the system has verified, not any connection.
                networkRequest = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        .build();

                // ConnectivityManager runs these callbacks on its own thread. The button change is
                // therefore posted to the UI thread through the activity.
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    private void notifyAvailable() {
                        onNetworkAvailable(TacticalAccountFragment.this);
                    }

                    private void notifyLost() {
                        onNetworkLost(TacticalAccountFragment.this);
                    }

                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        MainActivity.getInstance().runOnUiThread(() -> notifyAvailable());
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        // Losing the last validated network disables the button.
                        if (NetworkUtils.hasOtherValidatedNetwork(context, network)) {
                            return;
                        }
                        MainActivity.getInstance().runOnUiThread(() -> notifyLost());
                    }
                };
            } else {
                // Below API 24 availability is checked once, here, and not updated while the
                // screen is open.
                if (NetworkUtils.isNetworkConnected(context)) {
                    enableAccountCreation();
                } else {
                    disableAccountCreation();
                }
            }
        }

        // Create account section
        configureCallsignPreference("winlink_tactical_account_create");
        updateSummaryForKey("winlink_tactical_account_create");
        configurePasswordPreference("winlink_tactical_create_password");
        updateSummaryForKey("winlink_tactical_create_password");
        configurePasswordPreference("winlink_tactical_create_password_confirm");
        updateSummaryForKey("winlink_tactical_create_password_confirm");

        if (getPrefs() != null && context != null) {
            Preference button = findPreference("winlink_tactical_create_request");

            if (button != null) {
                // Effectively final copy for the lambda, since prefs is reassigned above.
                SharedPreferences finalPrefs = prefs;

                button.setOnPreferenceClickListener(preference -> onCreateRequestClicked(context, finalPrefs, preference));
            }
        }

        // Below API 21 the icon tint is posted, so it runs after this method has returned.
        if (Build.VERSION.SDK_INT < 21) {
            new Handler(Looper.getMainLooper()).post(this::applyPrimaryTextColor);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        androidx.fragment.app.FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();
        TemplatePreferenceDialog f = null;

        // Template preferences get the custom dialog, targeted back at this fragment; every other
        // preference takes the default path.
        if (preference instanceof PreferenceTemplate) {
            final String key = preference.getKey();

            f = TemplatePreferenceDialog.newInstance(key);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }

        if (f != null) {
            f.setTargetFragment(this, 0);
            f.show(fm, null);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    /***********************************************************************************************
     * Connectivity event sinks
     **********************************************************************************************/

    /**
     * INTERNAL METHOD
     * Called by the network callback when the network is lost.
     */
    private static void onNetworkLost(TacticalAccountFragment instance) {
        instance.disableAccountCreation();
    }

    /**
     * INTERNAL METHOD
     * Called by the network callback when the network becomes available.
     */
    private static void onNetworkAvailable(TacticalAccountFragment instance) {
        instance.enableAccountCreation();
    }
}
