package app.dialogs;

/**
 * String resource identifiers used for Google Play services messages.
 */
public abstract class PlayServicesStrings {
    // Google Play Services unknown issue string identifier
    public static final int common_google_play_services_unknown_issue = 2131820877;
}
