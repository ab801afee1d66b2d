/*
 * Runs an embedded NanoHTTPD web server that lets browsers on the local network identify
 * themselves, compose a message (blank or from a template), and save it through the service's
 * settings. createAndStart reads the port and encryption preferences, optionally installs a TLS
 * socket factory from a bundled keystore, and starts listening. serve answers GET requests with
 * stylesheets, images, the identification page or a not-found page, and routes each POST by its
 * hidden woad_template_server_page value. Every generated form carries that hidden field naming
 * the handler for the next POST, so the pages chain as identification → template list or blank
 * message page → template or prompt form → message page → saved message. Identified sessions live
 * in one static synchronized set keyed by a random UUID cookie.
 */
package app.ixvatro;

import app.settings.IxvaTroFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.prisavia.common.MessageState;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.SeverityLevel;
import com.prisavia.preferences.PreferenceTemplate;
import com.prisavia.ixvaTro.IxvaTroService;
import com.prisavia.woad.BaseFormWebViewClient;
import com.prisavia.woad.MessageTemplate;
import com.prisavia.woad.MessageWithAttachments;
import com.prisavia.woad.PromptField;
import com.prisavia.woad.R;
import com.prisavia.woad.SelectableLabel;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;

public class IxvaTroHandler extends NanoHTTPD {
    /**
     * Splits text into lines on CR LF, LF or CR, and on the numeric-entity forms of those
     * characters. The entity forms matter because Html.escapeHtml writes control characters, line
     * breaks included, as entities such as &#10;, and messagePage splits the already-escaped body.
     * The two-character alternatives come before the single ones, so a CR LF pair counts as one
     * break rather than two breaks with an empty line between them.
     */
    private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n|\n|\r|&#13;&#10;|&#13;|&#10;");
    /**
     * Matches every closing form tag in a template body. The replaceAll calls below put the hidden
     * fields in front of each match, so a body with two forms gets the fields in both.
     */
    private static final Pattern FORM_END_PATTERN = Pattern.compile("</form>");
    /**
     * Matches an onsubmit attribute that returns a confirm(...) or alert(...) call whose text
     * begins with one of three fixed prompts. Served bodies have it replaced with nothing, so
     * submitting the form in the browser no longer runs that call.
     */
    private static final Pattern CONFIRM_SCRIPT_PATTERN = Pattern.compile("onsubmit=\"return (confirm|alert)\\('(To complete your form submission|To send the Disaster Receipt Form|Para completar el envio del formato).*'\\);\"");
    /**
     * Session ids that passed identification. The set is static and wrapped with synchronizedSet
     * because NanoHTTPD handles requests on separate threads. handleIdentificationSubmit adds ids
     * to it and isIdentified reads them.
     */
    private static final Set<String> IDENTIFIED_SESSIONS = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Private, so instances come only from createAndStart. With a null hostname NanoHTTPD listens
     * on all interfaces.
     */
    private IxvaTroHandler(@Nullable String hostname, int port) {
        super(hostname, port);
    }

    /**
     * Returns a started server, or null in three cases: there is no service instance, encryption
     * is on but the keystore could not be installed, or start throws. The port starts at 8080. It
     * is replaced by the parsed secure or plain port preference, which falls back to a string
     * resource when unset. Example: a stored port of "abc" throws NumberFormatException, so the
     * server listens on 8080. Encryption defaults to on when the preference has never been
     * written.
     */
    @Nullable
    public static IxvaTroHandler createAndStart() {
        IxvaTroHandler devServer = null;
        Context activity = IxvaTroService.getInstance();
        if (activity != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            String hostname = preferences.getString("template_server_local_network", null);
            boolean encrypt = preferences.getBoolean("template_server_encrypt_connection", true);
            int port = 8080;
            try {
                if (encrypt) {
                    // Port preferences are stored as strings, so they must be parsed here. Only
                    // the preference matching the encrypt flag is read.
                    port = Integer.parseInt(preferences.getString("template_server_secure_port_number", activity.getString(R.string.pref_template_server_default_secure_port_number)));
                } else {
                    port = Integer.parseInt(preferences.getString("template_server_port_number", activity.getString(R.string.pref_template_server_default_port_number)));
                }
            } catch (NumberFormatException ignored) {
                // ignore error - port will have its default
            }
            // The instance must exist before loadKeyStore, because makeSecure configures this
            // object's server socket factory, and that has to happen before start.
            devServer = new IxvaTroHandler(hostname, port);
            boolean encrypted = false;
            if (encrypt) {
                if (devServer.loadKeyStore()) {
                    encrypted = true;
                } else {
                    // The detail argument is empty because loadKeyStore logs the specific
                    // exception itself whenever one is thrown. Dropping the reference to null
                    // keeps the server from starting unencrypted when encryption was requested.
                    IxvaTroService.logMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, activity.getString(R.string.txt_template_server_exception, ""));
                    devServer = null;
                }
            }
            if (devServer != null) {
                try {
                    // The arguments are a 5000 ms socket read timeout and daemon=false, so the
                    // listener thread is not a daemon thread.
                    devServer.start(5000, false);
                    // The start message records whether TLS was installed, along with the
                    // configured hostname and the port actually bound.
                    if (encrypted) {
                        IxvaTroService.logMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                                activity.getString(R.string.txt_template_server_secure_start,
                                        devServer.getHostname(), devServer.getListeningPort()));
                    } else {
                        IxvaTroService.logMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                                activity.getString(R.string.txt_template_server_start,
                                        devServer.getHostname(), devServer.getListeningPort()));
                    }
                } catch (IOException ioe) {
                    // A failed start is logged with the exception message, and the null return
                    // tells the caller that no server is running.
                    IxvaTroService.logMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                            activity.getString(R.string.txt_template_server_exception, ioe.getMessage()));
                    devServer = null;
                }
            }
        }
        return devServer;
    }

    /**
     * Handles the POST from the prompt form built by serveAttachmentForm. It copies the submitted
     * values into the template prompts, applies the template headers, and renders the template
     * body as the next page. If the body cannot be loaded, the message page is shown instead.
     * Returns null when applyHeaders fails or the expanded body text is null, and serve then
     * substitutes the not-found page.
     */
    @Nullable
    private static Response serveFormSubmission(@NonNull IHTTPSession request, @NonNull Context context,
                                                @NonNull MessageWithAttachments messageWithAttachments) {
        Response response = null;
        // Single-valued parameters become prompt values
        Set<Map.Entry<String,List<String>>> parms = request.getParameters().entrySet();
        for (Map.Entry<String,List<String>> entry : parms) {
            // Only parameters with exactly one value become prompts. A field submitted twice or
            // with no value leaves the prompt map as it was. Each put replaces any existing entry
            // of that name with a fresh PromptField that holds only the value.
            if ((entry.getValue() != null) && (entry.getValue().size() == 1)) {
                PromptField promptField = new PromptField();
                promptField.setValue(entry.getValue().get(0));
                messageWithAttachments.message.getTemplate().getPrompts().put(entry.getKey(), promptField);
            }
        }
        // Header application must succeed before parsing; otherwise the response stays null.
        if (messageWithAttachments.message.getTemplate().applyHeaders(messageWithAttachments.message)) {
            messageWithAttachments.message.getTemplate().parseHeaders(messageWithAttachments);
            // Without a body, fall back to the message page
            if (!messageWithAttachments.message.getTemplate().loadBody(context)) {
                // Passes every request parameter so that messagePage carries the non-address
                // fields forward as hidden inputs.
                response = messagePage(context, messageWithAttachments.message.to, messageWithAttachments.message.cc,
                        messageWithAttachments.message.subject, messageWithAttachments.message.body,
                        true, request.getParameters(), null, null, null);
            } else {
                // Tags are expanded before getBodyText is read, so the page shows the substituted
                // text.
                messageWithAttachments.message.getTemplate().expandBodyTags(messageWithAttachments.message);
                // Return the form body with the hidden template fields added
                if (messageWithAttachments.message.getTemplate().getBodyText() != null) {
                    String bodyText = messageWithAttachments.message.getTemplate().getBodyText().toString();
                    if (FORM_END_PATTERN.matcher(bodyText).find()) {
                        // The constructor argument is only an initial capacity; the builder grows
                        // as needed.
                        StringBuilder endTags = new StringBuilder(2);
                        // Removes the confirm/alert onsubmit before the hidden fields are added.
                        bodyText = IxvaTroHandler.CONFIRM_SCRIPT_PATTERN.matcher(bodyText).replaceAll("");
                        // Adds two hidden fields. The first holds the unexpanded template from
                        // getBody, HTML-encoded so its quotes and angle brackets survive inside
                        // the value attribute, and handleTemplateSubmit rebuilds the message from
                        // it. The second sets the page field to template_submit so the next POST
                        // is routed there.
                        endTags.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%1$s\" value=\"%2$s\">",
                                "woad_template_server_template",
                                TextUtils.htmlEncode(messageWithAttachments.message.getTemplate().getBody().toString())))
                                .append(String.format("<input type=\"hidden\" name=\"%1$s\" value=\"%2$s\">",
                                        "woad_template_server_page", "template_submit"))
                                .append("</form>");
                        // Replaces each closing form tag with the hidden fields followed by a new
                        // closing tag.
                        bodyText = IxvaTroHandler.FORM_END_PATTERN.matcher(bodyText).replaceAll(endTags.toString());
                        response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", bodyText);
                    } else {
                        // No closing form tag to extend
                        response = errorResponse(context, Response.Status.INTERNAL_ERROR,
                                context.getString(R.string.pref_template_server_link_duplication_exception));
                    }
                }
            }
        }
        return response;
    }

    /**
     * Renders a selected template for the browser. It reaches here from template_form, through
     * handleTemplateSelection for non-header forms, and from txt_queries_response. Single-valued
     * parameters become prompts, and headers are applied and parsed. If the body still needs user
     * substitutions, the prompt form from serveAttachmentForm is returned. Otherwise the body is
     * served with the routing fields and the template variables added as hidden inputs. Returns
     * null when applyHeaders fails or the body text is null.
     */
    @Nullable
    private static Response serveTemplateForm(@NonNull IHTTPSession request, @NonNull Context context,
                                              @NonNull MessageWithAttachments messageWithAttachments) {
        Response response = null;
        // Single-valued parameters become prompt values
        Set<Map.Entry<String,List<String>>> parms = request.getParameters().entrySet();
        for (Map.Entry<String,List<String>> entry : parms) {
            if ((entry.getValue() != null) && (entry.getValue().size() == 1)) {
                PromptField promptField = new PromptField();
                promptField.setValue(entry.getValue().get(0));
                messageWithAttachments.message.getTemplate().getPrompts().put(entry.getKey(), promptField);
            }
        }
        if (messageWithAttachments.message.getTemplate().applyHeaders(messageWithAttachments.message)) {
            messageWithAttachments.message.getTemplate().parseHeaders(messageWithAttachments);
            // Without a body, fall back to the message page
            if (!messageWithAttachments.message.getTemplate().loadBody(context)) {
                response = messagePage(context, messageWithAttachments.message.to, messageWithAttachments.message.cc,
                        messageWithAttachments.message.subject, messageWithAttachments.message.body,
                        true, request.getParameters(), null, null, null);
            } else {
                messageWithAttachments.message.getTemplate().expandBodyTags(messageWithAttachments.message);
                // When collectBodyPrompts returns true, the body still needs user input. The
                // prompt form posts back as form_queries_response, which reaches
                // serveFormSubmission, and that method does not ask for prompts again.
                if (messageWithAttachments.message.getTemplate().collectBodyPrompts()) {
                    // Display form for user-entered substitutions
                    response = serveAttachmentForm(request, context, messageWithAttachments);
                } else {
                    if (messageWithAttachments.message.getTemplate().getBodyText() != null) {
                        String bodyText = messageWithAttachments.message.getTemplate().getBodyText().toString();
                        if (FORM_END_PATTERN.matcher(bodyText).find()) {
                            StringBuilder endTags = new StringBuilder(2);
                            // Template variables are read after expandBodyTags, so they reflect
                            // this message.
                            Map<String,SelectableLabel> variables = messageWithAttachments.message.getTemplate().getVariables();
                            bodyText = IxvaTroHandler.CONFIRM_SCRIPT_PATTERN.matcher(bodyText).replaceAll("");
                            endTags.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%1$s\" value=\"%2$s\">",
                                    "woad_template_server_template",
                                    TextUtils.htmlEncode(messageWithAttachments.message.getTemplate().getBody().toString())));
                            endTags.append(String.format("<input type=\"hidden\" name=\"%1$s\" value=\"%2$s\">",
                                    "woad_template_server_page", "template_submit"));
                            // template variables are passed on as hidden fields
                            if (variables != null) {
                                for (Map.Entry<String,SelectableLabel> entry : variables.entrySet()) {
                                    SelectableLabel value = entry.getValue();
                                    if (value != null) {
                                        endTags.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%1$s\" value=\"%2$s\">",
                                                entry.getKey(), value.getLabel()));
                                    }
                                }
                            }
                            endTags.append("</form>");
                            bodyText = IxvaTroHandler.FORM_END_PATTERN.matcher(bodyText).replaceAll(endTags.toString());
                            response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", bodyText);
                        } else {
                            // No closing form tag to extend
                            response = errorResponse(context, Response.Status.INTERNAL_ERROR,
                                    context.getString(R.string.pref_template_server_link_duplication_exception));
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Loads the BKS keystore asset from the Template Server asset folder into a KeyStore of the
     * platform default type (BKS on Android). It initialises a KeyManagerFactory with the same
     * password for the store and its keys, and installs the SSL socket factory built from them
     * with makeSecure. The null protocol list leaves protocol selection to NanoHTTPD. Returns true
     * only after makeSecure runs. It returns false when there is no service instance or when
     * opening, loading or initialising throws; a missing asset throws IOException from open.
     */
    private boolean loadKeyStore() {
        boolean success = false;
        Context activity = IxvaTroService.getInstance();
        if (activity != null) {
            try {
                KeyStore keystoreInstance = KeyStore.getInstance(KeyStore.getDefaultType());
                InputStream keyStream = activity.getAssets().open("Template Server" + File.separator + "keystore_v2.bks");
                if (keyStream != null) {
                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    // load must run before KeyManagerFactory.init, because init reads the key
                    // entries from the loaded store.
                    keystoreInstance.load(keyStream, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
                    keyManagerFactory.init(keystoreInstance, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
                    makeSecure(
                            NanoHTTPD.makeSSLSocketFactory(
                                    keystoreInstance,
                                    keyManagerFactory),
                            null);
                    success = true;
                }
            } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
                IxvaTroService.logMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                        activity.getString(R.string.txt_template_server_keystore_exception,
                                e.getMessage()));
            }
        }
        return success;
    }

    /**
     * Returns an empty string for null, so the String.format calls never print "null". Any other
     * input goes through Html.escapeHtml, which turns <, > and & into named entities and control
     * or non-ASCII characters into numeric ones.
     */
    @Nullable
    private static String escapeHtmlOrEmpty(@Nullable String inputField) {
        String escapedString = null;
        if (inputField == null) {
            escapedString = "";
        } else {
            escapedString = Html.escapeHtml(inputField);
        }
        return escapedString;
    }

    @NonNull
    private static String escapeScriptString(@NonNull String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c == '\\') || (c == '"') || (c == '\'') || (c == '<') || (c == '>') || (c == '&')
                    || (c < 0x20) || (c == '\u2028') || (c == '\u2029')) {
                escaped.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * A request counts as identified only if its woad_template_server_session cookie is present
     * and its value is in IDENTIFIED_SESSIONS. A missing cookie gives false.
     */
    private static boolean isIdentified(@NonNull IHTTPSession request) {
        String session = request.getCookies().read("woad_template_server_session");
        return (session != null) && IDENTIFIED_SESSIONS.contains(session);
    }

    /**
     * Reads a whole asset into one array sized by available() with a single read. If that read
     * returns a different count, the result is null. Example: available() reports 1200 and read
     * returns 1200, so the array is returned; if read returns 1000, the result is null. Returns
     * null when the asset cannot be opened.
     */
    @Nullable
    private static byte[] readAssetBytes(@Nullable Context context, @NonNull String assetName) {
        byte[] buffer = null;
        InputStream inputStream = openAsset(context, assetName);
        if (inputStream != null) {
            try {
                int size = inputStream.available();
                buffer = new byte[size];
                int bytesRead = inputStream.read(buffer);
                if (bytesRead != size) {
                    buffer = null;
                }
                inputStream.close();
            } catch (IOException e) {
                // return whatever buffer was set up
            }
        }
        return buffer;
    }

    /**
     * Opens a file under the Template Server asset folder and returns null when it is missing.
     * Request URIs arrive with a leading slash, so "/logo.png" maps to "Template Server/logo.png".
     * A bare name such as "woad_template_server_header.html" gets the separator added. The caller
     * takes ownership of the returned stream.
     */
    @Nullable
    private static InputStream openAsset(@Nullable Context context, @NonNull String assetName) {
        InputStream inputStream = null;
        AssetManager mgr = context.getAssets();
        try {
            if (assetName.startsWith(File.separator)) {
                // the name already starts with a separator
                inputStream = mgr.open("Template Server" + assetName);
            } else {
                inputStream = mgr.open("Template Server" + File.separator + assetName);
            }
        } catch (IOException ignored) {
            // Drop through to a null return
        }
        return inputStream;
    }

    /**
     * Decodes the asset bytes with the platform default charset, which is UTF-8 on Android.
     * Returns null when readAssetBytes does, meaning a missing asset or a short read.
     */
    @Nullable
    public static String readAssetText(@Nullable Context context, @NonNull String assetName) {
        String asset = null;
        byte[] buffer = readAssetBytes(context, assetName);
        if (buffer != null) {
            asset = new String(buffer);
        }
        return asset;
    }

    /**
     * The server's own stylesheet, with or without a leading slash, comes from the asset folder.
     * Any other .css URI is resolved through MessageTemplate.openReference, and a
     * FileNotFoundException or SecurityException there leaves the stream null. The stream is
     * passed to the response with its available() length. A null return makes serve fall back to
     * the not-found page.
     */
    @Nullable
    private Response serveStylesheet(@NonNull Context context, @NonNull IHTTPSession request) {
        Response response = null;
        InputStream inputStream = null;
        String uri = request.getUri();
        if (uri.equals("woad_template_server_style.css") ||
                uri.equals("/woad_template_server_style.css")) {
            inputStream = IxvaTroHandler.openAsset(context, uri);
        } else {
            try {
                inputStream = MessageTemplate.openReference(context, uri);
            } catch (FileNotFoundException | SecurityException ignored) {
                // Drop through to a null return
            }
        }
        if (inputStream != null) {
            try {
                // If available() throws, the response is not built and the stream is closed here,
                // since no response will take it over.
                response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/css", inputStream, inputStream.available());
            } catch (IOException e) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    // drop the exception
                }
            }
        }
        return response;
    }

    /**
     * Builds the page that asks for template prompt values. Each non-null prompt renders its own
     * HTML, and the first flag is true only for the first prompt emitted. Variables become hidden
     * inputs, and the page field is set to form_queries_response. Every request parameter value
     * except the page field is echoed as an escaped hidden input, which carries the template list
     * selection on to handleFormQueries. A multi-valued parameter yields several inputs with the
     * same name. Returns null when the message has no template.
     */
    @Nullable
    private static Response serveAttachmentForm(@NonNull IHTTPSession request, @NonNull Context context,
                                                @NonNull MessageWithAttachments messageWithAttachments) {
        Response response = null;
        StringBuilder builder = new StringBuilder(3);
        String promptName;

        if (messageWithAttachments.message.getTemplate() != null) {

            // At this point the prompt map also holds the entries that serveTemplateForm copied
            // from single-valued request parameters.
            Map<String, PromptField> prompts = messageWithAttachments.message.getTemplate().getPrompts();
            Map<String, SelectableLabel> variables = messageWithAttachments.message.getTemplate().getVariables();
            Map<String, List<String>> parameters = request.getParameters();

            builder.append(IxvaTroHandler.readAssetText(context, "woad_template_server_header.html"));
            builder.append("<form action=\"\" method=\"post\">");
            if (prompts != null) {
                boolean first = true;
                Set<Map.Entry<String, PromptField>> entries = prompts.entrySet();
                for (Map.Entry<String, PromptField> entry : entries) {
                    PromptField promptField = entry.getValue();
                    if (promptField != null) {
                        promptName = entry.getKey();
                        builder.append(promptField.toHtml(context, promptName, first));
                        first = false;
                    }
                }
            }
            builder.append("<br /> <input type=\"submit\" id=\"submit\" value=\"Submit\">");
            if (variables != null) {
                Set<Map.Entry<String,SelectableLabel>> entries = variables.entrySet();
                for (Map.Entry<String,SelectableLabel> entry : entries) {
                    SelectableLabel value = entry.getValue();
                    if (value != null) {
                        promptName = entry.getKey();
                        builder.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%1$s\" value=\"%2$s\">",
                                promptName, value.getLabel()));
                    }
                }
            }
            promptName = "woad_template_server_page";
            builder.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%1$s\" value=\"%2$s\">",
                    promptName, "form_queries_response"));
            for (Map.Entry<String,List<String>> parm : parameters.entrySet()) {
                for (String parameter : parm.getValue()) {
                    promptName = parm.getKey();
                    // The old page value is skipped so that the form_queries_response field above
                    // is the only one and the next POST is routed to that handler.
                    if (!promptName.equals("woad_template_server_page")) {
                        builder.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%1$s\" value=\"%2$s\">",
                                escapeHtmlOrEmpty(promptName), escapeHtmlOrEmpty(parameter)));
                    }
                }
            }
            builder.append("</form>").append("</body> </html>");
            response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", builder.toString());
        }
        return response;
    }

    /**
     * Builds the query form for header-form templates. It matches serveAttachmentForm except for
     * two things. It routes the next POST to txt_queries_response, which goes on to
     * serveTemplateForm. And it carries only the first template list selection forward instead of
     * every request parameter, so that handler can recreate the template. Returns null when the
     * message has no template.
     */
    @Nullable
    private static Response serveTxtQueriesForm(@NonNull IHTTPSession request, @NonNull Context context,
                                                @NonNull MessageWithAttachments messageWithAttachments) {
        Response response = null;
        StringBuilder builder = new StringBuilder(3);
        String promptName;

        if (messageWithAttachments.message.getTemplate() != null) {

            Map<String, PromptField> prompts = messageWithAttachments.message.getTemplate().getPrompts();
            Map<String, SelectableLabel> variables = messageWithAttachments.message.getTemplate().getVariables();
            Map<String, List<String>> parameters = request.getParameters();
            List<String> names = parameters.get("woad_template_server_template_list_selection");

            builder.append(IxvaTroHandler.readAssetText(context, "woad_template_server_header.html"));
            builder.append("<form action=\"\" method=\"post\">");
            if ((prompts != null) && (prompts.size() > 0)) {
                boolean first = true;
                Set<Map.Entry<String, PromptField>> entries = prompts.entrySet();
                for (Map.Entry<String, PromptField> entry : entries) {
                    PromptField promptField = entry.getValue();
                    if (promptField != null) {
                        promptName = entry.getKey();
                        builder.append(promptField.toHtml(context, promptName, first));
                        first = false;
                    }
                }
            }
            builder.append("<br /> <input type=\"submit\" id=\"submit\" value=\"Submit\">");
            if (variables != null) {
                Set<Map.Entry<String,SelectableLabel>> entries = variables.entrySet();
                for (Map.Entry<String,SelectableLabel> entry : entries) {
                    SelectableLabel value = entry.getValue();
                    if (value != null) {
                        promptName = entry.getKey();
                        builder.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%1$s\" value=\"%2$s\">",
                                promptName, value.getLabel()));
                    }
                }
            }
            promptName = "woad_template_server_page";
            builder.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%1$s\" value=\"%2$s\">",
                    promptName, "txt_queries_response"));
            // Without a selection, handleTxtQueries finds no template name and the request ends on
            // the not-found page.
            if ((names != null) && (names.size() > 0)) {
                builder.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%1$s\" value=\"%2$s\">",
                        "woad_template_server_template_list_selection", escapeHtmlOrEmpty(names.get(0))));
            }
            builder.append("</form>").append("</body> </html>");
            response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", builder.toString());
        }
        return response;
    }

    /**
     * Wraps a message in the shared header asset as an HTML-encoded h2 and sends it with the given
     * status. finishSubmission also uses it with OK for the acknowledgement page.
     */
    @NonNull
    private static Response errorResponse(@NonNull Context context, @NonNull Response.Status status, @NonNull String errorText) {
        Response response = NanoHTTPD.newFixedLengthResponse(status, "text/html",
                String.format("%1$s <h2>%2$s</h2> </body></html>",
                        IxvaTroHandler.readAssetText(context, "woad_template_server_header.html"), TextUtils.htmlEncode(errorText)));
        return response;
    }

    /**
     * Builds the identification form. The welcome preference is split into lines, each escaped and
     * followed by a break, inside an h2. The email and confirmation fields are pre-filled with the
     * escaped prior values. A password row appears only when template_server_require_password is
     * set. errorText1 appears under the email rows and errorText2 under the password row. Both are
     * inserted as given; the callers pass string resources. The page field routes the POST to
     * identification_response.
     */
    @NonNull
    private static Response identificationPage(@NonNull SharedPreferences preferences,
                                               @NonNull Context context,
                                               @Nullable String email,
                                               @Nullable String emailConfirm,
                                               @Nullable String password,
                                               @Nullable String errorText1,
                                               @Nullable String errorText2) {
        Response response = null;
        StringBuilder builder = new StringBuilder(12);

        builder.append(IxvaTroHandler.readAssetText(context, "woad_template_server_header.html"));
        // The page is built only if the header append left text in the builder; otherwise the
        // builder is still empty and is sent as a NOT_FOUND body below.
        if (builder.length() > 0) {
            // user prompt
            String welcome = preferences.getString("template_server_welcome_message", "");
            boolean requirePassword = preferences.getBoolean("template_server_require_password", false);
            if (!welcome.isEmpty()) {
                // Example: a welcome of "Welcome\r\nField net" splits into two lines and renders
                // as "Welcome<br />Field net<br />" inside the h2.
                String[] messageLines = LINE_BREAK_PATTERN.split(welcome);
                builder.append("<h2>");
                for (String line : messageLines) {
                    builder.append(Html.escapeHtml(line));
                    builder.append("<br />");
                }
                builder.append("</h2>");
            }
            // pre-existing settings
            String priorEmail = escapeHtmlOrEmpty(email);
            String priorEmail2 = escapeHtmlOrEmpty(emailConfirm);
            String priorPassword = escapeHtmlOrEmpty(password);
            // input form
            builder.append("<form action=\"\" method=\"post\">");
            builder.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%1$s\" value=\"%2$s\">",
                    "woad_template_server_page", "identification_response"));
            builder.append("<table>");
            builder.append(String.format("<tr><td><label for=\"email\">%1$s</label></td>",
                    context.getString(R.string.txt_template_server_identification_prompt)));
            builder.append(String.format("<td><input type=\"text\" id=\"email\" name=\"email\" value=\"%1$s\" autofocus></td></tr>", priorEmail));
            builder.append(String.format("<tr><td><label for=\"email\">%1$s</label></td>",
                context.getString(R.string.txt_template_server_identification_prompt_2)));
            builder.append(String.format("<td><input type=\"text\" id=\"email_confirm\" name=\"email_confirm\" value=\"%1$s\"></td></tr>", priorEmail2));
            // Shown only for a non-empty errorText1.
            if (!((errorText1 == null) || errorText1.isEmpty())) {
                builder.append(String.format("<tr><td colspan=\"2\" class=\"error\">%1$s</td></tr>", errorText1));
            }
            // The password row depends on the same preference that handleIdentificationSubmit
            // checks, so the form and the check agree.
            if (requirePassword) {
                builder.append("<tr><td colspan=\"2\">&nbsp</td></tr>");
                builder.append(String.format("<tr><td><label for=\"password\">%1$s</label></td>", context.getString(R.string.txt_template_server_password_prompt)));
                builder.append(String.format("<td><input type=\"text\" id=\"password\" name=\"password\" value=\"%1$s\"></td></tr>", priorPassword));
            }
            if (!((errorText2 == null) || errorText2.isEmpty())) {
                builder.append(String.format("<tr><td colspan=\"2\" class=\"error\">%1$s</td></tr>", errorText2));
            }
            builder.append("</table>");
            builder.append("<br /> <input type=\"submit\" id=\"submit\" value=\"Submit\">");
            builder.append("</form> </body> </html>");
            response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", builder.toString());
        }
        // Reached only when the header produced no text.
        if (response == null) {
            builder.append("");
            response = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", builder.toString());
        }
        return response;
    }

    @Nullable
    private static Response handleIdentificationSubmit(@NonNull IHTTPSession request,
                                                       @NonNull SharedPreferences preferences,
                                                       @NonNull Context context) {
        Response response = null;
        Map<String,List<String>> parameters = request.getParameters();
        List<String> emailList = parameters.get("email");
        List<String> email2List = parameters.get("email_confirm");
        List<String> passwordList = parameters.get("password");
        if ((emailList != null) && (!emailList.isEmpty()) && (email2List != null) && (!email2List.isEmpty())) {
            String email = emailList.get(0);
            String email2 = email2List.get(0);
            boolean requirePassword = preferences.getBoolean("template_server_require_password", false);
            boolean passwordMatch = false;
            // Stays empty when no password is required or none was sent, so the redisplayed form
            // shows an empty password field.
            String password = "";
            if (requirePassword) {
                if ((passwordList != null) && (!passwordList.isEmpty())) {
                    password = passwordList.get(0);
                    passwordMatch = password.equals(preferences.getString("template_server_password", ""));
                }
            }
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                if (email.equalsIgnoreCase(email2)) {
                    if ((!requirePassword) || (passwordMatch)) {
                        // The cookies are set on the request, but NanoHTTPD's cookie handler
                        // queues them and adds them to whatever response this request returns. The
                        // expiry argument is in days. The email cookie is read back later by
                        // handleMessageSubmit as the sender.
                        request.getCookies().set("email", email, 3);
                        // A random UUID becomes the session id. It is stored in the static set
                        // before the cookie is issued, so isIdentified recognises it on the next
                        // request.
                        String session = UUID.randomUUID().toString();
                        IDENTIFIED_SESSIONS.add(session);
                        request.getCookies().set("woad_template_server_session", session, 3);
                        response = landingPage(preferences, context);
                    } else {
                        response = identificationPage(preferences, context, email, email2, password,
                                null, context.getString(R.string.txt_template_server_password_match_exception));
                    }
                } else {
                    response = identificationPage(preferences, context, email, email2, password,
                            context.getString(R.string.txt_template_server_email_match_exception), null);
                }
            } else {
                response = identificationPage(preferences, context, email, email2, password,
                        context.getString(R.string.txt_template_server_email_exception), null);
            }
        }
        return response;
    }

    /**
     * Starts from an empty NOT_FOUND response and replaces it only when the asset opens and its
     * length can be read. The content type is image/png for a .png URI and image/jpeg otherwise,
     * so both "/a.jpg" and "/a.jpeg" get image/jpeg.
     */
    @NonNull
    private static Response serveImage(@NonNull Context context, @NonNull IHTTPSession request) {
        Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "");
        InputStream inputStream = IxvaTroHandler.openAsset(context, request.getUri());
        if (inputStream != null) {
            try {
                String mimeType = (request.getUri().endsWith(".png") ? "image/" + "png" :
                        "image/" + "jpeg");
                response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, inputStream.available());
            } catch (IOException ignored) {
                // keep the not-found response
            }
        }
        return response;
    }

    /**
     * Handles the POST from a served template body, which carries the template_submit page value
     * and the hidden template text. Exactly one woad_template_server_template value is required.
     * The browser has already decoded the HTML entities added in serveTemplateForm and
     * serveFormSubmission, so the raw template text arrives here. The message is rebuilt from it,
     * and the submitted form values are applied. The message page shows the result, with all
     * parameters carried as hidden fields. Any failed step leaves the not-found page.
     */
    @NonNull
    private static Response handleTemplateSubmit(@NonNull IHTTPSession request, @Nullable Map<String,List<String>> parms,
                                                 @NonNull Context context) {
        Response response = IxvaTroHandler.notFoundPage(context);
        if (parms != null) {
            String template = null;
            final List<String> templateList = parms.get("woad_template_server_template");
            if ((templateList != null) && (templateList.size() == 1)) {
                template = templateList.get(0);
            }
            if (template != null) {
                MessageWithAttachments messageWithAttachments = MessageWithAttachments.createFromTemplateText(context, template);
                if (messageWithAttachments.message.getTemplate() != null &&
                        messageWithAttachments.message.getTemplate().applyHeaders(messageWithAttachments.message)) {
                    messageWithAttachments.message.getTemplate().parseHeaders(messageWithAttachments);
                    // For a held message, a read-only flag is added to the request parameters,
                    // which are the same mutable map serve passed in as parms. messagePage then
                    // marks the body textarea readonly, and the flag rides along as a hidden field
                    // until handleMessageSubmit removes it.
                    if (messageWithAttachments.message.isHeld()) {
                        request.getParameters().put("woad_template_server_body_read_only",
                                java.util.Collections.singletonList("true"));
                    }
                    BaseFormWebViewClient.applyFormValues(messageWithAttachments, context, request.getParameters());
                    response = messagePage(context, messageWithAttachments.message.to, messageWithAttachments.message.cc,
                            messageWithAttachments.message.subject, messageWithAttachments.message.body,
                            true, request.getParameters(), null, null, null);
                }
            }
        }
        return response;
    }

    /**
     * Builds the compose page: To, Cc and Subject inputs plus a body textarea, all pre-filled with
     * escaped values. The remaining parameters become hidden fields. An error row and a selection
     * script are added when asked for. The textarea is made readonly only when the
     * woad_template_server_body_read_only parameter is present with at least one value. The page
     * field routes the next POST to message_submit.
     */
    @NonNull
    private static Response messagePage(@NonNull Context context, @Nullable String to, @Nullable String cc, @Nullable String subject,
                                        @Nullable String body, boolean readOnly, @Nullable Map<String,List<String>> parms,
                                        @Nullable String errorText, @Nullable MessageState toPrompt, @Nullable MessageState ccPrompt) {
        Response response = null;
        StringBuilder builder = new StringBuilder(3);
        // quote user data
        String priorTo = escapeHtmlOrEmpty(to);
        String priorCc = escapeHtmlOrEmpty(cc);
        String priorSubject = escapeHtmlOrEmpty(subject);
        String priorBody = escapeHtmlOrEmpty(body);

        // These are the maxlength limits the browser enforces: 512 characters for the body, 128
        // for To and Cc, 64 for the subject.
        int messageLength = 512;
        int toLength = 128;
        int subjectLength = 64;

        int bodyRows = 25;
        int bodyCols = 50;
        String bodyReadOnly = "";

       List<String> readOnlyList;
        if ((parms != null) &&
            ((readOnlyList = parms.get("woad_template_server_body_read_only")) != null) && (!readOnlyList.isEmpty())) {
            bodyReadOnly = "readonly";
        }
        // The textarea size follows the escaped body. Rows stay at 25 up to 25 lines, become the
        // line count plus 2 up to 100 lines, and are capped at 100 above that. Columns grow from
        // 50 to the longest line and are capped at 200. Widths are measured on the escaped text,
        // so an escaped character counts as its whole entity. Example: 30 lines with the longest
        // at 80 characters gives 32 rows and 80 columns; 150 lines with a 250-character line gives
        // 100 rows and 200 columns.
        if ((priorBody != null) && (!priorBody.isEmpty())) {
            String[] lines = LINE_BREAK_PATTERN.split(priorBody);
            if (lines.length > 100) {
                bodyRows = 100;
            } else if (lines.length > 25) {
                bodyRows = lines.length + 2;
            }
            for (String line : lines) {
                if (line.length() > bodyCols) {
                    bodyCols = line.length();
                }
            }
            if (bodyCols > 200) {
                bodyCols = 200;
            }
        }
        builder.append(IxvaTroHandler.readAssetText(context, "woad_template_server_header.html"));
        builder.append("<form action=\"\" method=\"post\">");
        builder.append(String.format("<input type=\"hidden\" name=\"%1$s\" value=\"%2$s\">",
                "woad_template_server_page", "message_submit"));
        builder.append("<table>");
        builder.append(String.format("<tr><td><label for=\"%1$s\">%2$s</label></td>",
                "woad_template_server_to", context.getString(R.string.pref_template_server_to_label)));
        builder.append(String.format(Locale.US,
                "<td><input class=\"inputCell\" type=\"text\" maxlength=\"%1$d\" id=\"%2$s\" name=\"%2$s\" value=\"%3$s\" /></td></tr>",
                toLength, "woad_template_server_to", priorTo));
        builder.append(String.format("<tr><td><label for=\"%1$s\">%2$s</label></td>",
                "woad_template_server_cc", context.getString(R.string.pref_template_server_cc_label)));
        builder.append(String.format(Locale.US,
                "<td><input class=\"inputCell\" type=\"text\" maxlength=\"%1$d\" id=\"%2$s\" name=\"%2$s\" value=\"%3$s\" /></td></tr>",
                toLength, "woad_template_server_cc", priorCc));
        builder.append(String.format("<tr><td><label for=\"%1$s\">%2$s</label></td>",
                "woad_template_server_subject", context.getString(R.string.pref_template_server_subject_label)));
        builder.append(String.format(Locale.US,
                "<td><input class=\"inputCell\" type=\"text\" maxlength=\"%1$d\" id=\"%2$s\" name=\"%2$s\" value=\"%3$s\" width=\"100%%\" /></td></tr>",
                subjectLength, "woad_template_server_subject", priorSubject));
        builder.append(String.format("<tr><td class=\"message\"><label for=\"%1$s\">%2$s</label></td><td>",
                "woad_template_server_body", context.getString(R.string.pref_template_server_body_label)));
        builder.append(String.format(Locale.US,
                "<textarea maxlength=\"%1$d\" name=\"%2$s\" id=\"%2$s\" rows=\"%3$d\", cols=\"%4$d\" %5$s>%6$s</textarea></td></tr>",
                messageLength, "woad_template_server_body", bodyRows, bodyCols, bodyReadOnly, priorBody));
        // The error text is HTML-encoded here, unlike the error rows on the identification page.
        if (!((errorText == null) || errorText.isEmpty())) {
            builder.append(String.format("<tr><td colspan=\"2\" class=\"error\">%1$s</td></tr>", TextUtils.htmlEncode(errorText)));
        }
        builder.append("</table>");
        builder.append("<br /> <input type=\"submit\" id=\"submit\" value=\"Submit\">");
        // Carries every other parameter forward as escaped hidden inputs, one per value. Examples
        // are the template text, the read-only flag and the form fields that handleMessageSubmit
        // later passes to addAttachments. The five fields rendered visibly above are excluded
        // without regard to case, so they are not submitted twice.
        if (parms != null) {
            for (Map.Entry<String, List<String>> parm : parms.entrySet()) {
                if (parm.getValue() != null) {
                    for (String parameter : parm.getValue()) {
                        String key = parm.getKey();
                        if (!((key.equalsIgnoreCase("woad_template_server_to")) ||
                                (key.equalsIgnoreCase("woad_template_server_cc")) ||
                                (key.equalsIgnoreCase("woad_template_server_subject")) ||
                                (key.equalsIgnoreCase("woad_template_server_body")) ||
                                (key.equalsIgnoreCase("woad_template_server_page")))) {
                            builder.append(String.format("<input type=\"hidden\" id=\"%1$s\" name=\"%2$s\" value=\"%3$s\">",
                                    escapeHtmlOrEmpty(key), escapeHtmlOrEmpty(key), escapeHtmlOrEmpty(parameter)));
                        }
                    }
                }
            }
        }
        builder.append("</form>");
        // When a To address failed to parse, this script finds that input, searches its value for
        // the reported name, selects as many characters as the name has from that point, and
        // focuses the field. The name goes through escapeScriptString because it sits inside a
        // JavaScript string literal.
        if (toPrompt != null) {
            builder.append("<script>");
            builder.append(String.format("var toInput = document.getElementById(\"%1$s\");",
                    "woad_template_server_to"));
            builder.append("if (toInput) {");
            builder.append(String.format(Locale.US,"var index = toInput.value.search(\"%1$s\",%2$d);",
                    escapeScriptString(toPrompt.getName()), toPrompt.getCount()));
            builder.append(String.format(Locale.US,"toInput.setSelectionRange(index, index + %1$d);",
                    toPrompt.getName().length()));
            builder.append("toInput.focus(); }");
            builder.append("</script>");
        }
        // Does the same for the Cc field when the Cc list failed to parse.
        if (ccPrompt != null) {
            builder.append("<script>");
            builder.append(String.format("var ccInput = document.getElementById(\"%1$s\");",
                    "woad_template_server_cc"));
            builder.append("if (ccInput) {");
            builder.append(String.format(Locale.US,"var index = ccInput.value.search(\"%1$s\",%2$d);",
                    escapeScriptString(ccPrompt.getName()), ccPrompt.getCount()));
            builder.append(String.format(Locale.US,"ccInput.setSelectionRange(index, index + %1$d);",
                    ccPrompt.getName().length()));
            builder.append("ccInput.focus(); }");
            builder.append("</script>");
        }
        builder.append("</body> </html>");
        response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", builder.toString());
        return response;
    }

    /**
     * A 404 page using the shared message text. Handlers that fail and serve's fallback both use
     * it.
     */
    @NonNull
    private static Response notFoundPage(@NonNull Context context) {
        return IxvaTroHandler.errorResponse(context, Response.Status.NOT_FOUND,
                context.getString(R.string.pref_template_server_message_exception));
    }

    /**
     * Turns a message_submit POST into a saved message. Subject and body are taken only when they
     * have exactly one value. At least one To value is required; otherwise the result is null and
     * serve shows the not-found page. The To and Cc values are joined and parsed, and each parse
     * failure redisplays the page with the offending list highlighted. On success the message is
     * built from the hidden template text, if present, or from a blank message. The remaining
     * fields go to addAttachments, and finishSubmission saves the message.
     */
    @Nullable
    private static Response handleMessageSubmit(@NonNull IHTTPSession request, @NonNull SharedPreferences preferences,
                                                @NonNull Context context) {
        Response response = null;
        final String TO = "woad_template_server_to";
        final String CC = "woad_template_server_cc";
        final String SUBJECT = "woad_template_server_subject";
        final String BODY = "woad_template_server_body";
        final String TEMPLATE = "woad_template_server_template";
        String subject = null;
        String content = null;
        Map<String,List<String>> parms = request.getParameters();
        List<String> toList = parms.get(TO);
        List<String> ccList = parms.get(CC);
        List<String> subjectList = parms.get(SUBJECT);
        List<String> contentList = parms.get(BODY);
        if ((subjectList != null) && (subjectList.size() == 1)) {
            subject = subjectList.get(0);
        }
        if ((contentList != null) && (contentList.size() == 1)) {
            content = contentList.get(0);
        }
        if ((toList != null) && (toList.size() > 0)) {
            StringBuilder toJoin = new StringBuilder(12);
            StringBuilder ccJoin = new StringBuilder(12);
            // join the addresses with semicolons
            for (String to : toList) {
                if (!to.isEmpty()) {
                    if (toJoin.length() > 0) {
                        toJoin.append(";");
                    }
                    toJoin.append(to);
                }
            }
            if (ccList != null) {
                for (String cc : ccList) {
                    if (!cc.isEmpty()) {
                        if (ccJoin.length() > 0) {
                            ccJoin.append(";");
                        }
                        ccJoin.append(cc);
                    }
                }
            }
            MessageState toAddresses = CoordinateUtils.parseAddressList(toJoin.toString());
            MessageState ccAddresses = CoordinateUtils.parseAddressList(ccJoin.toString());
            // The checks run in order: the To parse must be enabled, it must yield at least one
            // item, and then the Cc parse must be enabled. The first failure picks the error page
            // below.
            if (toAddresses.isEnabled()) {
                if (toAddresses.getItems().size() > 0) {
                    if (ccAddresses.isEnabled()) {
                        // Create a new message from the content
                        MessageWithAttachments messageWithAttachments;
                        List<String> templateList = parms.get(TEMPLATE);
                        String from = request.getCookies().read("email");
                        // With exactly one template value, the message is recreated from that text
                        // and its headers are parsed; otherwise a blank message is created.
                        if ((templateList != null) && (templateList.size() == 1)) {
                            messageWithAttachments = MessageWithAttachments.createFromTemplateText(context, templateList.get(0));
                            if (messageWithAttachments.message.getTemplate() != null) {
                                messageWithAttachments.message.getTemplate().parseHeaders(messageWithAttachments);
                            }
                        } else {
                            messageWithAttachments = MessageWithAttachments.create(context);
                        }
                        // The email cookie set at identification is added to the To list unless
                        // the list already contains exactly that string.
                        if ((from != null) && (!toAddresses.getItems().contains(from))) {
                            // include the identified sender
                            toAddresses.getItems().add(from);
                        }
                        // Status 1 is used when the save-folder preference equals its default
                        // resource value, and 2 otherwise. finishSubmission repeats the same
                        // choice to get the status name for its log line.
                        String saveToFolderPreference = preferences.getString("template_server_save_to_folder",
                                context.getString(R.string.pref_template_server_default_save_to_folder));
                        if (saveToFolderPreference.equals(context.getString(R.string.pref_template_server_default_save_to_folder))) {
                            messageWithAttachments.message.setStatus(1L);
                        } else {
                            messageWithAttachments.message.setStatus(2L);
                        }
                        messageWithAttachments.message.setMarkedDeleted(false);
                        messageWithAttachments.message.from = preferences.getString("callsign", "");
                        messageWithAttachments.message.to = CoordinateUtils.joinExcluding(toAddresses.getItems(), null);
                        messageWithAttachments.message.subject = subject;
                        messageWithAttachments.message.body = content;
                        // These routing and message fields are removed from the shared parameter
                        // map, so only the template's own form fields reach addAttachments.
                        parms.remove(TO);
                        parms.remove(CC);
                        parms.remove(SUBJECT);
                        parms.remove(BODY);
                        parms.remove("woad_template_server_body_read_only");
                        parms.remove(TEMPLATE);
                        parms.remove("woad_template_server_page");
                        BaseFormWebViewClient.addAttachments(messageWithAttachments, context, request.getParameters());
                        response = finishSubmission(request, messageWithAttachments, preferences, context);
                    } else { // ccAddresses.isEnabled() == false
                        // The Cc list failed to parse. The page is redisplayed with the joined
                        // values, an error naming the offending entry, and ccAddresses passed on
                        // so its script selects that entry.
                        response = messagePage(context, toJoin.toString(), ccJoin.toString(), subject, content,
                                false, request.getParameters(),
                                context.getString(R.string.txt_template_server_cc_exception, ccAddresses.getName()),
                                null, ccAddresses);
                    }
                } else { // toAddresses.getItems().size() == 0
                    // The To list parsed but contains no addresses. The To field is focused with
                    // the to-exception message.
                    response = messagePage(context, toJoin.toString(), ccJoin.toString(), subject, content,
                            false, request.getParameters(),
                            context.getString(R.string.pref_template_server_to_exception), toAddresses, null);
                }
            } else { // toAddresses.isEnabled() == false
                // The To list failed to parse. toAddresses is passed on so the script selects the
                // offending entry.
                response = messagePage(context, toJoin.toString(), ccJoin.toString(), subject, content,
                        false, request.getParameters(),
                        context.getString(R.string.txt_template_server_cc_exception, toAddresses.getName()),
                        toAddresses, null);
            }
        }
        return response;
    }

    /**
     * Saves the message through the service settings and answers with an OK acknowledgement page
     * that names the callsign preference, or "-" when it is unset. It logs the folder's display
     * name together with the client's IP address. The status is set to inbox (1) or ready-for-send
     * (2) with the same preference test handleMessageSubmit uses.
     */
    @NonNull
    private static Response finishSubmission(@NonNull IHTTPSession request, @NonNull MessageWithAttachments messageWithAttachments,
                                             @NonNull SharedPreferences preferences, @NonNull Context context) {
        String statusName = null;
        String saveToFolderPreference = preferences.getString("template_server_save_to_folder",
                context.getString(R.string.pref_template_server_default_save_to_folder));

        if (saveToFolderPreference.equals(context.getString(R.string.pref_template_server_default_save_to_folder))) {
            messageWithAttachments.message.setStatus(1L);
            statusName = context.getString(R.string.txt_status_inbox);
        } else {
            messageWithAttachments.message.setStatus(2L);
            statusName = context.getString(R.string.txt_status_ready_for_send);
        }
        // save the message
        IxvaTroService.getSettings().saveMessage(messageWithAttachments);
        // acknowledgement page for the sender
        Response response = IxvaTroHandler.errorResponse(context, Response.Status.OK,
                context.getString(R.string.txt_template_server_message_submitted,
                        preferences.getString("callsign", "-")));

        String access = context.getString(R.string.txt_template_server_message_access, statusName, request.getRemoteIpAddress());
        IxvaTroService.logMessage(SeverityLevel.SEVERITY_LEVEL_INFO, access);
        return response;
    }

    /**
     * Lists the templates as a select box that submits on change, so choosing an entry posts
     * template_form with no button press. The size is the template count plus one, so every option
     * and the trailing "none" entry show without scrolling. Example: 3 templates give size 4.
     * Files whose display name is null are skipped but still counted in the size. Choosing "none"
     * leads handleTemplateSelection to the blank message page.
     */
    @NonNull
    private static Response templateListPage(@NonNull Context context, @NonNull List<String> templateFiles) {
        Response response = null;
        StringBuilder buffer = new StringBuilder(3);
        buffer.append(IxvaTroHandler.readAssetText(context, "woad_template_server_header.html"));
        buffer.append(String.format("<h2>%1$s</h2>", context.getString(R.string.pref_template_server_title)));
        buffer.append("<form action=\"\" method=\"post\">");
        buffer.append(String.format("<input type=\"hidden\" name=\"%1$s\" value=\"%2$s\">",
                "woad_template_server_page", "template_form"));
        buffer.append(String.format(Locale.US,
                "<select name=\"%1$s\" style=\"font-size:150%%; width:100%%; overflow-y:hidden;\" size=\"%2$d\" autofocus onChange=\"this.form.submit()\">",
                "woad_template_server_template_list_selection", templateFiles.size() + 1));
        for (String templateFile : templateFiles) {
            String templateName = PreferenceTemplate.getDisplayName(templateFile, null);
            if (templateName != null) {
                buffer.append(String.format("<option value=\"%1$s\">&bull; %2$s </option>",
                        templateFile, templateName));
            }
        }
        buffer.append(String.format("<option value=\"%1$s\">&bull; %2$s</option>", "none",
                context.getString(R.string.pref_template_server_no_template)));
        buffer.append("</select> </form>").append("</body> </html>");
        response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", buffer.toString());
        return response;
    }

    /**
     * Templates are offered only when template_server_access_templates is true and IxvaTroFragment
     * returns a non-empty list. Otherwise the browser gets a blank, editable message page.
     */
    @NonNull
    private static Response landingPage(@NonNull SharedPreferences preferences, @NonNull Context context) {
        Response response = null;
        List<String> templateFiles = null;

        if (preferences.getBoolean("template_server_access_templates", false)) {
            templateFiles = IxvaTroFragment.getTemplateNames(preferences);
        }
        if ((templateFiles != null) && (!templateFiles.isEmpty())) {
            response = IxvaTroHandler.templateListPage(context, templateFiles);
        } else {
            // no templates are available
            response = IxvaTroHandler.messagePage(context, null, null, null, null,
                    false, null, null, null, null);
        }
        return response;
    }

    /**
     * Handles the choice made on the template list. Exactly one selection is required. "none"
     * gives a blank message page. Any other value loads the template and records on the message
     * this server's configured hostname (null when unset), its listening port as the service name,
     * and the template's parent reference. Header-form templates get the query form; others go to
     * serveTemplateForm. Every null result becomes the not-found page. The method is not static
     * because it reads the server's hostname and port.
     */
    private Response handleTemplateSelection(@NonNull IHTTPSession request, @NonNull SharedPreferences preferences,
                                             @NonNull Context context) {
        Response response = null;
        Map<String,List<String>> parms = request.getParameters();
        List<String> list = parms.get("woad_template_server_template_list_selection");
        if ((list != null) && (list.size() == 1)) {
            String template = list.get(0);
            if (template.equals("none")) {
                response = messagePage(context, null, null, null, null,
                        false, null, null, null, null);
            } else {
                MessageWithAttachments messageWithAttachments = MessageWithAttachments.createFromTemplate(context, template);
                if ((messageWithAttachments.message != null) && (messageWithAttachments.message.getTemplate() != null)) {
                    // Record the server host, port and template source on the message
                    messageWithAttachments.message.setGateway(this.getHostname());
                    messageWithAttachments.message.setServiceName(String.valueOf(this.getListeningPort()));
                    messageWithAttachments.message.setSourceRef(MessageTemplate.parentRef(template, context));
                    if (messageWithAttachments.message.getTemplate().isHeaderForm()) {
                        response = serveTxtQueriesForm(request, context, messageWithAttachments);
                    } else {
                        response = serveTemplateForm(request, context, messageWithAttachments);
                    }
                }
            }
        }
        // If we could not generate a response, say so
        if (response == null) {
            response = IxvaTroHandler.notFoundPage(context);
        }
        return response;
    }

    /**
     * Handles the POST from serveAttachmentForm. That form echoed the template selection as a
     * hidden field, so the template is loaded again and the same gateway, service and source
     * values are recorded. serveFormSubmission then turns the submitted prompt values into the
     * rendered body. A missing or repeated selection returns null.
     */
    private Response handleFormQueries(@NonNull IHTTPSession request, @NonNull SharedPreferences preferences,
                                       @NonNull Context context) {
        Response response = null;
        Map<String,List<String>> parms = request.getParameters();
        List<String> list = parms.get("woad_template_server_template_list_selection");
        if ((list != null) && (list.size() == 1)) {
            String template = list.get(0);
            MessageWithAttachments messageWithAttachments = MessageWithAttachments.createFromTemplate(context, template);
            // Record the server host, port and template source on the message
            messageWithAttachments.message.setGateway(this.getHostname());
            messageWithAttachments.message.setServiceName(String.valueOf(this.getListeningPort()));
            messageWithAttachments.message.setSourceRef(MessageTemplate.parentRef(template, context));
            response = serveFormSubmission(request, context, messageWithAttachments);
        }
        return response;
    }

    /**
     * Handles the POST from serveTxtQueriesForm. The template is loaded again from the carried
     * selection and the same server details are recorded. serveTemplateForm then turns the
     * submitted header query values into prompts before rendering. A missing or repeated selection
     * returns null.
     */
    private Response handleTxtQueries(@NonNull IHTTPSession request, @NonNull SharedPreferences preferences,
                                      @NonNull Context context) {
        Response response = null;
        Map<String,List<String>> parms = request.getParameters();
        List<String> list = parms.get("woad_template_server_template_list_selection");
        if ((list != null) && (list.size() == 1)) {
            String template = list.get(0);
            MessageWithAttachments messageWithAttachments = MessageWithAttachments.createFromTemplate(context, template);
            // Record the server host, port and template source on the message
            messageWithAttachments.message.setGateway(this.getHostname());
            messageWithAttachments.message.setServiceName(String.valueOf(this.getListeningPort()));
            messageWithAttachments.message.setSourceRef(MessageTemplate.parentRef(template, context));
            response = serveTemplateForm(request, context, messageWithAttachments);
        }
        return response;
    }

    /**
     * Entry point NanoHTTPD calls for each request. GET requests are routed by URI: .css to
     * serveStylesheet, .png/.jpg/.jpeg to serveImage, the root or /index.html to the
     * identification page, anything else to the not-found page. A POST body is parsed first, then
     * routed by its single page value. Any request left without a response, including other
     * methods, unknown pages and parse failures, gets the not-found page. When the service
     * instance is absent, a plain-text 404 is returned.
     */
    @NonNull
    @Override
    public Response serve(@NonNull IHTTPSession request) {
        Response response = null;
        IxvaTroService activity = IxvaTroService.getInstance();
        if (activity != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            if (request != null) {
                if (request.getMethod() == Method.GET) {
                    if (request.getParameters() != null) {
                        if (request.getUri().endsWith(".css")) {
                            response = serveStylesheet(activity, request);
                        } else if (request.getUri().endsWith(".png") ||
                                request.getUri().endsWith(".jpg") || request.getUri().endsWith(".jpeg")) {
                            response = serveImage(activity, request);
                        }
                        else if (request.getUri().isEmpty() || request.getUri().equalsIgnoreCase("/")
                                || request.getUri().equalsIgnoreCase("/index.html")) {
                            response = identificationPage(preferences,activity,null, null, null,
                                    null, null);
                        }
                        else {
                            response = notFoundPage(activity);
                        }
                    }
                } else if (request.getMethod() == Method.POST) {
                    // parseBody fills this map with NanoHTTPD's file or raw-body entries. The
                    // url-encoded form fields go into the session's parameter map, which is why
                    // getParameters is read only after parseBody.
                    Map<String, String> files = new HashMap<String, String>(2);
                    try {
                        request.parseBody(files);
                        Map<String, List<String>> parms = request.getParameters();
                        if (parms != null) {
                            List<String> page = parms.get("woad_template_server_page");
                            // Exactly one page value is required. A missing or repeated value
                            // leaves the response null, so the not-found page is sent.
                            if ((page != null) && (page.size() == 1)) {
                                String pageName = page.get(0);
                                switch (pageName) {
                                    case "identification_response":
                                        response = handleIdentificationSubmit(request, preferences, activity);
                                        break;
                                    case "template_form":
                                        response = handleTemplateSelection(request, preferences, activity);
                                        break;
                                    case "form_queries_response":
                                        response = handleFormQueries(request, preferences, activity);
                                        break;
                                    case "txt_queries_response":
                                        response = handleTxtQueries(request, preferences, activity);
                                        break;
                                    case "message_submit":
                                        // The session check applies only to message_submit and
                                        // only when a password is required. An unidentified
                                        // request is sent back to the identification page.
                                        if (preferences.getBoolean("template_server_require_password", false)
                                                && !isIdentified(request)) {
                                            response = identificationPage(preferences, activity, null, null, null,
                                                    null, null);
                                        } else {
                                            response = handleMessageSubmit(request, preferences, activity);
                                        }
                                        break;
                                    // Receives the already-parsed parameter map, the same object
                                    // request.getParameters returns, so handleTemplateSubmit's
                                    // additions show up in both.
                                    case "template_submit":
                                        response = handleTemplateSubmit(request, parms, activity);
                                        break;
                                }
                            }
                        }
                    } catch (IOException | ResponseException ignored) {
                        // fall through to the not-found page
                    }
                }
            }
            // Use the default response if one has not been configured
            if (response == null) {
                // Covers every path above that produced no response.
                response = notFoundPage(activity);
            }
        } else {
            // Service was null
            response = NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND,
                    "text/plain", "Not found");
        }
        return response;
    }
}
