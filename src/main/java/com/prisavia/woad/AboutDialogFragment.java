package com.prisavia.woad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;


import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * About Dialog for display and modification.
 */

public class AboutDialogFragment extends DialogFragment
{
    /**
     * <p>Should be called with a valid application context, but if the installer
     * package name is not found on the current device, return null.
     *</p>
     *
     * @param context WoAD context from the main activity
     * @return the package that installed this WoAD instance, or null if unknown.
     */

    private String getInstallerPackage(Context context)
    {
        if (context != null)
        {
            PackageManager pm = getContext().getPackageManager();
            String packageName = context.getPackageName();

            // On API 30 and later the install source is used, which can throw
            // NameNotFoundException. Earlier versions use getInstallerPackageName. Both paths can
            // give null.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
            {
                try
                {
                    return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
                }
                catch (PackageManager.NameNotFoundException ignored)
                {
                    return null;
                }
            }
            else
                return pm.getInstallerPackageName(packageName);
        }

        return null;
    }

    /**
     * <p>Callback to cancel this dialog.
     * </p>
     *
     * @param dialog the instance of this dialog.
     * @param id the button clicked to cause this callback
     */

    @SuppressWarnings({"UnusedParameters", "RedundantSuppression"})
    private void cancelDialog(DialogInterface dialog, int id)
    {
        // Just cancel the dialog.

        Dialog d = getDialog();
        // getDialog() can return null, so cancel is only called when a dialog exists.
        if (d != null)
            d.cancel();
    }

    /**
     * <p>Builds a StringBuilder with a HTML representation of the About
     * dialog so this information is easy to work with.
     * </p>
     *
     * @param isStyled true if the HTML can be styled, false, if not
     * @param theme the current application theme
     * @return the "About" HTML
     */

    private StringBuilder buildAboutHtml(final boolean isStyled, final int theme)
    {
        Context context = getContext();
        // Stays zero when unstyled HTML is built.
        int textHeight = 0;

        StringBuilder sb = new StringBuilder(512);
        String installerPackage = getInstallerPackage(context);
        String aboutTitle = getString
        (
            R.string.about_format_title,
            getString(R.string.app_project_name),
            getString(R.string.app_copyright_text),
            getString(R.string.app_license_name)
        );

        sb.append("<html><head>");
        if (isStyled)
        {
            // Converts the pixel size back to density-independent units, rounding up. For example,
            // 42 px at density 2.625 gives 16.
            textHeight = (int)Math.ceil
            (
                getResources().getDimensionPixelSize(R.dimen.dialog_about_text_size) /
                getResources().getDisplayMetrics().density
            );

            sb.append("<style type='text/css'>\r\n");
            // Masking with 0xffffff drops the alpha byte so that %06x always gives six hex digits.
            // For example, 0xff202020 becomes #202020.
            sb.append(
                String.format
                (
                    Locale.US, "body { color: #%06x}\r\n", theme & 0xffffff
                )
            );
            sb.append(String.format
            (
                Locale.US,
                "a.%s {font-size: %2d; font-style: bold}\r\n",
                "linkTitle",
                textHeight
            ));
            sb.append(String.format
            (
                Locale.US,
                "a.%s:link {color: #%06x}\r\n",
                "linkTitle",
                theme & 0xffffff
            ));
            sb.append(String.format
            (
                Locale.US,
                "a.%s:visited {color: #%06x}\r\n",
                "linkTitle",
                theme & 0xffffff
            ));
            sb.append("ul { list-style-position: inside; padding-left: 0; margin: 0; text-align: left;}\r\n");
            sb.append("</style>");
        }

        sb.append("</head><body>");

        // Start generating HTML from the current string resources.

        sb.append("<p>");
        sb.append("<b>");
        sb.append(aboutTitle);
        sb.append("</b>");
        sb.append("</p>");

        // Each link is given the class "linkTitle", which matches the CSS rules above.
        sb.append(
            getString(
                R.string.about_format_url,
                getString(R.string.app_project_site),
                getString(R.string.app_project_site_title),
                "linkTitle"
            )
        );

        sb.append(
            getString(
                R.string.about_format_url,
                getString(R.string.app_help_site),
                getString(R.string.app_help_site_title),
                "linkTitle"
            )
        );

        sb.append(
            getString(
                R.string.about_format_url,
                getString(R.string.app_privacy_site),
                getString(R.string.app_privacy_site_title),
                "linkTitle"
            )
        );

        sb.append("<hr />");

        // If we were able to load the context, show where we got the application
        // from.

        if (context != null)
            if (installerPackage != null)
            {
                sb.append("<p>");
                sb.append(context.getString(R.string.about_sideload_format, installerPackage));
                sb.append("</p>");
            }
            else
            {
                sb.append("<p>");
                sb.append(context.getString(R.string.about_sideload_format, context.getString(R.string.app_unknown_value)));
                sb.append("</p>");
            }

        sb.append("<hr />");

        // Show what is new in this version of WoAD.

        sb.append("<p>");
        sb.append("<b>");
        sb.append(getString(R.string.what_is_new_title));
        sb.append("</b>");
        sb.append("</p>");
        sb.append("<ul>");

        // List items are emitted in this fixed order. Some items have app_name or another string
        // appended.
        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_508)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_s83)).append(getString(R.string.app_name)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_torsavo)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_pactor)).append(getString(R.string.app_name)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_p2p)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_usb)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_serial)).append(getString(R.string.what_is_new_devices)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_aprs)).append(getString(R.string.what_is_new_connect)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_vara)).append(getString(R.string.what_is_new_lock)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_network)).append(getString(R.string.app_name)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_ax25)).append(getString(R.string.what_is_new_lock)).append("</li>");
        sb.append("<br />");

        sb.append("<li>&nbsp;").append(getString(R.string.what_is_new_data)).append(getString(R.string.what_is_new_lock)).append("</li>");

        sb.append("</ul>");

        return sb.append("</body></html>");
    }

    /**
     * <p>Retrieves the content of the About dialog, links for website,
     * the help portions of the site.
     * </p><p>
     * This dialog fragment must be populated with fields from the
     * current program language. The simplest way to do that is to
     * use a web page and view it using the WebView control.
     * </p>
    */

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog dialog;
        Context context = getContext();

        // In order to build an about dialog.

        //noinspection ConstantConditions
        if (getActivity() == null)
            throw new NullPointerException("Failed to create About dialog.");

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        String dialogTitle = getString(R.string.about_title);

        try
        {
            String packageName;
            if (context != null)
            {
                packageName = context.getPackageName();
                // Adds the version name to the title. A null context or a NameNotFoundException
                // gives the about_format title without a version.
                dialogTitle = getString
                (
                    R.string.about_format_version,
                    dialogTitle,
                    context.getPackageManager().
                    getPackageInfo(packageName, 0).versionName
                );
            }
            else
                dialogTitle = getString(R.string.about_format, dialogTitle);
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
            dialogTitle = getString(R.string.about_format, dialogTitle);
        }

        builder.setTitle(dialogTitle);

        // Get the theme's colors so we can decide what to apply for the
        // text and background attributes.

        dialog = builder.create();

        // Colours are resolved from the dialog's context. If the attribute is missing, black is
        // used for the background and white for the text.
        int theme_background = MainActivity.resolveThemeColor(
            dialog.getContext(), android.R.attr.colorBackground, 0xff000000);
        int theme_foreground = MainActivity.resolveThemeColor(
            dialog.getContext(), android.R.attr.textColorPrimary, 0xffffffff);

        // To display HTML, use a WebView, unless you get a runtime error
        // (webview not present, webview update needed, etc.). If there's
        // an error, convert the HTML to text using fromHtml.

        try
        {
            // Creating a WebView can throw a RuntimeException when WebView is unavailable. The
            // catch below falls back to a plain TextView.
            WebView view = new WebView(context);
            view.setBackgroundColor(theme_background);
            // API 24 and later call the WebResourceRequest overload, and earlier versions call the
            // String one. Both open links in an external viewer and return true, so the WebView
            // itself never navigates.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                //noinspection AnonymousInnerClassMayBeStatic
                view.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        startActivity(intent);
                        return true;
                    }
                });
            else
                //noinspection AnonymousInnerClassMayBeStatic,deprecation
                view.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        String url1 = url;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                        startActivity(intent);
                        return true;
                    }
                });

            // Base64 encoding keeps loadData from treating characters such as '#' and '%' in the
            // HTML, for example the colour values, as URL syntax.
            view.loadData(
                Base64.encodeToString(
                    buildAboutHtml(true, theme_foreground).
                        toString().
                        getBytes(StandardCharsets.UTF_8),
                        Base64.DEFAULT
                ),
                "text/html; charset=utf-8",
                "base64"
            );
            builder.setView(view);
        }
        catch (RuntimeException e)
        {
            // Call fromHtml to reformat the HTML into plain text.

            TextView view = new TextView(MainActivity.getInstance().getApplicationContext());
            ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // Unstyled HTML is built here because fromHtml ignores the style block. The theme
            // argument is therefore unused.
            StringBuilder sb = buildAboutHtml(false, 0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                //noinspection deprecation
                view.setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_COMPACT));
            else
                view.setText(Html.fromHtml(sb.toString()));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                view.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);

            layoutParams.setMargins(10, 10, 10, 10);
            view.setLayoutParams(layoutParams);
            view.setMovementMethod(new ScrollingMovementMethod());
            view.setBackgroundColor(theme_background);
            view.setTextColor(theme_foreground);
            builder.setView(view);
        }

        // The lambda routes the Done button to cancelDialog on this fragment.
        AboutDialogFragment outer = this;
        builder.setPositiveButton(getString(R.string.app_done),
            (DialogInterface, o) -> outer.cancelDialog(DialogInterface, o));

        // dialog is reassigned here. The earlier value served only for the colour lookups above.
        dialog = builder.create();

        // Build the Android animation drawable.

        AnimationDrawable androidAnimation = new AnimationDrawable();
        // The head and the tinted body alternate for 5 s each with a 2 s fade, looping forever.
        // With no context, no icon is set, but start is still posted on the empty animation.
        if (context != null)
        {
            Drawable droidHead = AppCompatResources.getDrawable(context, R.drawable.baseline_android_24);
            Drawable droidBody = AppCompatResources.getDrawable(context, R.drawable.baseline_android_inner);
            if (droidHead != null)
                androidAnimation.addFrame(droidHead, 5000);

            if (droidBody != null)
            {
                // On Lollipop and later DrawableCompat tints the body. Older versions call
                // mutate() first so the colour filter does not change the shared drawable state.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    DrawableCompat.setTint(droidBody, theme_foreground);
                    androidAnimation.addFrame(droidBody, 5000);
                }
                else
                {
                    Drawable newDrawable = droidBody.mutate();
                    //noinspection deprecation
                    newDrawable.setColorFilter(theme_foreground, PorterDuff.Mode.SRC_IN);
                    androidAnimation.addFrame(newDrawable, 5000);
                }
            }
            androidAnimation.setEnterFadeDuration(2000);
            androidAnimation.setOneShot(false);

            dialog.setIcon(androidAnimation);
        }

        // Start the animation on the main thread.

        new Handler(Looper.getMainLooper()).post(androidAnimation::start);

        return dialog;
    }

} // end class AboutDialogFragment
