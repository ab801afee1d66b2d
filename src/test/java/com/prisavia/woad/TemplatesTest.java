package com.prisavia.woad;

import static com.prisavia.woad.ScreenDriver.click;
import static com.prisavia.woad.ScreenDriver.eventually;
import static com.prisavia.woad.ScreenDriver.idle;
import static com.prisavia.woad.ScreenDriver.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.ixvaTro.IxvaTroService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Templates and forms through the running app: pick a template from the templates folder, submit
 * its form, view a received form read-only, the template settings' folders, the template server.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("callsign", "N0CALL").commit();
    }

    // The shipped plain template, copied from the standard templates into the templates folder.
    private void copyPlainTemplate() throws Exception {
        for (String name : new String[]{"Plain.txt", "Plain_Initial.html"}) {
            try (InputStream in = activity.getAssets().open("Standard Templates/" + name)) {
                Files.copy(in, new File(activity.getFilesDir(), name).toPath());
            }
        }
    }

    // The outbox holds a message of this subject (the database outlives a test).
    private static boolean inOutbox(String subject) {
        for (Object row : MainActivity.getInstance().getMessageRepository().getOutboxMessages())
            if (subject.equals(((MessageWithAttachments) row).message.subject))
                return true;
        return false;
    }

    // The Plain form from the templates folder, picked in the template dialog that a contact's
    // "compose from template" menu opens.
    private MessageTemplateNewFragment openPlainForm() throws Exception {
        copyPlainTemplate();
        activity.getContactRepository().save(ContactRecord.create("Bob", "W1AW", null, null));
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_contacts));
        ContactsFragment contacts = (ContactsFragment) shown(activity);
        RecyclerView list = contacts.requireView().findViewById(R.id.contacts_recycler);
        eventually(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        click(contacts, R.id.menu_item_compose_template_editor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout rows = dialog.findViewById(R.id.container);
        // the root list: standard templates, the templates folder, no template
        rows.getChildAt(1).performClick();
        ScreenDriver.row(rows, "Plain").performLongClick();
        return (MessageTemplateNewFragment) shown(activity);
    }

    // A received Plain form opened from its attachment, shown read-only.
    private MessageViewFragment openReceivedForm() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        AttachmentEntry form = AttachmentEntry.fromText("RMS_Express_Form_Plain.xml",
                "<RMS_Express_Form><form_parameters><display_form>Plain_Viewer.html</display_form></form_parameters>"
                        + "<variables><subject>Seen</subject><body>Hello viewer</body></variables></RMS_Express_Form>");
        form.openAttachment();
        return (MessageViewFragment) shown(activity);
    }

    // Robolectric publishes no print service: the print manager is looked up before the device
    // reports printing, which the PDF export asks for.
    private void reportPrinting() {
        activity.getSystemService(Context.PRINT_SERVICE);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
    }

    // The PDF export's print view, loaded, goes to the print manager under the job name.
    private static void printsAs(String jobName) {
        WebView page = PrintShadows.PrintingWebView.last;
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("intermediate.html"));
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(jobName, PrintShadows.RecordingPrintManager.jobName);
    }

    @Test
    public void pickTemplateAndSubmitFormToOutbox() throws Exception {
        MessageTemplateNewFragment form = openPlainForm();
        TemplateWebView web = form.requireView().findViewById(R.id.messageTemplate_webView);
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "intermediate.html").toPath()),
                StandardCharsets.UTF_8).contains("name=\"subject\""));
        // Send: the page's script submits the form to the client as a GET on localhost
        click(form, R.id.menu_send);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://localhost/?to=W1AW&subject=Plain+test&body=Hello+form&attached_file=note.txt&attached_text=Hello+file");

        MessageNewFragment editor = (MessageNewFragment) shown(activity);
        assertEquals("W1AW", editor.getMessage().message.to);
        assertEquals("Plain test", editor.getMessage().message.subject);
        // a file the form attaches goes with it, written, then the form's data, naming the viewer form it is shown in
        AttachmentEntry file = editor.getMessage().getAttachments().get(0);
        assertEquals("Hello file", new String(Files.readAllBytes(new File(file.getFolderPath(), "note.txt").toPath()), StandardCharsets.UTF_8));
        AttachmentEntry data = editor.getMessage().getAttachments().get(1);
        assertEquals("RMS_Express_Form_Plain_Viewer.xml", data.getFileName());
        assertTrue(data.readFormContent().contains("<display_form>Plain_Viewer.html</display_form>"));
        assertTrue(data.readFormContent().contains("<rms_express_version>" + activity.getString(R.string.app_name) + " 1.5.17</"));
        click(editor, R.id.menu_new_archive);
        eventually(() -> inOutbox("Plain test"));
    }

    @Test
    public void receivedFormOpensReadOnly() throws Exception {
        MessageViewFragment view = openReceivedForm();
        TemplateWebView web = view.requireView().findViewById(R.id.webView);
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "intermediate.html").toPath()),
                StandardCharsets.UTF_8).contains("Hello viewer"));
        // once loaded, the page's check boxes are disabled
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost/");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("checkbox.disabled = true"));
    }

    @Test
    public void formResetResetsEveryForm() throws Exception {
        MessageTemplateNewFragment form = openPlainForm();
        click(form, R.id.menu_reset);
        TemplateWebView web = form.requireView().findViewById(R.id.messageTemplate_webView);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("forms[i].reset()"));
    }

    @Test
    @Config(shadows = {PrintShadows.PrintingWebView.class, PrintShadows.RecordingPrintManager.class})
    public void formExportedAsPdf() throws Exception {
        PrintShadows.reset();
        reportPrinting();
        click(openPlainForm(), R.id.menu_export_pdf);
        printsAs("Plain_Initial.html");
    }

    @Test
    @Config(shadows = {PrintShadows.PrintingWebView.class, PrintShadows.RecordingPrintManager.class})
    public void receivedFormSharedAsPdf() throws Exception {
        PrintShadows.reset();
        reportPrinting();
        click(openReceivedForm(), R.id.view_share);
        printsAs("Plain_Viewer.html");
    }

    @Test
    public void blobDownloadSavesTheFile() throws Exception {
        TemplateWebView web = openPlainForm().requireView().findViewById(R.id.messageTemplate_webView);
        // the page offers a blob: the client loads the script that reads it back through "WoAD"
        shadowOf(web).getDownloadListener().onDownloadStart("blob:http://localhost/1", "", "", "text/plain", 9);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("WoAD.getBase64FromBlobData"));
        // the script hands the blob over as a data URL
        ((BlobDownloadBridge) shadowOf(web).getJavascriptInterface("WoAD")).getBase64FromBlobData(
                "data:text/plain;base64," + Base64.encodeToString("blob text".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                "WoAD_blob.txt");
        File saved = ScreenDriver.written(activity, "WoAD_blob");
        assertEquals("blob text", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void templateSettingsChooseTheTemplatesFolder() {
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_settings));
        ((app.settings.MainSettingsFragment) shown(activity)).findPreference("message_template_screen").performClick();
        app.settings.TemplateSettingsFragment settings = (app.settings.TemplateSettingsFragment) shown(activity);
        settings.findPreference("templates_folder").performClick();
        app.settings.TemplatesFolderFragment folder = (app.settings.TemplatesFolderFragment) shown(activity);

        File forms = new File(activity.getFilesDir(), "forms");
        assertTrue(forms.mkdirs());
        ScreenDriver.pickFolder(folder, "templates_folder_internal_subdir", "forms");
        // the template picker's "templates folder" is the folder chosen here
        assertEquals(forms.getPath(), MessageTemplate.createSettings(activity).getUri().getPath());
        assertTrue(folder.getStorageSummary(activity).endsWith(forms.getPath()));
    }

    @Test
    public void templateServerListsItsTemplateAndTakesPostedMessage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("template_server_encrypt_connection", false)
                .putString("template_server_local_network", "127.0.0.1")
                .putString("template_server_port_number", "18931").commit();
        // the template server screen from the drawer: its templates offered, Plain among them
        assertTrue(activity.onDrawerItemSelected(R.id.drawer_template_server));
        Fragment screen = shown(activity);
        ((PreferenceFragmentCompat) screen.getChildFragmentManager().findFragmentById(R.id.template_server_fragment))
                .findPreference("template_server_template_defaults_screen").performClick();
        idle();
        PreferenceFragmentCompat templates = (PreferenceFragmentCompat) screen.getChildFragmentManager()
                .findFragmentById(R.id.template_server_fragment);
        templates.findPreference("template_server_access_templates").performClick();
        templates.findPreference("message_template_server").performClick();
        idle();
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        rows.getChildAt(0).performClick();
        ScreenDriver.row(rows, "Plain").performLongClick();
        // Start asks for the service
        click(screen, R.id.template_server_menu_start);
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(IxvaTroService.class.getName(), start.getComponent().getClassName());
        IxvaTroService service = Robolectric.buildService(IxvaTroService.class, start).create().startCommand(0, 1).get();
        try {
            String page = eventually(() -> {
                try {
                    return http("GET", "/", null);
                } catch (java.io.IOException notYet) {
                    return null;
                }
            });
            assertTrue(page.contains("identification_response"));
            // identified, the visitor is offered the server's templates
            String list = http("POST", "/", "woad_template_server_page=identification_response"
                    + "&email=op%40example.org&email_confirm=op%40example.org");
            assertTrue(list.contains("<option value=\"S__Standard Templates/Plain\">"));
            String form = http("POST", "/", "woad_template_server_page=template_form"
                    + "&woad_template_server_template_list_selection=" + URLEncoder.encode("S__Standard Templates/Plain", "UTF-8"));
            assertTrue(form.contains("name=\"subject\""));
            http("POST", "/", "woad_template_server_page=message_submit&woad_template_server_to=W1AW"
                    + "&woad_template_server_subject=Posted&woad_template_server_body=Hello+server");
            eventually(() -> inOutbox("Posted"));
        } finally {
            service.onDestroy();
        }
        // stopped: nothing answers on the port any more
        eventually(() -> {
            try {
                http("GET", "/", null);
                return false;
            } catch (java.io.IOException stopped) {
                return true;
            }
        });
    }

    private static String http(String method, String path, String body) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18931" + path).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
