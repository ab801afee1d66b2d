/*
 * Shows the Winlink account settings screen and keeps its controls in step with network access and
 * with the account server. After the preferences load, a connectivity callback (Android 7.0 and
 * later) or a single connection check enables or disables the account controls. Enabling with a
 * usable callsign starts a credential check, and a valid reply fetches the recovery and forwarding
 * addresses and unlocks the other controls. Address edits arrive through the shared-preference
 * listener, are checked locally, then posted to the server while their control is disabled; a
 * rejection writes the last server-confirmed value back. Every request is added to the one Volley
 * queue created by the credential check, and most replies pass through small relay methods into
 * handlers that update fields, preferences and messages.
 */
package com.prisavia.preferences;

import app.settings.PasswordChangeFragment;
import app.settings.TacticalAccountFragment;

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
import android.util.Patterns;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.prisavia.common.ApiJsonRequest;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.ErrorResponse;
import com.prisavia.common.NetworkUtils;
import com.prisavia.common.PasswordRules;
import com.prisavia.common.SeverityLevel;
import com.prisavia.woad.AcceptsFragment;
import com.prisavia.woad.MainActivity;
import com.prisavia.woad.R;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WinlinkSettingsFragment extends SettingsPreferenceFragment {

    /**
     * Strips a leading "SMTP:" from the forwarding address the server returns. For example, a
     * reply of "SMTP:" followed by an address keeps only the address. The caller checks startsWith
     * first, so replaceFirst only ever removes that leading prefix.
     */
    private static final Pattern SMTP_PREFIX_PATTERN = Pattern.compile("SMTP:");

    /**
     * The callback and the request are built only on API 24 and later, and only when a context
     * exists. onResume registers them and onPause unregisters them, so they are live only while
     * the screen is in the foreground.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private NetworkRequest networkRequest = null;
    /**
     * Created on first use by validateCredentials. The fetch and save methods return early, or
     * restore the saved value, while this is null, so nothing is sent to the server before a
     * credential check has run.
     */
    private RequestQueue requestQueue = null;
    /**
     * recoveryEmail holds the last value the server confirmed and is what gets written back when a
     * change is rejected. pendingRecoveryEmail holds the trimmed value being sent, and it replaces
     * recoveryEmail only after a successful save.
     */
    private String recoveryEmail = null;
    private String pendingRecoveryEmail = null;
    /**
     * Same pairing as the recovery email. forwardingAddress holds the server-confirmed value used
     * for restores, and pendingForwardingAddress holds the trimmed value in flight. An empty
     * pending value is allowed and clears the forward.
     */
    private String forwardingAddress = null;
    private String pendingForwardingAddress = null;
    /**
     * Read from preferences only in onCreatePreferences. Each request builder returns without
     * sending when this is null or empty.
     */
    private String callsign = null;
    /**
     * The credential sent in every request body. It is taken from preferences by
     * validateCredentials and replaced by the new password only after a password change has been
     * validated.
     */
    private String password = null;
    /**
     * Set as the last step of onCreatePreferences. Until then onSharedPreferenceChanged returns
     * right after the base class call, so no validation or server request runs.
     */
    private boolean initialized = false;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Unregisters the callback that onResume registered, so a network change cannot reach this
     * fragment while it is paused. The SDK check matches the one under which the callback is
     * built.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= 24) {
            Context context = getContext();
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkCallback);
            }
        }
    }

    /**
     * Re-registers on every resume. The platform reports an already-validated network to a newly
     * registered callback through onAvailable. So each return to this screen usually re-runs
     * enableWinlinkSettings and a fresh credential check.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 24) {
            Context context = getContext();
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.registerNetworkCallback(networkRequest, networkCallback);
            }
        }
    }

    @Override
    protected void updateSummary(Preference preference, String key) {
        super.updateSummary(preference, key);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Without a context, prefs stays null and setPrefs(null) is stored. In that case the
        // network wiring and every click handler below are skipped.
        Context ctx = getContext();
        SharedPreferences prefs = null;
        if(ctx != null){
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

            callsign = prefs.getString("callsign", "");
            setPrefs(prefs);
            // Registers this fragment as the listener, so edits to the address preferences reach
            // onSharedPreferenceChanged.
            getPrefs().registerOnSharedPreferenceChangeListener(this);
        } else {
            setPrefs(null);
        }

        // Load the preferences from an XML resource
        if(getArguments() != null){
            // A "rootKey" passed in the fragment arguments takes precedence over the rootKey
            // parameter when choosing which screen of the XML to show.
            setPreferencesFromResource(R.xml.winlink_settings_preferences,
                    getArguments().getString("rootKey"));
        } else {
            setPreferencesFromResource(R.xml.winlink_settings_preferences, rootKey);
        }

        // On Android 7.0 and later, watch the network state and enable or disable the controls
        // that need Internet access; otherwise check the connection once.
        boolean connected = false;
        if (ctx != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // With NET_CAPABILITY_VALIDATED, the callback only hears about networks the
                // platform has confirmed can reach the Internet.
                networkRequest = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        .build();
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network nw) {
                        super.onAvailable(nw);
                        // Network callbacks arrive off the main thread. The call is posted through
                        // the activity's UI thread before any preference is enabled, disabled or
                        // any message is shown.
                        MainActivity.getInstance().runOnUiThread(() -> notifyNetworkAvailable());
                    }

                    @Override
                    public void onLost(Network nw) {
                        super.onLost(nw);
                        // When another validated network remains, the controls stay enabled. For
                        // example, losing Wi-Fi while mobile data is still validated changes
                        // nothing on screen.
                        if (NetworkUtils.hasOtherValidatedNetwork(ctx, nw)) {
                            return;
                        }
                        MainActivity.getInstance().runOnUiThread(() -> notifyNetworkLost());
                    }

                    private void notifyNetworkAvailable() {
                        enableOnNetworkAvailable(WinlinkSettingsFragment.this);
                    }

                    private void notifyNetworkLost() {
                        disableOnNetworkLost(WinlinkSettingsFragment.this);
                    }
                };
            } else {
                // Below API 24 the state is checked only once here. Nothing re-enables or disables
                // the controls on this path later.
                connected = NetworkUtils.isNetworkConnected(ctx);
                if(connected){
                    enableWinlinkSettings();
                } else {
                    disableWinlinkSettings();
                }
            }
        }

        // Both new-password fields are configured and have their summaries refreshed.
        // changePassword later reads their values straight from preferences.
        configurePasswordPreference("winlink_new_password");
        updateSummaryForKey("winlink_new_password");
        configurePasswordPreference("winlink_new_password_confirm");
        updateSummaryForKey("winlink_new_password_confirm");

        if (getPrefs() != null && ctx != null) {
            // prefs is assigned in two places, so it is not effectively final; the lambdas capture
            // these final copies instead.
            final Context finalContext = ctx;
            final SharedPreferences finalPrefs = prefs;
            Preference sendRecoveryPreference = findPreference("winlink_password_recovery_email_send");
            Preference changePasswordRequest = findPreference("winlink_password_change_request");
            Preference changeAcceptList = findPreference("winlink_accept_list_change");
            Preference changeTacticals = findPreference("winlink_tacticals_change_password");
            Preference createTacticals = findPreference("winlink_tacticals_create");
            // findPreference returns null when the XML has no such key, so each handler is
            // attached only when its preference exists. Every handler returns true to mark the
            // click as handled.
            if(sendRecoveryPreference!=null){
                sendRecoveryPreference.setOnPreferenceClickListener(clicked -> onSendRecoveryClick(finalPrefs, clicked));
            }
            if(changePasswordRequest!=null){
                changePasswordRequest.setOnPreferenceClickListener(clicked -> onChangePasswordClick(finalContext, finalPrefs, clicked));
            }
            if(changeAcceptList!=null){
                changeAcceptList.setOnPreferenceClickListener(clicked -> onAcceptListClick(clicked));
            }
            if(changeTacticals!=null){
                changeTacticals.setOnPreferenceClickListener(clicked -> onTacticalsClick(clicked));
            }
            if(createTacticals!=null){
                createTacticals.setOnPreferenceClickListener(clicked -> onTacticalsCreateClick(clicked));
            }
        }

        // Before Android 5.0, tint the preference icons with the theme's primary text colour
        // once the fragment view exists.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // Posting to the main looper defers the tint until after this method and the view
            // setup have run.
            new Handler(Looper.getMainLooper()).post(this::applyTextColor);
        }

        // flag that we're initialized
        initialized = true;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // PreferenceTemplate entries open a TemplatePreferenceDialog on the activity's fragment
        // manager, with this fragment as its target. For any other type, templateDialog stays
        // null, so only the base class dialog is shown.
        TemplatePreferenceDialog templateDialog = null;
        FragmentManager parent = MainActivity.getInstance().getSupportFragmentManager();
        if (preference instanceof PreferenceTemplate) {
            templateDialog = TemplatePreferenceDialog.newInstance(preference.getKey());
        } else {
            // let the base class handle other preference types
            super.onDisplayPreferenceDialog(preference);
        }
        if(templateDialog!=null){
            templateDialog.setTargetFragment(this, 0);
            templateDialog.show(parent, null);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The base class sees every change first; the Winlink-specific handling below runs only
        // after setup has finished.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if(!initialized){
            return;
        }

        // specific key handling goes here
        if(key.equals("winlink_password_recovery_email")){
            // The raw value is compared case-insensitively with the server-confirmed address
            // before it is trimmed. The handlers write recoveryEmail into the field before they
            // write preferences, so both server loads and restores land here, compare equal and
            // return without sending anything.
            pendingRecoveryEmail = sharedPreferences.getString(key, "");
            if(pendingRecoveryEmail.equalsIgnoreCase(recoveryEmail)){
                return;
            }

            String message = null;
            pendingRecoveryEmail = pendingRecoveryEmail.trim();
            if(!pendingRecoveryEmail.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(pendingRecoveryEmail).matches()){
                // preference is a valid address; check to see if it's a Winlink email address...
                int pos = pendingRecoveryEmail.lastIndexOf('@');
                if(pos != -1){
                    if(pendingRecoveryEmail.substring(pos).trim().equalsIgnoreCase("@winlink.org")){
                        message = getString(R.string.winlink_invalid_email_domain);
                    }
                }
            } else {
                message = getString(R.string.winlink_invalid_recovery_email);
            }

            if(message==null){
                // no error; send the value to the server
                setPreferenceEnabled("winlink_password_recovery", false);
                saveRecoveryEmail(sharedPreferences);
            } else {
                // not a valid email; restore the original and show a Toast error message
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                         getString(R.string.winlink_recovery_email_error_save, message, null),
                        true, true);
                // Writing the confirmed value back fires this listener again, and the equality
                // check above then returns at once. The control is then reloaded from the restored
                // value.
                sharedPreferences.edit().putString(key, recoveryEmail).apply();
                loadPreferenceValue(key);
            }
        } else if(key.equals("winlink_forwarding_address")){
            // Same flow as the recovery address, except that an empty value is accepted here and
            // sent to clear the forward. For example, " " trims to "", skips both checks, and goes
            // to the server.
            pendingForwardingAddress = sharedPreferences.getString(key, "");
            if(pendingForwardingAddress.equalsIgnoreCase(forwardingAddress)){
                return;
            }

            String message = null;
            pendingForwardingAddress = pendingForwardingAddress.trim();
            // A non-empty value must match the email pattern. A Winlink-domain address is then
            // rejected the same way as for the recovery address.
            if(!pendingForwardingAddress.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(pendingForwardingAddress).matches()){
                // preference isn't empty (to clear the value) and failed the pattern check
                message = getString(R.string.winlink_invalid_forwarding_email);
            } else {
                // preference is valid, or empty; check to see if it's a Winlink email address...
                if(!pendingForwardingAddress.isEmpty()){
                    int pos = pendingForwardingAddress.lastIndexOf('@');
                    if(pos != -1){
                        if(pendingForwardingAddress.substring(pos).trim().equalsIgnoreCase("@winlink.org")){
                            message = getString(R.string.winlink_invalid_email_domain);
                        }
                    }
                }
            }

            if(message==null){
                // no error; send the value to the server
                setPreferenceEnabled("winlink_forwarding", false);
                saveForwardingAddress(sharedPreferences);
            } else {
                // not a valid email; restore the original and show a Toast error message
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                        getString(R.string.winlink_forwarding_address_error_save, message, null),
                        true, true);
                // As with the recovery address, this write fires the listener again and returns on
                // the equality check.
                sharedPreferences.edit().putString(key, forwardingAddress).apply();
                loadPreferenceValue(key);
            }
        }
    }

    /**
     * Turns off all seven account controls together, whatever state they were in.
     * Fragment.getString throws IllegalStateException once the fragment is detached, and that is
     * why the message call is wrapped.
     */
    private void disableWinlinkSettings(){
        setPreferenceEnabled("winlink_password_recovery", false);
        setPreferenceEnabled("winlink_password_recovery_email", false);
        setPreferenceEnabled("winlink_password_recovery_email_send", false);
        setPreferenceEnabled("winlink_forwarding", false);
        setPreferenceEnabled("winlink_password_change", false);
        setPreferenceEnabled("winlink_accept_list", false);
        setPreferenceEnabled("winlink_tacticals", false);
        try {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_server_required), true, true);
        } catch (IllegalStateException e){
            // swallow: the fragment may no longer be attached
        }
    }

    private void enableWinlinkSettings() {
        // Only a callsign accepted by CoordinateUtils starts the enable path. Otherwise a warning
        // is shown and every control keeps its current state.
        if(CoordinateUtils.isValidCallsign(callsign, false)){
            Context ctx = getContext();
            // Only the recovery controls are enabled here. The password-change, accept-list and
            // tactical controls wait for onCredentialsValidated, and forwarding waits for
            // handleAlternateEmailResponse.
            setPreferenceEnabled("winlink_password_recovery", true);
            setPreferenceEnabled("winlink_password_recovery_email_send", true);
            setPreferenceEnabled("winlink_password_recovery_email",
                    false); // until we get the recovery email address from the server
            if(ctx != null){
                validateCredentials(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
            }
        } else {
            try {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                        getString(R.string.empty_callsign_warning), true, true);
            } catch (IllegalStateException e){
                // swallow: the fragment may no longer be attached
            }
        }
    }

    /**
     * The first call builds the request queue, and later calls reuse it. A non-null queue is what the fetch and save methods
     * below check before sending anything.
     */
    private void validateCredentials(Context context, SharedPreferences prefs) {
        if(callsign == null || callsign.isEmpty()){
            return;
        }

        JSONObject json = new JSONObject();
        // The queue is created before the body is built, so it exists even when building the
        // request fails.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        // The password is re-read from preferences on every check and kept in the field. Every
        // later request then uses the same credential until a password change replaces it.
        password = prefs.getString("winlink_password", "");
        try {
            json.put("callsign", callsign);
            json.put("password", password);

            // A valid reply moves on to handleCredentialValidation with the captured prefs, while
            // a transport error goes to onValidateError.
            ApiJsonRequest req = ApiJsonRequest.create(
                    "https://api.winlink.org/account/password/validate",
                    json,
                    response -> relayValidateResponse(prefs, response),
                    error -> onValidateError(error)
            );

            requestQueue.add(req);
        } catch (JSONException e) {
            // swallow: the request could not be built
        }
    }

    /**
     * This and the relay methods below only reorder arguments. Each lambda passes its reply to the
     * matching handler, along with the prefs captured when the request was built.
     */
    private void relayValidateResponse(SharedPreferences prefs, JSONObject response) {
        handleCredentialValidation(response, prefs, callsign, password);
    }

    /**
     * ErrorResponse supplies the message and the code for the formatted text. No control changes
     * here, so after a failed check only the recovery controls enabled earlier stay on.
     */
    private void onValidateError(VolleyError resp) {
        try {
            ErrorResponse err = new ErrorResponse(resp);

            // show a Toast error message
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                     getString(R.string.winlink_validate_error, err.getMessage(), err.getErrorCode()),
                    true, true);
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    /**
     * The guard tests the field, while the body uses the callsign argument; onCredentialsValidated
     * passes the field's value. While the queue is null the method returns without telling the
     * user.
     */
    private void fetchRecoveryEmail(SharedPreferences prefs, final String callsign, final String password) {
        if(this.callsign == null || this.callsign.isEmpty()) {
            // no callsign configured
            return;
        }
        if(requestQueue == null){
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("callsign", callsign);
            json.put("password", password);

            // A reply goes to handleRecoveryEmailResponse, and a transport error goes to
            // onRecoveryEmailError.
            ApiJsonRequest req = ApiJsonRequest.create(
                    "https://api.winlink.org/account/password/recovery/email/get",
                    json,
                    response -> relayRecoveryEmailResponse(prefs, response),
                    error -> this.relayRecoveryEmailError(prefs, error)
            );

            requestQueue.add(req);
        } catch (JSONException e) {
            // swallow: the request could not be built
        }
    }

    private void relayRecoveryEmailResponse(SharedPreferences prefs, JSONObject response) {
        handleRecoveryEmailResponse(response, prefs);
    }

    private void relayRecoveryEmailError(SharedPreferences prefs, VolleyError resp) {
        onRecoveryEmailError(resp, prefs);
    }

    private void relayRecoveryResponse(SharedPreferences prefs, JSONObject response) {
        handleRecoveryEmailSavedResponse(response, prefs);
    }

    private void relayRecoveryEmailSetError(SharedPreferences prefs, VolleyError resp) {
        onRecoveryEmailSetError(resp, prefs);
    }

    private void relayPasswordChangeResponse(String password, Context context, SharedPreferences prefs,
                                            JSONObject response) {
        handlePasswordChangeResponse(response, password, context, prefs);
    }

    private void relayPasswordChangeError(SharedPreferences prefs, VolleyError resp) {
        onPasswordChangeError(resp, prefs);
    }

    private void relayForwardingResponse(SharedPreferences prefs, JSONObject response) {
        onForwardingSetSuccess(response, prefs);
    }

    private void relayForwardingError(SharedPreferences prefs, VolleyError resp) {
        onForwardingSetError(resp, prefs);
    }

    private void relayAlternateEmailResponse(SharedPreferences prefs, JSONObject response) {
        // We should get something like:
        // {"AlternateEmail":"[string]"} or {"ResponseStatus":{"ErrorCode":[string],"Message":[string]}}
        handleAlternateEmailResponse(response, prefs);
    }

    /**
     * Used as the error path of the alternate-email fetch, so its message uses the
     * forwarding-address error text.
     */
    private void relayValidateError(SharedPreferences prefs, VolleyError resp) {
        showRequestError(resp, prefs);
    }

    private void relayRecoverySent(SharedPreferences prefs, JSONObject response) {
        onRecoverySent(response, prefs);
    }

    private void relayRecoverySendError(SharedPreferences prefs, VolleyError resp) {
        onRecoveryRequestError(resp, prefs);
    }

    private void relayPasswordChangeValidate(SharedPreferences prefs, String password,
                                             JSONObject response){
        handlePasswordChangeResult(response, prefs, password);
    }

    /**
     * Same guards as fetchRecoveryEmail. The reply fills the forwarding address and enables its
     * control.
     */
    private void fetchAlternateEmail(SharedPreferences prefs, final String callsign, final String password) {
        if(this.callsign == null || this.callsign.isEmpty()) {
            // no callsign configured
            return;
        }
        if(requestQueue == null){
            return;
        }
        JSONObject json = new JSONObject();
        try{
            json.put("callsign", callsign);
            json.put("password", password);

            ApiJsonRequest req = ApiJsonRequest.create(
                    "https://api.winlink.org/account/alternateEmail/get",
                    json,
                    response -> relayAlternateEmailResponse(prefs, response),
                    error -> this.relayValidateError(prefs, error)
            );

            requestQueue.add(req);
        } catch (JSONException e){
            // swallow: the request could not be built
        }
    }

    /**
     * Sends the pending forwarding address under "alternateEmail", together with the stored
     * callsign and password.
     */
    private void saveForwardingAddress(SharedPreferences prefs) {
        if(this.callsign == null || this.callsign.isEmpty()
                || prefs == null) {
            // no callsign configured
            return;
        }

        // With no queue nothing can be sent, so the preference is put back to the confirmed
        // address and reloaded.
        if(requestQueue == null){
            prefs.edit().putString("winlink_forwarding_address", forwardingAddress).apply();
            loadPreferenceValue("winlink_forwarding_address");
            return;
        }
        JSONObject json = new JSONObject();
        try{
            json.put("callsign", callsign);
            json.put("password", password);
            json.put("alternateEmail", pendingForwardingAddress);
        } catch (JSONException e){
            // the request could not be built; restore the saved value
            prefs.edit().putString("winlink_forwarding_address", forwardingAddress).apply();
            loadPreferenceValue("winlink_forwarding_address");
            return;
        }
        try{
            ApiJsonRequest req = ApiJsonRequest.create(
                    "https://api.winlink.org/account/alternateEmail/set",
                    json,
                    response -> relayForwardingResponse(prefs, response),
                    error -> this.relayForwardingError(prefs, error)
            );

            requestQueue.add(req);
        } catch (JSONException e){
            // swallow: the request could not be built
        }
    }

    /**
     * Asks the server to send the password recovery message. The body carries only the callsign,
     * and the method does nothing unless a queue and prefs exist.
     */
    private void sendRecoveryPassword(SharedPreferences prefs) {
        if(this.callsign == null || this.callsign.isEmpty()
                || prefs == null || requestQueue == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try{
            json.put("callsign", callsign);
            // The recovery controls are disabled before the request is queued, and onRecoverySent
            // or onRecoveryRequestError turns them back on.
            setPreferenceEnabled("winlink_password_recovery", false); // until we get the server response

            ApiJsonRequest req = ApiJsonRequest.create(
                    "https://api.winlink.org/account/password/send",
                    json,
                    response -> relayRecoverySent(prefs, response),
                    error -> this.relayRecoverySendError(prefs, error)
            );

            requestQueue.add(req);
        } catch (JSONException e){
            // swallow: the request could not be built
        }
    }

    /**
     * Mirrors saveForwardingAddress for the recovery address. It sends the pending value under
     * "recoveryEmail" and restores the confirmed value whenever nothing can be sent.
     */
    private void saveRecoveryEmail(SharedPreferences prefs) {
        if(this.callsign == null || this.callsign.isEmpty()
                || prefs == null){
            // no callsign configured
            return;
        }
        if(requestQueue == null){
            prefs.edit().putString("winlink_password_recovery_email", recoveryEmail).apply();
            loadPreferenceValue("winlink_password_recovery_email");
            return;
        }

        JSONObject json = new JSONObject();
        try{
            json.put("callsign", callsign);
            json.put("password", password);
            json.put("recoveryEmail", pendingRecoveryEmail);
        } catch (JSONException e){
            // the request could not be built; restore the saved value
            prefs.edit().putString("winlink_password_recovery_email", recoveryEmail).apply();
            loadPreferenceValue("winlink_password_recovery_email");
            return;
        }
        try{
            // This disable repeats the one done by the listener before this method is called, so
            // the recovery controls are off while the save is in flight.
            setPreferenceEnabled("winlink_password_recovery", false);

            ApiJsonRequest req = ApiJsonRequest.create(
                    "https://api.winlink.org/account/password/recovery/email/set",
                    json,
                    response -> relayRecoveryResponse(prefs, response),
                    error -> this.relayRecoveryEmailSetError(prefs, error)
            );

            requestQueue.add(req);
        } catch (JSONException e){
            // swallow: the request could not be built
        }
    }

    /**
     * Runs after the change request succeeds. It checks the new password against the validate
     * endpoint, and only a valid reply (handled in handlePasswordChangeResult) stores it. If the
     * body cannot be built, the change control is turned back on at once.
     */
    private void changePasswordValidate(String newPassword, Context context, SharedPreferences prefs){
        if(this.callsign == null || this.callsign.isEmpty()) {
            // no callsign configured
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("callsign", callsign);
            json.put("password", newPassword);

            ApiJsonRequest req = ApiJsonRequest.create(
                    "https://api.winlink.org/account/password/validate",
                    json,
                    response -> relayPasswordChangeValidate(prefs, newPassword, response),
                    error -> this.onPasswordValidateError(error)
            );

            requestQueue.add(req);
        } catch (JSONException e) {
            setPreferenceEnabled("winlink_password_change", true);
        }
    }

    /**
     * Shows the error and turns the change control back on; the stored password is left unchanged.
     */
    private void onPasswordValidateError(VolleyError resp) {
        try {
            ErrorResponse err = new ErrorResponse(resp);
            // show a Toast error message
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_password_error,
                                    err.getMessage(), err.getErrorCode()),
                    true, true);
            setPreferenceEnabled("winlink_password_change", true);
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    /**
     * Checks run in a fixed order. The confirmation must first equal the new password exactly,
     * case included, and only then is the password rule pattern tried. Nothing is sent unless both
     * checks pass.
     */
    private void changePassword(Context context, SharedPreferences prefs) {
        String newPassword = prefs.getString("winlink_new_password", "");
        String confirmPassword = prefs.getString("winlink_new_password_confirm", "");
        if(!newPassword.equals(confirmPassword)){
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_password_error,
                            getString(R.string.winlink_password_mismatch), null),
                    true, true);
            return;
        }

        Matcher matcher = PasswordRules.passwordPattern.matcher(newPassword);
        // When the pattern fails, the length picks the message. For example, "abc" has 3
        // characters, fewer than 6, and gets the short message; 14 characters is over 12 and gets
        // the long one. A length of 6 to 12 gets the special-character message. These bounds live
        // here apart from the pattern, so they must be kept in step with it.
        if(!matcher.matches()){
            if(newPassword.length() < 6){
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                        getString(R.string.winlink_password_error,
                                getString(R.string.winlink_password_error_short,
                                        6), null),
                        true, true);
            } else if(newPassword.length() > 12){
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                        getString(R.string.winlink_password_error,
                                getString(R.string.winlink_password_error_long,
                                        12), null),
                        true, true);
            } else {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                        getString(R.string.winlink_password_error,
                                getString(R.string.winlink_password_error_special,
                                        ".!@#\\$%\\^&*\\(\\)_"), null),
                        true, true);
            }
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("callsign", callsign);
            // The old password is the one last validated, taken from the field rather than from
            // preferences.
            json.put("oldPassword", password);
            json.put("newPassword", newPassword);
            // The change control stays off until onPasswordChangeError re-enables it, or until the
            // reply handling re-enables it, which may first run a validation round trip.
            setPreferenceEnabled("winlink_password_change", false); // until we get the server response

            ApiJsonRequest req = ApiJsonRequest.create(
                    "https://api.winlink.org/account/password/change",
                    json,
                    response -> relayPasswordChangeResponse(newPassword, context, prefs, response),
                    error -> this.relayPasswordChangeError(prefs, error)
            );

            requestQueue.add(req);
        } catch (JSONException e) {
            // swallow: the request could not be built
        }
    }

    private boolean onSendRecoveryClick(SharedPreferences prefs, Preference p) {
        sendRecoveryPassword(prefs);
        return true;
    }

    private boolean onChangePasswordClick(Context context, SharedPreferences prefs, Preference p) {
        changePassword(context, prefs);
        return true;
    }

    /**
     * Replaces this fragment in its own container with the accept list and adds the swap to the
     * back stack, so Back returns to this screen. The two handlers below do the same for the
     * tactical screens.
     */
    private boolean onAcceptListClick(Preference p) {
        AcceptsFragment fragment = new AcceptsFragment();
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(getId(), fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    private boolean onTacticalsClick(Preference p) {
        PasswordChangeFragment fragment = new PasswordChangeFragment();
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(getId(), fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    private boolean onTacticalsCreateClick(Preference p) {
        TacticalAccountFragment fragment = new TacticalAccountFragment();
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(getId(), fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    /**
     * Static entry points used by the anonymous network callback, which passes the outer fragment
     * explicitly.
     */
    static void disableOnNetworkLost(WinlinkSettingsFragment fragment) {
        fragment.disableWinlinkSettings();
    }

    static void enableOnNetworkAvailable(WinlinkSettingsFragment fragment) {
        fragment.enableWinlinkSettings();
    }

    /**
     * Unlike the other error handlers, this one shows the VolleyError message directly, without
     * ErrorResponse, and passes no error code.
     */
    private void showRequestError(VolleyError resp, SharedPreferences prefs) {
        try {
            // show a Toast error message
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_forwarding_address_error,
                            resp.getMessage(), null),
                    true, true);
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    /**
     * Runs only after the server accepts the callsign and password. The two fetches are queued
     * back to back, and their replies may arrive in either order. Forwarding is not enabled here;
     * it waits for the alternate-email reply.
     */
    private void onCredentialsValidated(SharedPreferences prefs, String callsign, String password) {
        // credentials are okay; load the account details and enable the account controls
        fetchRecoveryEmail(prefs, callsign, password);
        fetchAlternateEmail(prefs, callsign, password);
        setPreferenceEnabled("winlink_password_change", true);
        setPreferenceEnabled("winlink_accept_list", true);
        setPreferenceEnabled("winlink_tacticals", true);
    }

    // Helper method only called when there's not a hard error, the status itself is allowed (or not)
    private void handleCredentialValidation(JSONObject jsonPayload, SharedPreferences prefs,
                                            String callsign, String password) {
        // Replies that arrive while no queue exists are ignored.
        if(requestQueue == null){
            return;
        }
        try {
            // IsValid is checked before ResponseStatus. A false value shows the message asking for
            // the password again and leaves the account controls off.
            if(jsonPayload.has("IsValid")) {
                // this will be a boolean true or false for the callsign and password
                boolean isValid = jsonPayload.getBoolean("IsValid");

                // This is the expected response indicating success
                if(isValid) {
                    onCredentialsValidated(prefs, callsign, password);
                } else {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                            getString(R.string.winlink_validate_error,
                                    getString(R.string.winlink_password_redo), null),
                            true, true);
                }
            } else if(jsonPayload.has("ResponseStatus")) {
                // There is a response status field with a string in it describing the
                // specific reason the call wasn't valid. Show that.
                JSONObject status = jsonPayload.getJSONObject("ResponseStatus");
                // A ResponseStatus without a Message shows nothing. ErrorCode is optional and is
                // passed as null when it is absent.
                if (status.has("Message")) {
                    // get the error message
                    String errMsg = status.getString("Message");
                    String subErr = null;
                    if (status.has("ErrorCode")) {
                        subErr = status.getString("ErrorCode");
                    }

                    // show a Toast error message
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                            getString(R.string.winlink_validate_error,
                                    errMsg, subErr),
                            true, true);
                }
            }
        } catch (JSONException | IllegalStateException e) {
            // swallow: the response could not be read or the fragment is gone
        }
    }

    // Helper method only called when there's not a hard error, the status itself is allowed (or not)
    private void handlePasswordChangeResult(JSONObject jsonPayload, SharedPreferences prefs, String newPassword) {
        try {
            // Only this path writes the new password to the field and to "winlink_password". It
            // also blanks both entry fields, so the typed values do not stay in preferences.
            if(requestQueue != null){
                try {
                    if(jsonPayload.has("IsValid")) {
                        boolean valid = jsonPayload.getBoolean("IsValid");
                        if (valid) {
                            // save the password the user entered and continue
                            password = newPassword;
                            prefs.edit().putString("winlink_password", newPassword)
                                    .putString("winlink_new_password", "")
                                    .putString("winlink_new_password_confirm", "")
                                    .apply();
                            // inform the user it was successful
                            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                                    getString(R.string.winlink_password_match_success),
                                    true, true);
                        } else {
                            // An invalid result, or a ResponseStatus reply, shows the generic
                            // password error with no details and leaves the stored password
                            // unchanged.
                            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                                    getString(R.string.winlink_password_error, null, null),
                                    true, true);
                        }
                    } else if(jsonPayload.has("ResponseStatus")) {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                                getString(R.string.winlink_password_error, null, null),
                                true, true);
                    }
                } catch (JSONException e){
                    // swallow: the response could not be read
                }
            }

            // The change control is re-enabled whatever the result, even when the queue is null or
            // the reply could not be read.
            setPreferenceEnabled("winlink_password_change", true);
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    private void handleRecoveryEmailResponse(JSONObject jsonPayload, SharedPreferences prefs){
        try {
            if(jsonPayload.has("RecoveryEmail")) {
                // The field is set before preferences are written, so the listener compares the
                // two as equal and does not send the address back to the server.
                recoveryEmail = jsonPayload.getString("RecoveryEmail");
                if(prefs != null) {
                    prefs.edit().putString("winlink_password_recovery_email", recoveryEmail).apply();
                    setPreferenceEnabled("winlink_password_recovery_email", true);
                    // Posting the reload lets it run after this callback and the preference write
                    // have finished.
                    new Handler(Looper.getMainLooper()).post(this::refreshRecoveryEmailPreference);
                }
            } else if(jsonPayload.has("ResponseStatus")) {
                // There is a response status field with a string in it describing the
                // specific reason the call wasn't valid. Show that.
                JSONObject status = jsonPayload.getJSONObject("ResponseStatus");
                if (status.has("Message")) {
                    // get the error message
                    String errMsg = status.getString("Message");
                    String subErr = null;
                    if (status.has("ErrorCode")) {
                        subErr = status.getString("ErrorCode");
                    }

                    // show a Toast error message
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                            getString(R.string.winlink_recovery_email_error_get,
                                    errMsg, subErr),
                            true, true);
                }
            }
        } catch (JSONException | IllegalStateException e) {
            // swallow: the response could not be read or the fragment is gone
        }
    }

    private void onRecoveryEmailError(VolleyError resp, SharedPreferences prefs) {
        try {
            ErrorResponse err = new ErrorResponse(resp);
            // show a Toast error message
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_recovery_email_error_get,
                            err.getMessage(), err.getErrorCode()),
                    true, true);
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    /**
     * On success the pending address becomes the confirmed one. For example, with pending "x" and
     * a reply of {}, recoveryEmail becomes "x". A reply of {"ResponseStatus":{"Message":"m"}}
     * instead restores the old address and reports "m".
     */
    private void handleRecoveryEmailSavedResponse(JSONObject response, SharedPreferences prefs) {
        try {
            // A ResponseStatus carrying an error code or message is a rejection; any other
            // reply that is not a transport error is taken as success.
            if (response.has("ResponseStatus")) {
                try {
                    JSONObject status = response.getJSONObject("ResponseStatus");
                    if (status.has("ErrorCode") || status.has("Message")) {
                        if(prefs != null) {
                            prefs.edit().putString("winlink_password_recovery_email", recoveryEmail).apply();
                        }
                        loadPreferenceValue("winlink_password_recovery_email");
                        setPreferenceEnabled("winlink_password_recovery", true);
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                                getString(R.string.winlink_recovery_email_error_save,
                                        status.optString("Message"), status.optString("ErrorCode")),
                                true, true);
                        return;
                    }
                } catch (JSONException e){
                    // swallow: there's not an explicit response field for success
                }
            }
            // This point is also reached when ResponseStatus has neither field or is not an
            // object. Both cases count as success.
            setPreferenceEnabled("winlink_password_recovery", true);
            recoveryEmail = pendingRecoveryEmail;
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                    getString(R.string.winlink_recovery_email_save_success, recoveryEmail),
                    true, true);
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    /**
     * A transport failure restores the confirmed address, reloads the control and turns the
     * recovery controls back on, so the screen matches the server again.
     */
    private void onRecoveryEmailSetError(VolleyError resp, SharedPreferences prefs) {
        try {
            ErrorResponse err = new ErrorResponse(resp);
            if(prefs != null) {
                prefs.edit().putString("winlink_password_recovery_email", recoveryEmail).apply();
            }
            loadPreferenceValue("winlink_password_recovery_email");
            setPreferenceEnabled("winlink_password_recovery", true);
            // show a Toast error message
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_recovery_email_error_save,
                            err.getMessage(), err.getErrorCode()),
                    true, true);
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    private void handleAlternateEmailResponse(JSONObject jsonPayload, SharedPreferences prefs){
        try {
            if (jsonPayload.has("AlternateEmail")) {
                // The field is set before preferences are written, so the listener sees the same
                // value and does not send it back.
                forwardingAddress = jsonPayload.getString("AlternateEmail");
                if(forwardingAddress.startsWith("SMTP:")){
                    forwardingAddress = SMTP_PREFIX_PATTERN.matcher(forwardingAddress).replaceFirst("");
                }
                if(prefs != null) {
                    Preference p = findPreference("winlink_forwarding");
                    prefs.edit().putString("winlink_forwarding_address",
                            forwardingAddress).apply();
                    if (p != null) {
                        // enable the preference
                        p.setEnabled(true);
                    }
                    new Handler(Looper.getMainLooper())
                            .post(this::refreshForwardingPreference);
                }
            } else if (jsonPayload.has("ResponseStatus")) {
                // There is a response status field with a string in it describing the
                // specific reason the call wasn't valid. Show that.
                JSONObject status = jsonPayload.getJSONObject("ResponseStatus");
                if (status.has("Message")) {
                    // get the error message
                    String errMsg = status.getString("Message");
                    String subErr = null;
                    if (status.has("ErrorCode")) {
                        subErr = status.getString("ErrorCode");
                    }

                    // show a Toast error message
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                            getString(R.string.winlink_forwarding_address_error,
                                    errMsg, subErr),
                            true, true);
                }
            }
        } catch (JSONException | IllegalStateException e) {
            // swallow: the response could not be read or the fragment is gone
        }
    }

    /**
     * These two wrappers exist so that a reload can be posted to the Handler as a method
     * reference.
     */
    private void refreshForwardingPreference() {
        loadPreferenceValue("winlink_forwarding_address");
    }

    private void refreshRecoveryEmailPreference() {
        loadPreferenceValue("winlink_password_recovery_email");
    }

    /**
     * Shows the transport error and turns the change control back on; the stored password is
     * unchanged.
     */
    private void onPasswordChangeError(VolleyError resp, SharedPreferences prefs) {
        try {
            ErrorResponse err = new ErrorResponse(resp);
            // show a Toast error message
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_password_error,
                            err.getMessage(), err.getErrorCode()),
                    true, true);
            setPreferenceEnabled("winlink_password_change", true);
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    private void handlePasswordChangeResponse(JSONObject response, String newPassword, Context context, SharedPreferences prefs) {
        try {
            // A reply with a ResponseStatus object starts a validation of the new password, and
            // the change control stays off until that validation reports back. Any other reply
            // re-enables the control at once, without storing the new password.
            if (response.has("ResponseStatus")) {
                try {
                    // validate the new password before reporting success
                    JSONObject status = response.getJSONObject("ResponseStatus");
                    changePasswordValidate(newPassword, context, prefs);
                } catch (JSONException e){
                    // swallow: there's not an explicit response field for success
                }
            } else {
                setPreferenceEnabled("winlink_password_change", true);
            }
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    /**
     * Restores the confirmed forwarding address, reloads it and re-enables the control after any
     * transport error.
     */
    private void onForwardingSetError(VolleyError resp, SharedPreferences prefs) {
        try {
            ErrorResponse err = new ErrorResponse(resp);
            // show a Toast error message
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                     getString(R.string.winlink_forwarding_address_error_save,
                                    err.getMessage(), err.getErrorCode()),
                    true, true);
            if(prefs != null) {
                prefs.edit().putString("winlink_forwarding_address", forwardingAddress).apply();
            }
            loadPreferenceValue("winlink_forwarding_address");
            setPreferenceEnabled("winlink_forwarding", true);
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    private void onForwardingSetSuccess(JSONObject response, SharedPreferences prefs) {
        try{
            // As with the recovery address, a ResponseStatus carrying an error code or message is
            // a rejection; any other non-error reply counts as success.
            if(response.has("ResponseStatus")){
                try {
                    JSONObject status = response.getJSONObject("ResponseStatus");
                    if (status.has("ErrorCode") || status.has("Message")) {
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                                getString(R.string.winlink_forwarding_address_error_save,
                                        status.optString("Message"), status.optString("ErrorCode")),
                                true, true);
                        if(prefs != null) {
                            prefs.edit().putString("winlink_forwarding_address", forwardingAddress).apply();
                        }
                        loadPreferenceValue("winlink_forwarding_address");
                        setPreferenceEnabled("winlink_forwarding", true);
                        return;
                    }
                } catch (JSONException e){
                    //Swallow: there's not an explicit response field for success
                }
            }
            setPreferenceEnabled("winlink_forwarding", true);
            // The message uses the pending value before it is promoted. Clearing the forward with
            // "" therefore reports "" and leaves forwardingAddress empty.
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                    getString(R.string.forwarding_address_saved, pendingForwardingAddress),
                    true, true);
            forwardingAddress = pendingForwardingAddress;
        } catch (IllegalStateException e){
            // swallow: the fragment may no longer be attached
        }
    }

    /**
     * Both outcomes turn the recovery controls back on. Only a status with an error code or a
     * message is shown as a failure.
     */
    private void onRecoverySent(JSONObject response, SharedPreferences prefs) {
        try{
            if(response.has("ResponseStatus")){
                try {
                    JSONObject status = response.getJSONObject("ResponseStatus");
                    // An error code or message is a rejection, as for the recovery address
                    if (status.has("ErrorCode") || status.has("Message")) {
                        setPreferenceEnabled("winlink_password_recovery", true);
                        MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                                getString(R.string.winlink_recovery_email_error_send,
                                        status.optString("Message"), status.optString("ErrorCode")),
                                true, true);
                        return;
                    }
                } catch (JSONException e){
                    //Swallow: there's not an explicit response field for success
                }
            }
            setPreferenceEnabled("winlink_password_recovery", true);
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                    getString(R.string.winlink_recovery_email_sent),
                    true, true);
        } catch (IllegalStateException e){
            // swallow: the fragment may no longer be attached
        }
    }

    /**
     * The recovery controls are re-enabled before the message is shown, so they come back even if
     * the message call throws.
     */
    private void onRecoveryRequestError(VolleyError resp, SharedPreferences prefs) {
        try {
            ErrorResponse err = new ErrorResponse(resp);
            setPreferenceEnabled("winlink_password_recovery", true);
            // show a Toast error message
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    getString(R.string.winlink_recovery_email_error_send,
                                    err.getMessage(), err.getErrorCode()),
                    true, true);
        } catch (IllegalStateException e) {
            // swallow: the fragment may no longer be attached
        }
    }

    /**
     * Resolves the theme's primary text colour, falling back to white when it cannot be resolved.
     * That colour is then applied to the icons on the current preference screen.
     */
    private void applyTextColor() {
        int color = MainActivity.resolveThemeColor(getContext(),
                android.R.attr.textColorPrimary, Color.WHITE);
        tintPreferenceIcons(getPreferenceScreen(), color);
    }
}
