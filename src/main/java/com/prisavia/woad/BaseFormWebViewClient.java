package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.UrlDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WebViewClient class for use with an embedded WebView that is used to display or
 * edit a form message.
 */
public abstract class BaseFormWebViewClient extends WebViewClient {

    private final WebViewChromeHandler host;        // If not null, dialogs are enabled on it before a submit is handled
    private boolean useFormSubmit;                  // True: process the form; False: ignore the form
    private final Semaphore submitLock;             // Set this semaphore while testing/setting submitted flag
    private boolean submitted;                      // The form can only be submitted once
    private MessageWithAttachments message;         // Load contents from this message/template
    // Patterns used to escape line breaks in values passed to JavaScript.
    // We store the patterns since they take a long time to compile
    private static final Pattern CR_PATTERN = Pattern.compile("\r");
    private static final Pattern LF_PATTERN = Pattern.compile("\n");

    /**
     * Create the client.
     * @param host chrome handler that gets dialogs enabled on submit, may be null
     */
    BaseFormWebViewClient(WebViewChromeHandler host) {
        super();
        this.host = host;
        useFormSubmit = false;
        // One permit, so tryAcquire in submitForm lets only one caller at a time test and set
        // submitted. A caller that finds the permit taken returns without waiting.
        this.submitLock = new Semaphore(1);
        this.submitted = false;
        this.message = null;
    }

    /**
     * Utility for creating an xml text element
     * @param document the document we're going to attach the element to
     * @param name the tag name for the element
     * @param text the text content for the element
     * @return the element or null
     */
    private static Element createTextElement(Document document, String name, String text) {
        // Stays null when name is null or when createElement throws DOMException, for example for
        // a tag name that is not a valid XML name. Callers that append without checking pass that
        // null on.
        Element element = null;
        try {
            if (name != null) {
                element = document.createElement(name);
                if (text != null) {
                    element.appendChild(document.createTextNode(text));
                } else {
                    // A null text still gets an empty text node, so the element always has exactly
                    // one text child.
                    element.appendChild(document.createTextNode(""));
                }
            }
        } catch (DOMException ignored) {
        }
        return element;
    }

    /**
     * Attempt to decode the list of values.
     * @param values A list of values
     * @return The list of decoded values, or null if the input was null
     */
    private static List<String> decodeUrlValues(List<String> values) {
        List<String> tempValues = null;
        if (values != null) {
            tempValues = new ArrayList<>(values.size());
            for (String value : values) {
                // One decoded string per input value, keeping the list's order and length.
                tempValues.add(UrlDecoder.decode(value, true, StandardCharsets.UTF_8, false));
            }
        }
        return tempValues;
    }

    /**
     * Take any attached_file/attached_text values from the parameters and add them
     * to the attachments, then build the form xml attachment from the remaining parameters.
     * @param message message to attach stuff to
     * @param context for getting resources
     * @param parameters parameters to get data from
     * @return always true
     */
    public static boolean addAttachments(MessageWithAttachments message,
                                         Context context,
                                         Map<String, List<String>> parameters) {
        // Go and add any attached_xxx and associated values to the attachments
        List<String> attachedFile = parameters.get("attached_file");
        if (attachedFile != null) {
            List<String> attachedText = parameters.get("attached_text");
            if (attachedText != null) {
                // There are two parameters, one containing file names and the
                // other containing the file contents.
                int size = Math.min(attachedFile.size(), attachedText.size());
                for (int i = 0; i < size; i++) {
                    AttachmentEntry attachmentEntry = AttachmentEntry.fromText(attachedFile.get(i), attachedText.get(i));
                    // AttachmentEntry.fromText may return null; that pair is skipped and the loop
                    // continues.
                    if (attachmentEntry != null) {
                        message.getAttachments().add(attachmentEntry);
                    }
                }
            }
        }
        // Remove the parameters as we no longer need them
        parameters.remove("attached_file");
        parameters.remove("attached_text");
        BaseFormWebViewClient.buildFormXmlAttachment(message, context, parameters);
        return true;
    }

    /**
     * Store the form values in the message template and expand the message fields.
     * @param message message to store the values in
     * @param context for getting/setting resources
     * @param parameters parameters to store
     * @return always true
     */
    public static boolean applyFormValues(MessageWithAttachments message,
                                          Context context,
                                          Map<String,List<String>> parameters) {
        // Load the app preferences to give the variable expansions context.
        SharedPreferences preferences = null;
        // Without a context, expandMessageFields receives null preferences.
        if (context != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Store the variable/value pairs, and expand the message fields
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            // Every submitted parameter becomes a template variable before expansion, so the
            // expansion sees all of them.
            message.message.getTemplate().addVariable(entry);
        }
        message.message.getTemplate().expandMessageFields(message.message, preferences, context);
        // If the message we were editing had an existing original body, append it.
        if (message.message.getTemplate().getOriginalBody() != null) {
            message.message.body = message.message.body + "\n" + message.message.getTemplate().getOriginalBody();
        }
        return true;
    }

    /**
     * Run a script in the view, ignoring any result.
     * @param webView the view to run in
     * @param script the JavaScript to run
     */
    public static void runJavascript(WebView webView, String script) {
        // evaluateJavascript must be called on the UI thread. The script runs asynchronously and,
        // with a null callback, its result is discarded.
        webView.evaluateJavascript(script, null);
    }

    /**
     * Local function to return the default filename for the form contents, with a .xml suffix.
     * @param message compose message
     * @return the default file name for this attachment
     */
    private static String buildFormFileName(Message message) {
        String name;
        // Only the text after the last dot is dropped. "a.b.html" gives
        // "RMS_Express_Form_a.b.xml", and "form" gives "RMS_Express_Form_form.xml".
        String displayForm = "RMS_Express_Form_" + message.getTemplate().getFormParams();
        int position = displayForm.lastIndexOf('.');
        if (position != -1) {
            name = displayForm.substring(0, position);
        } else {
            name = displayForm;
        }
        name = name + ".xml";
        return name;
    }

    /**
     * Hide the input elements of type 'submit' and 'reset'.
     * @param webView The web view
     */
    public static void hideSubmitButtons(WebView webView) {
        // The buttons get display none but stay in the DOM.
        runJavascript(webView,
                "var buttons = document.querySelectorAll(\"input[type='submit']\"); " +
                        "for (var i = 0; i < buttons.length; i++) { buttons[i].style.display = " +
                        "\"none\"; }");
        runJavascript(webView,
                "var buttons = document.querySelectorAll(\"input[type='reset']\"); " +
                        "for (var i = 0; i < buttons.length; i++) { buttons[i].style.display = " +
                        "\"none\"; }");
    }

    /**
     * Fill the form fields in the view from the parameters stored in the bundle.
     * @param parameters the parameters we're going to restore into the view
     * @param webView the WebView to restore values to
     * @param overwrite If true, empty values are also applied
     */
    public static void fillFormFields(Bundle parameters, WebView webView, boolean overwrite) {
        // Acts only on bundles carrying webview == 1. The count and the indexed title/value keys
        // must be present alongside it.
        if (parameters.getInt("webview", 0) == 1) {
            int size = parameters.getInt("parameters", 0);
            if (size > 0) {
                StringBuilder script = new StringBuilder(size + 1);
                // Helper that sets a named element (or selects the matching option/radio button)
                script.append("function updateElement(name, valueString) { " +
                        "  var elements = document.getElementsByName(name); " +
                        "  if (elements != null) { " +
                        "     if (elements.length == 1) { " +
                        "        if (elements[0].type.toLowerCase() === \"select-multiple\") { " +
                        "           var options = elements[0].options; " +
                        "           if (options != null) { " +
                        "              for (var i = 0; i < options.length; i++) { " +
                        "                 if (valueString === options[i].value) { " +
                        "                    options[i].selected = true; " +
                        "                 } " +
                        "              } " +
                        "           } " +
                        "        } else if (elements[0].type.toLowerCase() === \"checkbox\") { " +
                        "           elements[0].checked = true; " +
                        "        } else { " +
                        "           elements[0].value = valueString; " +
                        "        } " +
                        "     } else if (elements.length > 1) { " +
                        "        for (var i = 0; i < elements.length; i++) { " +
                        "           if (valueString === elements[i].value) { " +
                        "              elements[i].click(); " +
                        "           } " +
                        "        } " +
                        "     } " +
                        "  }" +
                        "}");
                // Keys run from index 0 to size-1. A name with several values appears under
                // several indices, and updateElement runs once per value. A single checkbox is
                // ticked whenever its name is present, whatever the value. Options and radio
                // buttons that are already selected are never cleared.
                for (int i = 0; i < size; i++) {
                    String name = parameters.getString(String.format(Locale.US, "parameter_title_%1$d", i));
                    String value = parameters.getString(String.format(Locale.US, "parameter_value_%1$d", i));
                    // A null value is always skipped. With overwrite false, empty values are
                    // skipped as well, so they leave the page's current field values alone.
                    if ((value != null) && (overwrite || !value.isEmpty())) {
                        // Escape the values so they stay inside the JavaScript string literals
                        String newValue = value.replace("\\", "\\\\").replace("\"", "\\\"");
                        newValue = CR_PATTERN.matcher(newValue).replaceAll("\\\\r");
                        newValue = LF_PATTERN.matcher(newValue).replaceAll("\\\\n");
                        // A null name is formatted as the text null.
                        String newName = (name != null) ? name.replace("\\", "\\\\").replace("\"", "\\\"") : null;
                        script.append(String.format(Locale.US,"updateElement(\"%1$s\", \"%2$s\");", newName, newValue));
                    }
                }
                // One evaluation, so the updateElement definition and every call to it run
                // together.
                runJavascript(webView, script.toString());
            }
        }
    }

    /**
     * Detect our form submission and store the results in the message, then open the
     * message editor. Only the first submission is processed.
     * @param webView the webView that submitted the form
     * @param uri the URI that was submitted
     */
    private void submitForm(WebView webView, Uri uri) {
        // Only allow one thread in here at a time
        if (submitLock.tryAcquire()) {
            // Update the done flag inside the lock
            boolean finalSubmit;
            // The test and the set both happen while holding the permit. Because submitted is
            // never reset, only the first submission on this client is processed.
            if (!submitted) {
                finalSubmit = true;
                submitted = true;
            } else {
                // nothing further to do here
                finalSubmit = false;
            }
            // The permit is released before the parameters are processed, so it guards only the
            // flag.
            submitLock.release();
            if (finalSubmit) {
                // Collect the submitted parameters, keeping all values of multi-value parameters
                Map<String, List<String>> parameters = new androidx.collection.ArrayMap<>(5);
                message.message.getTemplate().restoreHeaders(message);
                for (String name : uri.getQueryParameterNames()) {
                    // getQueryParameterNames yields each name once, so each map entry holds all
                    // values for that name.
                    parameters.put(name, decodeUrlValues(uri.getQueryParameters(name)));
                }
                // Both helpers always return true, so saving and navigation always follow.
                if (applyFormValues(message, webView.getContext(), parameters)) {
                    if (addAttachments(message, webView.getContext(), parameters)) {
                        MainActivity activity = MainActivity.getInstance();
                        if (activity != null) {
                            try {
                                // The message lock is acquired here and passed to
                                // insertMessageAsync; this method never releases it. An interrupt
                                // skips the insert, but navigation still runs.
                                message.message.lock.acquire();
                                MessageRepository messageRepository = activity.getMessageRepository();
                                messageRepository.insertMessageAsync(message, message.message.lock, null);
                            } catch (InterruptedException ignored) {
                            }
                            try {
                                // The returned repository is unused. An IllegalStateException here
                                // or from navigateToFragment skips the navigation silently.
                                activity.getCatalogQueryRepository();
                                activity.navigateToFragment(new MessageNewFragment(message), "message_template");
                            } catch (IllegalStateException ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Store the query parameters into the bundle so they can be applied in onPageFinished
     * @param bundle the target bundle
     * @param uri URI containing parameters
     */
    private static void storeQueryParameters(Bundle bundle, Uri uri) {
        if (bundle != null) {
            if (uri != null) {
                Set<String> names = uri.getQueryParameterNames();
                if (names != null) {
                    // Every value of every name gets its own consecutive index. a=1&b=2&b=3 stores
                    // 3 pairs, with b under two indices. fillFormFields reads them back by the
                    // same key format.
                    int idx = 0;
                    for (String name : names) {
                        List<String> params = uri.getQueryParameters(name);
                        if (params != null) {
                            for (String param : params) {
                                bundle.putString(String.format(Locale.US, "parameter_title_%1$d", idx), name);
                                bundle.putString(String.format(Locale.US, "parameter_value_%1$d", idx), param);
                                idx++;
                            }
                        }
                    }
                    // The stored count equals the number of pairs written, so fillFormFields never
                    // reads past the last index.
                    bundle.putInt("parameters", idx);
                } else {
                    // Make sure things fail the .getInt() > 0 check
                    bundle.putInt("parameters", 0);
                }
            } else {
                // Make sure things fail the .getInt() > 0 check
                bundle.putInt("parameters", 0);
            }
        }
    }

    /**
     * Create a boolean element that will contain value True or False.
     * @param document The document to append to
     * @param parent The parent element to add to
     * @param name The node name
     * @param value The value of the element
     */
    private static void appendBooleanElement(Document document, Element parent, String name, boolean value) {
        // Written as capitalised "True" or "False".
        parent.appendChild(createTextElement(document, name, value ? "True" : "False"));
    }

    /**
     * Write out the values of certain message fields for inclusion in the output xml.
     * @param message message with fields to write
     * @param context for getting at resources
     * @param document The document to append to
     * @param parent The parent element to add to
     */
    private static void appendMessageFields(Message message, Context context, Document document, Element parent) {
        if (message != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            parent.appendChild(createTextElement(document, "msgto", MessageTemplate.resolveBuiltin("msgto", preferences, context, message)));
            parent.appendChild(createTextElement(document, "msgcc", MessageTemplate.resolveBuiltin("msgcc", preferences, context, message)));
            parent.appendChild(createTextElement(document, "msgsender", MessageTemplate.resolveBuiltin("msgsender", preferences, context, message)));
            parent.appendChild(createTextElement(document, "msgsubject", MessageTemplate.resolveBuiltin("msgsubject", preferences, context, message)));
            parent.appendChild(createTextElement(document, "msgbody", MessageTemplate.resolveBuiltin("msgbody", preferences, context, message)));
            appendBooleanElement(document, parent, "msgp2p", false);
            appendBooleanElement(document, parent, "msgro", message.isHeld());
            appendBooleanElement(document, parent, "msgisreply", message.isForwarded());
            appendBooleanElement(document, parent, "msgisforward", message.isForwarded());
            appendBooleanElement(document, parent, "msgisacknowledgement", message.isNeedsRetryFlag());
            parent.appendChild(createTextElement(document, "msgseqnum", Integer.toString(message.attempts)));
        } else {
            // Without a message the keys still need to exist, with empty values
            parent.appendChild(createTextElement(document, "msgto", ""));
            parent.appendChild(createTextElement(document, "msgcc", ""));
            parent.appendChild(createTextElement(document, "msgsender", ""));
            parent.appendChild(createTextElement(document, "msgsubject", ""));
            parent.appendChild(createTextElement(document, "msgbody", ""));
            appendBooleanElement(document, parent, "msgp2p", false);
            appendBooleanElement(document, parent, "msgro", false);
            appendBooleanElement(document, parent, "msgisreply", false);
            appendBooleanElement(document, parent, "msgisforward", false);
            appendBooleanElement(document, parent, "msgisacknowledgement", false);
            parent.appendChild(createTextElement(document, "msgseqnum", ""));
        }
    }

    /**
     * Create an RMS_Express_Form xml attachment for this template from the passed
     * in parameters, if the template has a display form.
     * @param message compose message object to attach to
     * @param context for getting resources
     * @param parameters parameter list to dump out
     */
    private static void buildFormXmlAttachment(MessageWithAttachments message, Context context, Map<String,List<String>> parameters) {
        // Without form parameters nothing is attached, and addAttachments still returns true.
        if ((message.message.getTemplate() != null) && (message.message.getTemplate().getFormParams() != null)) {
            // Callsign and grid square come from the settings
            String grid_square = "";
            String callsign = "";
            if (context != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences != null) {
                    // A missing setting is written as an empty element.
                    callsign = preferences.getString("callsign", "");
                    grid_square = preferences.getString("grid_square", "");
                }
            }
            // Convert the parameters to xml elements, and then output the xml file
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.newDocument();
                // Build the root "RMS_Express_Form" element
                Element rootElement = document.createElement("RMS_Express_Form");
                // Build the "form_parameters" element
                Element formParameters = document.createElement("form_parameters");
                formParameters.appendChild(createTextElement(document, "xml_file_version", "1.0"));
                String express_version = "";
                if (context != null) {
                    // Report the app name followed by its version name
                    express_version = context.getString(R.string.app_name);
                    try {
                        String packageName = context.getPackageName();
                        PackageManager packageManager = context.getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                        express_version = express_version + " " + packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                formParameters.appendChild(createTextElement(document, "rms_express_version", express_version));

                formParameters.appendChild(createTextElement(document, "submission_datetime", DateFormatUtils.formatDate(message.message.date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_XML_C_DATE_TIME)));

                formParameters.appendChild(createTextElement(document, "senders_callsign", callsign));
                formParameters.appendChild(createTextElement(document, "grid_square", grid_square));
                formParameters.appendChild(createTextElement(document, "display_form", message.message.getTemplate().getFormParams()));
                formParameters.appendChild(createTextElement(document, "reply_template", message.message.getTemplate().getReplyTemplate()));
                rootElement.appendChild(formParameters);
                // Build the parameters
                Element formList = document.createElement("variables");

                // Add the message fields
                appendMessageFields(message.message, context, document, formList);

                // Echo back the parameters, one element per value
                for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
                    // Keys are lower-cased with Locale.ENGLISH so the tag does not depend on the
                    // device locale. Each value becomes its own element with the same tag. The
                    // message fields come first, so a parameter named msgto adds a second msgto
                    // element.
                    List<String> valuesArray = entry.getValue();
                    for (String value : valuesArray) {
                        Element parameter = createTextElement(document, entry.getKey().toLowerCase(Locale.ENGLISH), value);
                        // A parameter whose name is not a valid XML tag is dropped without error.
                        if (parameter != null) {
                            formList.appendChild(parameter);
                        }
                    }
                }
                rootElement.appendChild(formList);
                // Done building the xml, put together the final document
                document.appendChild(rootElement);
                // Convert the resulting xml Document to a String and attach it
                try {
                    // On a TransformerException or IOException, the message gets no form
                    // attachment and no error is reported.
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    // No indentation is added, so the xml text carries no extra whitespace between
                    // elements.
                    transformer.setOutputProperty(OutputKeys.INDENT, "no");
                    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                    try (StringWriter stringWriter = new StringWriter()) {
                        transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
                        attachXmlFile(message, stringWriter.toString());
                    } catch (IOException ignored) {
                    }
                } catch (TransformerException ignored) {
                }
            } catch (ParserConfigurationException ignored) {
            }
        }
    }

    /**
     * Create the AttachmentEntry for our target xml file
     * @param message message we're building the attachment for
     * @param value file contents
     */
    private static void attachXmlFile(MessageWithAttachments message, String value) {
        // Get the name of the form xml file
        String filename = buildFormFileName(message.message);
        // Attempt to create and attach the file
        AttachmentEntry attachmentEntry = AttachmentEntry.fromText(filename, value);
        if (attachmentEntry != null) {
            message.getAttachments().add(attachmentEntry);
        }
    }

    /**
     * Handle a navigation request, which is treated as a form submission.
     * @param webView Our web view
     * @param url navigation target
     * @return true only when the parameters were stored in the view's bundle
     */
    private boolean handleUri(WebView webView, Uri url) {
        boolean navigate = false;
        if (url != null) {
            try {
                if (useFormSubmit) {
                    // Do not navigate
                    submitForm(webView, url);
                } else if ((webView instanceof TemplateWebView) && (((TemplateWebView) webView).getBundle() != null)) {
                    // The page isn't loaded yet, the parameters are applied in onPageFinished
                    Bundle bundle = ((TemplateWebView) webView).getBundle();
                    storeQueryParameters(bundle, url);
                    navigate = true;
                } else {
                    if (host != null) {
                        // Dialogs are enabled before the submit is processed.
                        host.setDialogsEnabled(true);
                    }
                    submitForm(webView, url);
                }
            } catch (UnsupportedOperationException ignored) {
            }
        }
        return navigate;
    }

    /**
     * @param message Template and possibly an email message to load this view for
     */
    public void setMessage(MessageWithAttachments message) {
        this.message = message;
    }

    /**
     * Enable the internal fully-automated form submission mode
     */
    void enableFormSubmit() {
        // A one-way switch; nothing in this class turns it back off.
        useFormSubmit = true;
    }

    /**
     * Called upon completion of the page load.
     * Adjusts the page so forms submit back to us, and restores any stored parameters.
     *
     * @param webView The webview performing the page load
     * @param url     The URL we completed loading
     */
    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        if (!url.equalsIgnoreCase("about:blank") && !url.startsWith("http://localhost/")) {
            // Fix-up the margins
            runJavascript(webView, "document.getElementsByTagName(\"body\")[0].style.padding = \"0\";");
            runJavascript(webView, "document.getElementsByTagName(\"body\")[0].style.margin = \"0\";");
            // Hide the submit/reset buttons
            hideSubmitButtons(webView);
            // Call our GET handler instead of posting to a remote
            runJavascript(webView, "var forms = document.querySelectorAll(\"form[method='post']\"); " +
                    "for (var i = 0; i < forms.length; i++) { " +
                    "forms[i].removeAttribute(\"enctype\"); " +
                    "forms[i].action = \"http://localhost\"; " +
                    "forms[i].method = \"GET\"; " +
                    "}");
        }
        // Restore any existing parameters from the bundle
        if (webView instanceof TemplateWebView) {
            // Runs for every URL, including localhost. Stored values are applied with overwrite
            // true, so empty values also clear fields. The bundle is then dropped so later loads
            // do not reapply it, and handleUri stops storing into it.
            Bundle bundle = ((TemplateWebView) webView).getBundle();
            if (bundle != null) {
                fillFormFields(bundle, webView, true);
                // Get rid of the bundle
                ((TemplateWebView) webView).setBundle(null);
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The default response stands unless a stylesheet is found below.
        WebResourceResponse response = super.shouldInterceptRequest(view, request);
        // WebResourceRequest.getUrl needs API 21.
        if ((request != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            Uri uri = request.getUrl();
            if (uri != null) {
                String path = uri.getPath();
                if (path!= null) {
                    // Serve style sheets from the template's attachments when available
                    if ((message != null) && (path.endsWith(".css"))) {
                        InputStream inputStream = message.message.getTemplate().openAttachmentStream(path, view.getContext());
                        if (inputStream != null) {
                            response = new WebResourceResponse("text/css", "utf-8", inputStream);
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Override for navigation handling by URL string
     * @param view the webView attempting to navigate
     * @param url  the URL we're trying to navigate to
     * @return true If we handled things and we don't want the browser to do stuff, false let WebView handle it
     * */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The older overload; both overloads route through handleUri.
        return handleUri(view, Uri.parse(url));
    }

    /**
     * Override for navigation handling by request
     * @param view the webView attempting to navigate
     * @param request  the URL we are trying to navigate to
     * @return true If we handled things and we don't want the browser to do stuff, false let WebView handle it
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // getUrl needs API 21. Below that, the request is not intercepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return handleUri(view, request.getUrl());
        } else {
            return false;
        }
    }
}
