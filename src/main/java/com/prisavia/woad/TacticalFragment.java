/*
 * Edits one auxiliary callsign entry by copying its fields into the "tactical_auxiliary_*" shared
 * preference keys, which the nested AuxiliaryCallsignFragment shows, and later reading those keys
 * back into the entry to save it. While registered, the preference listener sets modified on any
 * change, and a back press with modified set saves before leaving; the set menu item saves and
 * pops the back stack. Saved instance state keeps both the entry's fields and the values the
 * preference keys held, so unsaved edits survive recreation. Saving and deleting also keep
 * "message_default_sender" in step with the entry.
 */
package com.prisavia.woad;

import app.settings.AuxiliaryCallsignFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.prisavia.common.SeverityLevel;

public class TacticalFragment extends MenuFragmentBase
        implements Toolbar.OnMenuItemClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by any preference change while the listener is registered, and by the two-argument
     * constructor; loadPreferences clears it whether or not the entry was saved.
     */
    Boolean modified = false;
    /**
     * The entry being edited; the delete menu item sets it to null just before popping the back
     * stack.
     */
    private ItemEntity auxiliary;

    // Create a new TacticalFragment taking no arguments
    //
    @SuppressWarnings("unused")
    public TacticalFragment() {
        // Create a new (blank) auxiliary
        auxiliary = new ItemEntity();
        // The blank entry's values match the defaults loadPreferences uses when a key is missing:
        // empty address and password, enabled, not default sender.
        auxiliary.id = 0;
        auxiliary.address = "";
        auxiliary.password = "";
        auxiliary.enabled = true;
        auxiliary.defaultSender = false;
        //
    }

    // Create a new TacticalFragment for an item, taking a modification indicator
    //
    @SuppressWarnings("unused")
    public TacticalFragment(ItemEntity item, final boolean modified) {
        // A null item gets the same blank entry as the no-argument constructor;
        // TacticalsFragment's add item creates the fragment this way with modified true.
        if (item != null) {
            auxiliary = item;
        } else {
            // Create a new (blank) auxiliary
            auxiliary = new ItemEntity();
            auxiliary.id = 0;
            auxiliary.address = "";
            auxiliary.password = "";
            auxiliary.enabled = true;
            auxiliary.defaultSender = false;
            //
        }
        // When true, the first back press tries to save even if nothing was edited; the save only
        // succeeds if the address is not blank.
        this.modified = modified;
    }

    // Implement a back key handler, we need to save any changes
    //
    private final OnBackPressedCallback backCallback =
            new OnBackPressedCallback(true) {
                // Saves only when modified, and shows the saved message only when loadPreferences
                // actually stored the entry.
                @Override
                public void handleOnBackPressed() {
                    // Intercept the back press so we can save any changes
                    if (modified) {
                        // The preferences have changed, let's update the settings
                        if (loadPreferences())
                            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                                    getString(R.string.tactical_saved, auxiliary.address),
                                    true, true);
                        //
                    }
                    // Disabling this callback before forwarding lets the dispatcher reach the next
                    // handler instead of calling this one again; enabling it afterwards makes the
                    // next back press here save again.
                    setEnabled(false);
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            };
    //

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Initialize the view
        //
        Context context = getContext();
        View view = inflater.inflate(R.layout.fragment_tactical, container, false);
        if (context != null) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            FragmentActivity activity = MainActivity.getInstance();
            // Registered before the commit below, so if the values written differ from what the
            // keys held, the commit notifies this listener and sets modified.
            preferences.registerOnSharedPreferenceChangeListener(this);
            //
            // Setup our fragment (fields)
            //
            if (editor != null) {
                // Fill out the fields on the fragment - if we have instance data, use it,
                // otherwise take the data from the auxiliary
                if (savedInstanceState != null) {
                    // On recreation the "_seen" values from onSaveInstanceState are used, so the
                    // preference screen shows what the user had typed rather than the entry's last
                    // saved fields; a missing int reads as 0, giving false.
                    editor.putString("tactical_auxiliary_callsign", savedInstanceState.getString("address_seen"));
                    editor.putString("tactical_auxiliary_password", savedInstanceState.getString("password_seen"));
                    editor.putBoolean("tactical_auxiliary_enabled", savedInstanceState.getInt("enabled_seen") != 0);
                    editor.putBoolean("tactical_auxiliary_default_sender", (savedInstanceState.getInt("default_sender_seen") != 0));
                } else {
                    // Fresh start: the keys receive the entry's fields, overwriting whatever an
                    // earlier edit left in them.
                    writeAuxiliary(editor);
                }
                // The synchronous commit means the keys already hold these values when the
                // preference fragment created next is shown.
                editor.commit(); // Commit now instead of apply
            }
            // The nested preference fragment is given the entry's id and placed through the
            // activity's fragment manager, replacing whatever the container held.
            AuxiliaryCallsignFragment preferenceFragment = new AuxiliaryCallsignFragment(auxiliary.id);
            activity.getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.tactical_container, preferenceFragment)
                    .commit();
            //
            // Setup our toolbar
            //
            setupToolbar(this, view, R.id.tactical_toolbar, R.menu.fragment_tactical_menu);
            //
        }
        return view;
    }

    /**
     * SharedPreferences keeps listeners in a map keyed by the listener, so registering again after
     * onCreateView does not add a second call.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Register the preference change listener again after a pause
        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                preferences.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * While unregistered, preference changes do not set modified.
     */
    @Override
    public void onPause() {
        // Unregister the preference change listener
        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                preferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        //
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        // Save the modify indicator and the item (all of its data)
        Context context = getContext();
        // Stays null when the fragment has no context; the "_seen" keys are then not written.
        SharedPreferences preferences = null;
        if (context != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        super.onSaveInstanceState(outState);
        // Booleans are stored as 1 or 0; the entry's fields go under plain keys and the preference
        // values under "_seen" keys, read with the same defaults as loadPreferences.
        outState.putInt("modified", modified ? 1 : 0);
        if (auxiliary != null) {
            outState.putLong("id", auxiliary.id);
            outState.putString("address", auxiliary.address);
            outState.putString("password", auxiliary.password);
            outState.putInt("enabled", auxiliary.enabled ? 1 : 0);
            outState.putInt("default_sender", auxiliary.defaultSender ? 1 : 0);
        }
        // If possible, save the preferences as well
        if (preferences != null) {
            outState.putString("address_seen", preferences.getString("tactical_auxiliary_callsign", ""));
            outState.putString("password_seen", preferences.getString("tactical_auxiliary_password", ""));
            outState.putInt("enabled_seen", preferences.getBoolean("tactical_auxiliary_enabled", true) ? 1 : 0);
            outState.putInt("default_sender_seen", preferences.getBoolean("tactical_auxiliary_default_sender", false) ? 1 : 0);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If we have saved state, restore it
        if (savedInstanceState != null) {
            //
            //  Restore the modified indicator and the auxiliary
            //
            modified = (savedInstanceState.getInt("modified") != 0);
            // On recreation the framework builds the fragment with the no-argument constructor, so
            // auxiliary is the blank entry and its fields are overwritten here.
            auxiliary.id = savedInstanceState.getLong("id");
            auxiliary.address = savedInstanceState.getString("address");
            auxiliary.password = savedInstanceState.getString("password");
            auxiliary.enabled = (savedInstanceState.getInt("enabled") != 0);
            auxiliary.defaultSender = (savedInstanceState.getInt("default_sender") != 0);
            //
        } else {
            // Otherwise make sure the auxiliary default sender flag reflects the
            // message default sender
            Context context = getContext();
            // Without a saved state, an entry whose address equals the message default sender is
            // shown with its default sender flag set.
            if (context != null) {
                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences != null) {
                    final String messageDefaultSender = preferences.getString("message_default_sender", "");
                    // A match only ever sets the flag, never clears it; an unset default sender matches none.
                    if (!messageDefaultSender.isEmpty() && messageDefaultSender.compareTo(auxiliary.address) == 0)
                        auxiliary.defaultSender = true;
                }
            }
        }
        //
        // Register a back key handler
        //
        FragmentActivity activity = requireActivity();
        OnBackPressedDispatcher dispatcher =
                activity.getOnBackPressedDispatcher();
        // Tied to this fragment's lifecycle, so the callback only receives back presses while the
        // fragment is started and is removed when it is destroyed.
        dispatcher.addCallback(this, backCallback);

        //
    }

    // Update the database, and also the message default sender flag so we keep
    // them in sync
    //
    private boolean loadPreferences() {
        // Reads from the application context's default preferences, so it works even when this
        // fragment has no context.
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getApplicationContext());
        boolean saved = false;
        if (auxiliary != null) {
            // Runs before the address is overwritten, so the old address is compared; renaming
            // "AB1", the default sender, to "AB2" with the flag kept sets the default to "" and
            // then to "AB2".
            clearDefaultSender();
            auxiliary.address = preferences.getString("tactical_auxiliary_callsign", "");
            auxiliary.password = preferences.getString("tactical_auxiliary_password", "");
            auxiliary.enabled = preferences.getBoolean("tactical_auxiliary_enabled", true);
            auxiliary.defaultSender = preferences.getBoolean("tactical_auxiliary_default_sender", false);
            // The address is trimmed before the check, so a whitespace-only callsign such as "  "
            // becomes empty and is not saved; the entry's fields are still overwritten.
            if (auxiliary.address != null) {
                auxiliary.address = auxiliary.address.trim();
                if (!auxiliary.address.isEmpty()) {
                    // Only an entry that is both enabled and marked default sender becomes the
                    // message default sender.
                    if (auxiliary.enabled && auxiliary.defaultSender) {
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("message_default_sender", auxiliary.address);
                        editor.apply();
                    }
                    //
                    // Commit the data to the database
                    //
                    MainActivity.getInstance().getTacticalRepository().insertAsync(auxiliary);
                    saved = true;
                    //
                }
            }
            // Cleared even when nothing was saved, so a later back press does not retry the save.
            modified = false;
        }
        return saved;
    }

    /**
     * Clears the message default sender only when it equals the entry's current address; with no
     * context nothing changes.
     */
    private void clearDefaultSender() {
        // If the auxiliary is the message default sender, clear the default sender
        Context context = getContext();
        if (context != null) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            final String messageDefaultSender = preferences.getString("message_default_sender", "");
            if (messageDefaultSender.compareTo(auxiliary.address) == 0) {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString("message_default_sender", "");
                editor.apply();
            }
        }
    }


    /**
     * Only stages the writes; each caller commits the editor.
     */
    private void writeAuxiliary(final SharedPreferences.Editor editor) {
        editor.putString("tactical_auxiliary_callsign", auxiliary.address);
        editor.putString("tactical_auxiliary_password", auxiliary.password);
        editor.putBoolean("tactical_auxiliary_enabled", auxiliary.enabled);
        editor.putBoolean("tactical_auxiliary_default_sender", auxiliary.defaultSender);
    }

    // On toolbar menu item click listener implementation
    //
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        if (itemId == R.id.tactical_menu_set) {
            // A successful save reports it, hides the keyboard and leaves the screen; a failed
            // save stays on the screen.
            if (loadPreferences()) {
                //
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                        getString(R.string.tactical_saved, auxiliary.address),
                        true, true);
                MainActivity.hideKeyboard();
                MainActivity.getInstance().getSupportFragmentManager().popBackStack();
                //
            } else {
                // A blank address is the only failure reported, because loadPreferences trimmed it
                // just before.
                if (auxiliary.address.isEmpty()) {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                            getString(R.string.archive_search_help),
                            true, false);
                    //
                }
            }
            //
        } else if (itemId == R.id.tactical_menu_reset) {
            // Reset writes the entry's last saved fields back into the keys, discarding unsaved
            // edits in the preference screen; if values change, the listener sets modified again.
            Context context = getContext();
            if (context != null) {
                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    writeAuxiliary(editor);
                    editor.commit();
                }
            }
            //
        } else if (itemId == R.id.tactical_menu_delete) {
            FragmentManager supportFragmentManager = MainActivity.getInstance().getSupportFragmentManager();
            if (auxiliary != null) {
                // The default sender is cleared while the address is still set, then the entry is
                // deleted and dropped before leaving the screen.
                clearDefaultSender();
                MainActivity.getInstance().getTacticalRepository().deleteAsync(auxiliary);
                auxiliary = null;
            }
            supportFragmentManager.popBackStack();
            //
        } else {
            // Unknown items are reported as not handled.
            result = false;
        }
        return result;
        //
    }
    //

    // Implement the OnSharedPreferenceChangedListener.
    //
    @Override
    public void onSharedPreferenceChanged(@NonNull final SharedPreferences sharedPreferences, @Nullable final String key) {
        // Note that we don't really care what the key is, any
        // change makes this fragment modified
        modified = true;
    }
}
