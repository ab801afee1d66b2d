/*
 * Loads message templates from the app's assets, a template content provider or a templates folder
 * picked in settings, and turns their text into message fields, sequence numbers, prompts and an
 * optional HTML form body. Templates are built by loadTemplate, fromText, fromAttachment or
 * fromStream; these record where the text came from in sourceUri and sourceRelative, and
 * locateTemplate finds a template by name across the locations. applyHeaders reads def and
 * sequence headers and expands variables; parseHeaders then expands angle-bracket tags in each
 * header line and copies the results into the message, recording form name, form parameters and
 * reply template. loadBody reads the HTML form beside the template, and expandBodyTags fills its
 * brace tags from prompts, variables and resolveBuiltin. Tag lookups read prompts and variables as
 * they stand, and restoreHeaders only has values after parseHeaders has run.
 */
package com.prisavia.woad;

import app.settings.TemplatesFolderFragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import com.prisavia.common.ContentFileUtils;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.NamedStream;
import com.prisavia.common.SeverityLevel;
import com.prisavia.common.TemplatePicker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//
// Message template.
//
// Contains the (unprocessed) message text, header variables, and form field prompts.
//
public class MessageTemplate implements Parcelable {

    /**
     * Raw template text: header lines such as to:, subject: or def:, then a msg: line and the
     * body. Set by the factory methods; applyHeaders, parseHeaders, isHeaderForm and
     * collectHeaderPrompts only read it, splitting on newlines or matching tags.
     */
    private StringBuilder body = null;
    /**
     * HTML form text read by loadBody, null until then. expandBodyTags replaces it with an
     * expanded copy and collectBodyPrompts scans it for ask and select tags, so both need loadBody
     * to have found a form.
     */
    private StringBuilder bodyText = null;
    /**
     * Prompt fields found by collectPrompts, keyed by their tag text with the start and end
     * offsets of each match. Created lazily; lookupValue reads values from it for ask and select
     * tags.
     */
    private FormFieldMap prompts = null;
    /**
     * Template variables from def headers, or from saved attachment values in fromAttachment.
     * expandVariables rewrites their labels in place and lookupValue serves them for var tags.
     */
    private ParameterMap variables = null;
    /**
     * Value lists added by addVariable, keyed in lower case; expandAngleTags uses only the first
     * entry of a list. While null, expandMessageFields does nothing.
     */
    private HashMap<String, List<String>> variableLists = null;
    /**
     * HTML form file name from the form header; parseHeaders always ends it in .html, and loadBody
     * opens it beside the template.
     */
    private String formName = null;
    /**
     * Text after the first comma of the form header, kept only when non-empty.
     */
    private String formParams = null;
    /**
     * Value of the replytemplate header, kept only when non-empty.
     */
    private String replyTemplate = null;
    /**
     * Name or URI the template was read from; its parent location is where loadBody and
     * openAttachmentStream look for the HTML form and attachments.
     */
    private String sourceUri = null;
    /**
     * True when sourceUri is a path resolved through openStream against assets and provider; false
     * when it is a content URI, whose siblings are opened through
     * ContentFileUtils.openSiblingStream.
     */
    private boolean sourceRelative = true;
    /**
     * Message fields as parseHeaders left them; restoreHeaders writes these four back.
     */
    private String savedTo = null;
    private String savedCc = null;
    private String savedSubject = null;
    private String savedBody = null;
    /**
     * Message body as it was before parseHeaders replaced it with the template body.
     */
    private String originalBody = null;


    /**
     * Instances come from the static factory methods, which set source fields and body, or from
     * the Parcel constructor.
     */
    private MessageTemplate () { }

    // Gets the templates folder from the settings.
    @Nullable
    public static DocumentFile createSettings(@Nullable Context context) {
        // A null context gives null, which openReference, openSettingsStream and parentRef treat
        // as having no templates folder. A new TemplatesFolderFragment is created here only to use
        // its getSelectedStorage lookup against the default preferences.
        if (context != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            TemplatesFolderFragment fragment = new TemplatesFolderFragment();
            return fragment.getSelectedStorage(context, settings);
        }
        return null;
    }

    //
    // Resolves a bare template name (no "S__" or "O__" prefix) against the two
    // well-known template locations:
    //   - Standard Templates inside the app's assets directory.
    //   - The template provider.
    // Assets are searched before the provider, unless
    // TemplatePicker.isCheckProviderFirst says otherwise.
    // Returns the first match, or null if neither location has one.
    //
    @Nullable
    static NamedStream findTemplate(@NonNull String name,
                                             @Nullable Context context) {
        // The setting only swaps the order: both locations are tried, the second only when the
        // first gives null.
        if (TemplatePicker.isCheckProviderFirst(context)) {
            NamedStream result = findInProvider(name, context);
            return result != null ? result : findInAssets(name, context);
        }
        NamedStream result = findInAssets(name, context);
        return result != null ? result : findInProvider(name, context);
    }

    // Searches the Standard Templates folder for a template with the given name.
    // The name must be a bare filename (no storage prefix).
    @Nullable
    private static NamedStream findInAssets(@NonNull String name,
                                             @Nullable Context context) {
        // findAssetPath walks the whole Standard Templates tree, so the bare name can match a file
        // in any subfolder, ignoring case, with the first match in listing order winning. The
        // stream's name is the full asset path, such as Standard Templates/A/b.txt, and its flag
        // is true.
        AssetManager assetMgr = context.getAssets();
        if (assetMgr != null) {
            String assetName = MessageTemplate.findAssetPath("Standard Templates", "", name, assetMgr);
            if (assetName != null) {
                try {
                    InputStream inStream = assetMgr.open(assetName);
                    if (inStream != null) {
                        return new NamedStream(inStream, assetName, true);
                    }
                } catch (IOException ignoreException) {
                    // Ignore a missing or unreadable template asset; falls through to null.
                }
            }
        }
        return null;
    }

    // Searches the template provider for a template with the given name.
    @Nullable
    private static NamedStream findInProvider(@NonNull String name,
                                               @Nullable Context context) {
        NamedStream result = null;
        // The name is appended to the provider URI path and a fixed selection token is passed, the
        // same one openProviderStream uses when the template's location is unknown. Column 0 of
        // the first row holds the template text, turned into bytes with the platform default
        // charset; the stream's name is the bare name and its flag is true.
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                String actualName = name;
                Uri providerUri = Uri.parse("content://com.prisavia.woad.woadtemplates/" + actualName);
                // The cursor is closed by try-with-resources once its text has been copied into a
                // ByteArrayInputStream, so the returned stream does not depend on it.
                try (Cursor cursor = resolver.query(providerUri, null, "template_find_case_insensitive", null, null)) {
                    if (cursor != null){
                        if (cursor.moveToFirst()) {
                            String body = cursor.getString(0);
                            InputStream stream = new ByteArrayInputStream(body.getBytes());
                            result = new NamedStream(stream, actualName, true);
                        }
                    }
                }
            }
        } catch (RuntimeException ignore) {
            // The template provider could not be queried; skip it.
        }
        return result;
    }

    //
    // Finds and opens the template given by a filename. Looks the name up in the
    // settings templates folder first and falls back to the standard template
    // locations. Returns an open stream, or null if no such template exists.
    //
    @Nullable
    static NamedStream locateTemplate(@Nullable String name, @Nullable Context context) {
        // Null and empty names give null without touching storage. The templates folder is tried
        // before the built-in locations, so a file there overrides a built-in template of the same
        // name.
        if ((name != null) && !name.isEmpty()) {
            NamedStream result = MessageTemplate.openSettingsStream(name, context);
            if (result == null) {
                return MessageTemplate.findTemplate(name, context);
            }
            return result;
        }
        return null;
    }

    //
    // Test for an opaque storage reference, of the form: "O__id".
    //
    public static boolean isOpaqueRef(@Nullable String sourceRef) {
        // The prefix test is case-sensitive: "O__x" matches, "o__x" does not, and null never
        // matches.
        return (sourceRef != null) && sourceRef.startsWith("O__");
    }

    //
    // Test for a standard template reference, of the form: "S__filename".
    //
    public static boolean isStandardRef(@Nullable String sourceRef) {
        // Case-sensitive like isOpaqueRef: "S__x" matches, "s__x" does not.
        return (sourceRef != null) && sourceRef.startsWith("S__");
    }

    //
    // Check if the provided string is a stored template reference.
    //
    public static boolean isTemplateRef(@Nullable String sourceRef) {
        // The part after the three prefix characters is what openReference, loadTemplate and
        // parentRef strip off and resolve.
        return isStandardRef(sourceRef) || isOpaqueRef(sourceRef);
    }

    //
    // Expand the tags within the template variables.
    // If any of the values expand to themselves, warn the user.
    //
    private void expandVariables(Message message) {
        // Needs MainActivity.getInstance() for its context and warning text. Each pass rebuilds
        // every variable's label: tags containing a space go to lookupValue, others to
        // resolveBuiltin. Passes repeat while any replacement happened, so if variable a holds
        // "<var b>" and b holds "<date>", pass one turns a into "<date>" and pass two turns it
        // into the date.
        if (this.variables != null) {
            MainActivity instance = MainActivity.getInstance();
            Context context = instance.getBaseContext();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // Variables can reference each other, so keep expanding until nothing more is expanded.
            boolean expandedAny = true;
            boolean unexpanded = false;
            // Matches from a "<" to the nearest ">", across line breaks; the "(.|\n)" group is
            // needed because "." alone stops at a newline.
            Pattern tagPattern = Pattern.compile("<(.|\\n)*?>");
            while (expandedAny) {
                expandedAny = false;
                for (Map.Entry<String, SelectableLabel> field : this.variables.entrySet()) {
                    SelectableLabel value = field.getValue();
                    // A fresh buffer for each variable on each pass. A tag that resolves to null
                    // gets no appendReplacement, so the next appendReplacement or appendTail
                    // copies it through unchanged.
                    StringBuffer expanded = new StringBuffer(16);
                    Matcher parmMatcher = tagPattern.matcher(value.getLabel());
                    while (parmMatcher.find()) {
                        String newLabel;
                        // The brackets are cut off after lowercasing and the rest trimmed: "<Var
                        // Name >" becomes "var name", whose space at index 3 sends it to
                        // lookupValue.
                        String tagName = parmMatcher.group().toLowerCase(Locale.ENGLISH).substring(1, parmMatcher.group().length() - 1).trim();
                        int index = tagName.indexOf(' ');
                        if (index != (-1)) {
                            newLabel = lookupValue(tagName, index);
                        } else {
                            newLabel = resolveBuiltin(tagName, settings, context, message);
                        }
                        if (newLabel != null) {
                            // A replacement equal to the variable's whole current label, ignoring
                            // case, is not applied; it counts as a tag that expands to itself and
                            // raises the single warning after all passes. Marking the variable
                            // selected makes its rebuilt label be stored below.
                            if (!newLabel.equalsIgnoreCase(value.getLabel())) {
                                // The newLabel might be an empty string
                                parmMatcher.appendReplacement(expanded, Matcher.quoteReplacement(newLabel));
                                expandedAny = true;
                                value.setSelected(true);
                            } else {
                                unexpanded = true;
                            }
                        }
                    }
                    parmMatcher.appendTail(expanded);
                    if (value.isSelected()) {
                        value.setLabel(expanded.toString());
                    }
                }
            }
            // Shown once at most, naming sourceUri, however many variables expanded to themselves.
            if (unexpanded) {
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, instance.getString(R.string.template_unknown_parm, this.sourceUri), true, true);
            }
        }
    }

    //
    // Expands the "var name" tags in a single message field, using the variable
    // lists added through 'addVariable'. Any other tag is removed.
    //
    private String expandAngleTags(String text, SharedPreferences settings,
                                   Context context, Message message) {
        // Unlike expandTagsIn, every tag found is rewritten. A var tag whose name has a non-empty
        // list in variableLists takes the first entry, so "<var unit>" with list [A, B] becomes
        // "A"; any tag left with no value becomes empty text. variableLists must be non-null,
        // which expandMessageFields checks.
        StringBuffer expanded = new StringBuffer(text.length());
        String newValue;
        Pattern parmPattern = Pattern.compile("<(.|\\n)*?>");
        Matcher parmMatcher = parmPattern.matcher(text);
        while (parmMatcher.find()) {
            newValue = null;
            String tagName = parmMatcher.group().toLowerCase(Locale.ENGLISH)
                    .substring(1, parmMatcher.group().length() - 1)
                    .trim();
            int index = tagName.indexOf(' ');
            if (index != (-1)) {
                String category = tagName.substring(0, index).trim();
                if (category.equalsIgnoreCase("var")) {
                    // The name after the first space is lowercased with the English locale and
                    // trimmed, the same way addVariable stores keys.
                    List<String> values = this.variableLists.get(tagName.substring(index).toLowerCase(Locale.ENGLISH).trim());
                    if ((values != null) && !values.isEmpty()) {
                        newValue = values.get(0);
                    } else {
                        newValue = resolveBuiltin(category, settings, context, message);
                    }
                }
            }
            if (newValue != null) {
                // The newValue might be an empty string.
                parmMatcher.appendReplacement(expanded, Matcher.quoteReplacement(newValue));
            } else {
                // Remove unmatched tags from the field.
                parmMatcher.appendReplacement(expanded, Matcher.quoteReplacement(""));
            }
        }
        parmMatcher.appendTail(expanded);
        return expanded.toString();
    }

    //
    // Expand all the tags contained within the string builder object.
    // Angle brackets delimit the tags when 'pipeFormat' is set, braces otherwise.
    //
    private StringBuilder expandTagsIn(StringBuilder text,
                                         boolean pipeFormat, Message message) {
        // Angle brackets are used for template lines and braces for the HTML form body. Tags
        // containing a space go to lookupValue, the rest to resolveBuiltin; a tag resolving to
        // null stays in the text as written, while an empty value removes it. Needs
        // MainActivity.getInstance() for settings and context.
        String startDelimiter = MessageTemplate.openDelimiter(pipeFormat);
        String endDelimiter = MessageTemplate.closeDelimiter(pipeFormat);
        MainActivity instance = MainActivity.getInstance();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(instance);
        String newValue;
        StringBuffer expanded = new StringBuffer(text.length());
        // One or more characters that are not the opening delimiter, up to the first closing one:
        // in "{{date}" only "{date}" is a tag, and "{a}b}" yields "{a}".
        Matcher parmMatcher = Pattern.compile(startDelimiter + "([^" + startDelimiter + "])+?" + endDelimiter, Pattern.DOTALL).matcher(text);
        while (parmMatcher.find()) {
            newValue = null;
            // The inner text is trimmed and lowercased, so "{ Date }" resolves as "date".
            String tagName = parmMatcher.group().substring(1, parmMatcher.group().length() - 1).trim().toLowerCase();
            int index = tagName.indexOf(' ');
            if (index != (-1)) {
                newValue = lookupValue(tagName, index);
            } else {
                String newLabel = resolveBuiltin(tagName, settings, instance, message);
                if (newLabel != null) {
                    newValue = newLabel;
                }
            }
            if (newValue != null) {
                // The newValue might be an empty string
                parmMatcher.appendReplacement(expanded, Matcher.quoteReplacement(newValue));
            }
        }
        parmMatcher.appendTail(expanded);
        // Returns a new builder; callers must use the result, as expandBodyTags and parseHeaders
        // do.
        return new StringBuilder(expanded);
    }

    //
    // Collect prompts within the string builder object.
    // Returns false if no prompts are found.
    //
    private boolean collectPrompts(StringBuilder text, boolean pipeFormat) {
        String startDelimiter = MessageTemplate.openDelimiter(pipeFormat);
        String endDelimiter = MessageTemplate.closeDelimiter(pipeFormat);
        // Matches an opening delimiter, optional whitespace, ask or select in any case, at least
        // one whitespace, then everything up to the first closing delimiter on the same line,
        // since DOTALL is not set. "<Ask Call sign>" gives the key "Ask Call sign" with the
        // match's start and end offsets.
        Matcher parmMatcher = Pattern.compile(startDelimiter + "(\\s*?)(ask|select)(\\s+?)(.*?)" + endDelimiter, Pattern.CASE_INSENSITIVE).matcher(text);
        while (parmMatcher.find()) {
            String tagName = parmMatcher.group().substring(1, parmMatcher.group().length() - 1).trim();
            int startPos = parmMatcher.start();
            int endPos = parmMatcher.end();
            if (this.prompts == null) {
                this.prompts = new FormFieldMap();
            }
            // addField returns false for a name already present; the warning names it and
            // collection continues.
            boolean newField = this.prompts.addField(tagName, startPos, endPos);
            if (!newField) {
                // Duplicate field name
                MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_WARNING, MainActivity.getInstance().getString(R.string.duplicate_prompt_warning, tagName), false, true);
            }
        }
        // Prompts already in the map count too, so collectHeaderPrompts and collectBodyPrompts
        // clear it before calling.
        return ((this.prompts != null) && !this.prompts.isEmpty());
    }

    //
    // Attempts to open a named stream from the Standard Templates (assets)
    // and the template provider. The assets are tried first, unless
    // TemplatePicker.isCheckProviderFirst says otherwise.
    // Returns the first stream found, or null if neither location has it.
    //
    // The 'searchSubfolders' flag allows a search by file name when the
    //  exact path is not found.
    //
    // The 'caseBlind' flag is used for a case-insensitive search by name.
    //
    @Nullable
    private static InputStream openStream(@NonNull Context context, @NonNull String name,
                                   boolean searchSubfolders, boolean caseBlind) {
        // Both locations get the same flags; the second is tried only when the first gives null.
        if (TemplatePicker.isCheckProviderFirst(context)) {
            InputStream result = MessageTemplate.openProviderStream(context, name, searchSubfolders, caseBlind);
            return (result != null) ? result : MessageTemplate.openAssetStream(context, name, searchSubfolders, caseBlind);
        }
        InputStream result = MessageTemplate.openAssetStream(context, name, searchSubfolders, caseBlind);
        return (result != null) ? result : MessageTemplate.openProviderStream(context, name, searchSubfolders, caseBlind);
    }

    //
    // Attempts to find a named stream in the Standard Templates folder.
    // Returns null if not found.
    // See 'openStream' above for details on 'searchSubfolders' and 'caseBlind'.
    //
    @Nullable
    private static InputStream openAssetStream(@NonNull Context context,
                                        @NonNull String name, boolean searchSubfolders, boolean caseBlind) {
        AssetManager assetMgr = context.getAssets();
        if (assetMgr != null) {
            InputStream result = openAssetOrFile(assetMgr, name, caseBlind);
            if ((result == null) && searchSubfolders) {
                // getPathSegments splits on "/", so "A/B/c.html" gives [A, B, c.html] and the
                // fallback searches the whole A tree for a path ending in c.html, ignoring case. A
                // one-segment name gets no fallback.
                List<String> pathSegments = Uri.parse(name).getPathSegments();
                if (pathSegments.size() >= 2) {
                    // Assume the requested name is path/name
                    String actualPath = pathSegments.get(0);
                    String nameToFind = pathSegments.get(pathSegments.size() - 1);
                    return MessageTemplate.findAssetByName(assetMgr, actualPath, nameToFind);
                }
            }
            return result;
        }
        return null;
    }

    //
    // Attempts to find a named stream in the template provider.
    // Returns null if not found.
    // See 'openStream' above for details on 'searchSubfolders' and 'caseBlind'.
    //
    @Nullable
    private static InputStream openProviderStream(@NonNull Context context,
                                           @NonNull String name, boolean searchSubfolders, boolean caseBlind) {
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            Uri providerUri = Uri.parse("content://com.prisavia.woad.woadtemplates/" + name);
            // The selection argument is a fixed token picked by caseBlind. The subfolder search
            // runs only when the first query returns no cursor at all; a cursor with no rows gives
            // null without it. Column 0 text is converted with the platform default charset.
            try (Cursor cursor = resolver.query(providerUri, null, caseBlind
                    ? "template_case_insensitive" : "template", null, null)) {
                if (cursor == null && searchSubfolders){
                    // Try to find a template with the given name, location unknown.
                    try (Cursor result = resolver.query(providerUri, null,
                            "template_find_case_insensitive", null, null)){
                        if (result != null) {
                            if (result.moveToFirst()) {
                                String body = result.getString(0);
                                InputStream stream = new ByteArrayInputStream(body.getBytes());
                                return stream;
                            }
                        }
                    }
                } else if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String body = cursor.getString(0);
                        InputStream stream = new ByteArrayInputStream(body.getBytes());
                        return stream;
                    }
                }
            }
        }
        return null;
    }

    //
    // Attempts to open the specified file, looking in the Standard Templates folder.
    // If specified, performs a case-insensitive search.
    // Returns null if not found.
    //
    @Nullable
    private static InputStream openAssetOrFile(@NonNull AssetManager assetMgr, String name, boolean caseBlind) {
        InputStream inStream = null;
        try {
            // The exact name is tried first; an IOException just leaves inStream null.
            inStream = assetMgr.open(name);
        } catch (IOException ignoreException) {
            // Ignore missing asset file.
        }
        // If we could not find the file, try a case-insensitive search for the file.
        if (caseBlind && (inStream == null)) {
            try {
                // With caseBlind, the parent folder is listed and each entry compared ignoring
                // case, so "Forms/report.TXT" can open "Forms/Report.txt". A name with no parent
                // folder gets only the exact try.
                File nameAndPath = new File(Uri.parse(name).getPath());
                File nameWithoutPath = nameAndPath.getParentFile();
                if (nameWithoutPath != null) {
                    File nameToFind = new File(Uri.parse(name).getLastPathSegment());
                    String[] siblings = assetMgr.list(nameWithoutPath.getPath());
                    String actualName = nameToFind.getPath();
                    if (siblings != null) {
                        for (String sibling : siblings) {
                            if (sibling.equalsIgnoreCase(actualName)) {
                                return assetMgr.open(new File(nameWithoutPath, sibling).getPath());
                            }
                        }
                    }
                }
            } catch (IOException ignoreException) {
                // Ignore missing asset file.
            }
        }
        return inStream;
    }

    //
    // Creates a MessageTemplate object from a saved template attachment.
    //
    static MessageTemplate fromAttachment(AttachmentEntry attEntry, Context context) {
        // The reply template name is resolved through locateTemplate, so the templates folder wins
        // over built-in locations. Empty or unreadable text gives null. The NamedStream flag read
        // by isCompressed becomes sourceRelative: true for asset and provider matches, false for
        // templates-folder files.
        MessageTemplate result = null;
        if (attEntry != null) {
            String templateRef = attEntry.getReplyTemplate();
            NamedStream nameAndStream = MessageTemplate.locateTemplate(templateRef, context);
            if (nameAndStream != null) {
                StringBuilder builder = CoordinateUtils.readStreamToString(nameAndStream.getStream());
                if ((builder != null) && (builder.length() > 0)) {
                    result = new MessageTemplate();
                    result.sourceUri = nameAndStream.getName();
                    result.sourceRelative = nameAndStream.isCompressed();
                    result.body = builder;
                    // Recover the saved variable values. Empty values are not restored.
                    if (!attEntry.getVariables().isEmpty()) {
                        if (result.variables == null) {
                            result.variables = new ParameterMap();
                        }
                        // Only the first value of each saved variable is restored as a
                        // SelectableLabel; variables with no values are skipped.
                        for (Map.Entry<String, List<String>> nextEntry : ((Map<String, List<String>>) attEntry.getVariables()).entrySet()) {
                            if (!nextEntry.getValue().isEmpty()) {
                                String key = nextEntry.getKey();
                                SelectableLabel value = new SelectableLabel(nextEntry.getValue().get(0));
                                result.variables.put(key, value);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    //
    // Open a template from a reference, for either template type S__ (standard template)
    //  or O__ (relative to the templates folder).
    // Returns null if the template prefix is unrecognized. Otherwise, returns the
    //  input stream, or throws a FileNotFoundException on failure.
    //
    @Nullable
    public static InputStream openReference(@NonNull Context context,
                                            String sourceRef) throws FileNotFoundException {
        // sourceRef must be non-null. One leading separator is dropped, so "/S__a.txt" behaves
        // like "S__a.txt". Standard references open the exact asset or provider path, with no
        // subfolder or case-blind search and no added extension, unlike loadTemplate.
        if (sourceRef.startsWith(File.separator)) {
            sourceRef = sourceRef.substring(1);
        }
        if (MessageTemplate.isTemplateRef(sourceRef)) {
            if (MessageTemplate.isStandardRef(sourceRef)) {
                String uriString = sourceRef.substring(3);
                return MessageTemplate.openStream(context, uriString, false, false);
            }
            if (MessageTemplate.isOpaqueRef(sourceRef)) {
                // The path is relative to the templates folder, with encoded separators.
                DocumentFile settingsFolder = MessageTemplate.createSettings(context);
                if (settingsFolder == null) {
                    throw new FileNotFoundException(sourceRef);
                }
                // Separators in the rest become "%2F" and the result is appended directly to the
                // folder's URI string: "O__sub/a.txt" appends "sub%2Fa.txt". With no templates
                // folder, the FileNotFoundException carries the reference.
                String actualPath = sourceRef.substring(3);
                actualPath = separatorPattern.matcher(actualPath).replaceAll("%2F");
                Uri sourceUri = Uri.parse(settingsFolder.getUri() + actualPath);
                return context.getContentResolver().openInputStream(sourceUri);
            }
        }
        // Any other string gives null rather than an exception.
        return null;
     }

    //
    // Creates a MessageTemplate object from the given stream.
    // Returns null on failure.
    //
    @Nullable
    private static MessageTemplate fromStream(InputStream templateStream, String sourceRef, boolean sourceRelative) {
        // Empty or unreadable text gives null, so callers cannot tell a missing file from an empty
        // one.
        MessageTemplate result = null;
        if (templateStream != null) {
            StringBuilder builder = CoordinateUtils.readStreamToString(templateStream);
            if ((builder != null) && (builder.length() > 0)) {
                result = new MessageTemplate();
                result.sourceUri = sourceRef;
                result.sourceRelative = sourceRelative;
                result.body = builder;
            }
        }
        return result;
    }

    //
    // Creates a MessageTemplate object from the given text.
    // Returns null on failure.
    //
    @Nullable
    public static MessageTemplate fromText(String text) {
        // Only null gives null; any other text, even empty, becomes a template with an empty
        // sourceUri and sourceRelative true.
        MessageTemplate result = null;
        if (text != null) {
            result = new MessageTemplate();
            result.sourceUri = "";
            result.sourceRelative = true;
            result.body = new StringBuilder(text);
        }
        return result;
    }

    //
    // Creates a MessageTemplate object from the given storage reference.
    // Returns null on failure.
    //
    @Nullable
    public static MessageTemplate loadTemplate(@NonNull Context context, String storageRef) {
        // Standard references get ".txt" appended, so "S__General/Note" opens "General/Note.txt"
        // from assets or provider with no subfolder or case-blind search, and sourceUri keeps the
        // extended name. Opaque references hold a full content URI after the prefix and load with
        // sourceRelative false. Each failure for either prefix shows an error naming the reference
        // without its prefix; other strings return null silently.
        MessageTemplate result = null;
        if (MessageTemplate.isTemplateRef(storageRef)) {
            if (MessageTemplate.isStandardRef(storageRef)) {
                String uriString = storageRef.substring(3);
                // Append the 'txt' extension to the name.
                String originalUri = uriString;
                uriString = uriString + ".txt";
                InputStream inStream = MessageTemplate.openStream(context, uriString, false, false);
                if (inStream != null) {
                    result = MessageTemplate.fromStream(inStream, uriString, true);
                }
                if (result == null) {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, MainActivity.getInstance().getString(R.string.template_standard_file_not_found, originalUri),true, true);
                }
            } else if (MessageTemplate.isOpaqueRef(storageRef)) {
                // The reference holds a URI after the prefix.
                String uriString = storageRef.substring(3);
                try {
                    InputStream inStream = context.getContentResolver().openInputStream(Uri.parse(uriString));
                    if (inStream != null) {
                        result = MessageTemplate.fromStream(inStream, uriString, false);
                    }
                } catch (FileNotFoundException ignoreException) {
                    // Ignore missing file; reported below.
                } catch (SecurityException exception) {
                    // A permission failure is shown with the exception's message; since result
                    // stays null, the not-found error below is shown too.
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, MainActivity.getInstance().getString(R.string.template_settings_restrictions, uriString, exception.getMessage()),true, true);
                }
                if (result == null) {
                    MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR, MainActivity.getInstance().getString(R.string.template_settings_file_not_found, uriString),true, true);
                }
            }
        }
        return result;
    }

    //
    // Searches the asset folder recursively for a file whose path ends with
    // the target name (ignoring case). Returns the input stream if found,
    // otherwise null.
    //
    @Nullable
    private static InputStream findAssetByName(@NonNull AssetManager assetMgr,
                                               @NonNull String name, @NonNull String target) {
        // Depth-first: a path whose listing has entries is treated as a folder and searched in
        // listing order, stopping at the first hit; a path with no entries is treated as a file
        // and opened when its full path ends with target, ignoring case. An IOException ends that
        // branch with null.
        InputStream inStream = null;
        try {
            String[] children = assetMgr.list(name);
            if (children.length > 0) {
                for (String child : children) {
                    inStream = findAssetByName(assetMgr, new File(name, child).getPath(), target);
                    if (inStream != null) {
                        break;
                    }
                }
            } else {
                String nameToTest = name.toLowerCase();
                String nameToFind = target.toLowerCase();
                if (nameToTest.endsWith(nameToFind)) {
                    // The file was found.
                    inStream = assetMgr.open(name);
                }
            }
        } catch (IOException ignoreException) {
            // Ignore missing asset file.
        }
        return inStream;
    }

    /**
     * Walks the asset tree depth-first from parentPath, carrying each entry's bare name in
     * childName. A leaf whose bare name equals name, ignoring case, returns its full path joined
     * with File.separator, such as "Standard Templates/A/b.txt"; the first match in listing order
     * wins and no match gives null. Unlike findAssetByName, it compares bare names and returns a
     * path, not a stream.
     */
    @Nullable
    private static String findAssetPath(@NonNull String parentPath, @NonNull String childName,
                                        @NonNull String name, @NonNull AssetManager assetManager) {
        String result = null;
        try {
            String[] children = assetManager.list(parentPath);
            if ((children != null) && children.length > 0) {
                for (String nextChild : children) {
                    result = findAssetPath(parentPath + File.separator + nextChild, nextChild, name, assetManager);
                    if (result != null)
                        return result;
                }
            } else {
                if (childName.equalsIgnoreCase(name))
                    return parentPath;
            }
        } catch (IOException ignoreException) {
            // Ignore missing asset folder.
        }
        return result;
    }

    /**
     * Returns regex text rather than a literal; the brace is escaped because expandTagsIn and
     * collectPrompts splice it straight into patterns, including inside a character class.
     */
    private static String openDelimiter(boolean pipeSyntax) {
        String bracketPattern;
        if (pipeSyntax) {
            // Angle brackets
            bracketPattern = "<";
        } else {
            // Brace brackets
            bracketPattern = "\\{";
        }
        return bracketPattern;
    }

    /**
     * Regex text for the closing delimiter, escaped for braces like openDelimiter.
     */
    private static String closeDelimiter(boolean pipeSyntax) {
        String bracketPattern;
        if (pipeSyntax) {
            bracketPattern = ">";
        } else {
            bracketPattern = "\\}";
        }
        return bracketPattern;
    }

    //
    // Returns the reference of the folder that contains the given template reference,
    // or null if it cannot be determined.
    //
    @Nullable
    public static String parentRef(@Nullable String sourceRef, @NonNull Context context) {
        String parentUri = null;
        if (MessageTemplate.isTemplateRef(sourceRef)) {
            // Standard references keep everything up to and including the last separator, prefix
            // included: "S__A/b.txt" gives "S__A/". A name with no separator gives null.
            if (MessageTemplate.isStandardRef(sourceRef)) {
                // Project assets
                String sep = File.separator;
                int pathEnd = sourceRef.lastIndexOf(sep);
                if (pathEnd != (-1)) {
                    parentUri = sourceRef.substring(0, pathEnd + sep.length());
                }
            } else {
                // Storage provider
                DocumentFile templateFolder = MessageTemplate.createSettings(context);
                if (templateFolder != null) {
                    Uri sourceUri = Uri.parse(sourceRef.substring(3));
                    String rootDocName = templateFolder.getUri().getLastPathSegment();
                    Uri fullUri = sourceUri;
                    String fullDocName = fullUri.getLastPathSegment();
                    if (fullDocName.startsWith(rootDocName)) {
                        fullDocName = fullDocName.substring(rootDocName.length());
                        String sep = File.separator;
                        int pathEnd = fullDocName.lastIndexOf(sep);
                        if (pathEnd != (-1)) {
                            parentUri = "O__" + fullDocName.substring(0, pathEnd + sep.length());
                        }
                    }
                }
            }
        }
        return parentUri;
    }

    //
    // Take the tagName with category and look up the value, if found.
    // "ask" and "select" tags are looked up in the prompts, "var" tags in the variables.
    //
    private String lookupValue(String tagName, int firstSpace) {
        // firstSpace is the index of the first space in tagName, as found by the callers. ask and
        // select tags are looked up by the whole tag text, such as "ask name", while var tags use
        // only the text after the category, so "var name" reads variable "name". Other categories
        // and absent entries give null, which callers treat as unresolved.
        String result = null;
        String category = tagName.substring(0, firstSpace).toLowerCase().trim();
        switch (category) {
            case "ask":
            case "select":
                if (this.prompts != null) {
                    PromptField newField = this.prompts.get(tagName);
                    if (newField != null) {
                        result = newField.getValue();
                    }
                }
                break;
            case "var":
                if (this.variables != null) {
                    String actualVariable = tagName.substring(firstSpace).trim();
                    SelectableLabel newValue = this.variables.get(actualVariable);
                    if (newValue != null) {
                        result = newValue.getLabel();
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    //
    // Resolve a built-in tag. Returns null if the tag is unknown or its value
    //  is not available.
    //
    @Nullable
    static String resolveBuiltin(@NonNull String tagName, @Nullable SharedPreferences settings,
                                 @Nullable Context context, @NonNull Message message) {
        // The tag is trimmed and lowercased, then matched against a fixed list. Most cases give
        // null when the settings or context they test is null; message must be non-null because
        // many cases read it unchecked. Null means unresolved, so expandTagsIn and expandVariables
        // leave the tag in place, while an empty string removes it.
        String result = null;
        String label = tagName.trim().toLowerCase(Locale.ENGLISH);
        switch (label) {
            case "gpsvalid":
                if (settings != null) {
                    // Localized yes or no from the gps_valid flag, no when the flag is unset.
                    if (settings.getBoolean("gps_valid", false)) {
                        result = context.getString(R.string.yes);
                    } else {
                        result = context.getString(R.string.no);
                    }
                }
                break;
            case "programversion":
                if (context != null) {
                    // Program name and a fixed version text joined by one space.
                    result = String.format("%1$s %2$s", context.getString(R.string.program_name), "1.5.17");
                }
                break;
            case "seqnum":
                if (settings != null) {
                    // Recover the stored sequence number
                    String storedWidth = settings.getString("sequence_number_length", "1");
                    String storedNumber = settings.getString("sequence_number", "0");
                    int width = 1;
                    try {
                        if (storedWidth != null) {
                            width = Integer.parseInt(storedWidth);
                        }
                    } catch (NumberFormatException ignoreException) {
                        // Ignore invalid length value, will use 1 instead.
                    }
                    if (width == 0) {
                        width = 1;
                    }
                    int seqNumber = 0;
                    try {
                        if (storedNumber != null) {
                            seqNumber = Integer.parseInt(storedNumber);
                        }
                    } catch (NumberFormatException ignoreException) {
                        // Ignore invalid sequence value.
                    }
                    // The width builds a zero-padded format: width 3 gives "%1$03d", so 7 prints
                    // as "007"; a number wider than the width prints in full.
                    String format = String.format(Locale.US, "%%1$0%1$dd", width);
                    result = String.format(format, seqNumber);
                }
                break;
            case "latitude":
            case "lat_signed_decimal":
                if (settings != null) {
                    // The preference holds a double's raw bits in a long. When the key is absent
                    // the default decodes to the fixed marker value, and a result within 1 of it
                    // means no position was stored, so the tag stays unresolved.
                    double testValue = Double.longBitsToDouble(settings.getLong("position_report_latitude",
                            Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    if (Math.abs(testValue - -1.7014117331926443E38) > 1) {
                        result = CoordinateUtils.formatLatitudeDecimal(testValue);
                    }
                }
                break;
            case "longitude":
            case "lon_signed_decimal":
                if (settings != null) {
                    double testValue = Double.longBitsToDouble(settings.getLong("position_report_longitude",
                            Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    if (Math.abs(testValue - -1.7014117331926443E38) > 1) {
                        result = CoordinateUtils.formatLongitudeDecimal(testValue);
                    }
                }
                break;
            case "position":
                // Unlike the single-coordinate tags, a missing latitude or longitude gives the
                // localized "position not known" text from MainActivity, so the tag is replaced
                // rather than left. With both present, CoordinateUtils.formatLatLonDms formats the
                // pair and needs a non-null context.
                if (settings != null) {
                    double testValue1 = Double.longBitsToDouble(settings.getLong("position_report_latitude",
                            Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    double testValue2 = Double.longBitsToDouble(settings.getLong("position_report_longitude",
                            Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    if ((Math.abs(testValue2 - -1.7014117331926443E38) < 1) || (Math.abs(testValue1 - -1.7014117331926443E38) < 1)) {
                        result = MainActivity.getInstance().getString(R.string.position_not_known);
                    } else {
                        if (context != null) {
                            result = CoordinateUtils.formatLatLonDms(testValue1, testValue2, context);
                        }
                    }
                }
                break;
            case "gps_decimal":
            case "gps":
                // Same handling as position, but from the gps_latitude and gps_longitude keys;
                // gps_decimal shares this formatting.
                if (settings != null) {
                    double testValue1 = Double.longBitsToDouble(settings.getLong("gps_latitude",
                            Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    double testValue2 = Double.longBitsToDouble(settings.getLong("gps_longitude",
                            Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    if ((Math.abs(testValue2 - -1.7014117331926443E38) < 1) || (Math.abs(testValue1 - -1.7014117331926443E38) < 1)) {
                        result = MainActivity.getInstance().getString(R.string.position_not_known);
                    } else {
                        if (context != null) {
                            result = CoordinateUtils.formatLatLonDms(testValue1, testValue2, context);
                        }
                    }
                }
                break;
            case "gps_signed_decimal":
                if (settings != null) {
                    double testValue1 = Double.longBitsToDouble(settings.getLong("gps_latitude",
                            Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    double testValue2 = Double.longBitsToDouble(settings.getLong("gps_longitude",
                            Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    if ((Math.abs(testValue2 - -1.7014117331926443E38) < 1) || (Math.abs(testValue1 - -1.7014117331926443E38) < 1)) {
                        result = MainActivity.getInstance().getString(R.string.position_not_known);
                    } else {
                        // US locale, four decimals each, space-separated: 12.5 and -3.25 give
                        // "12.5000 -3.2500".
                        result = String.format(Locale.US, "%1$5.4f %2$5.4f", testValue1, testValue2);
                    }
                }
                break;
            case "gpslatitude":
                // Same marker check as latitude, but from the gps_latitude key.
                if (settings != null) {
                    double testValue = Double.longBitsToDouble(settings.getLong("gps_latitude",
                            Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    if (Math.abs(testValue - -1.7014117331926443E38) > 1) {
                        result = CoordinateUtils.formatLatitudeDecimal(testValue);
                    }
                }
                break;
            case "gpslongitude":
                if (settings != null) {
                    double testValue = Double.longBitsToDouble(settings.getLong("gps_longitude",
                            Double.doubleToRawLongBits(-1.7014117331926443E38)));
                    if (Math.abs(testValue - -1.7014117331926443E38) > 1) {
                        result = CoordinateUtils.formatLongitudeDecimal(testValue);
                    }
                }
                break;
            case "gridsquare":
                if (settings != null) {
                    // Empty text when no grid square is stored, which removes the tag.
                    result = settings.getString("grid_square", "");
                }
                break;
            case "msgbody":
                // Always empty text, so the tag is removed; msgp2p below does the same.
                result = "";
                break;
            case "msgto":
                if (message.to != null) {
                    result = message.to;
                }
                break;
            case "msgcc":
                if (message.cc != null) {
                    result = message.cc;
                }
                break;
            case "msgsender":
                // Without a sender, use the local callsign.
                if ((message.from == null) || message.from.trim().isEmpty()) {
                    if (settings != null) {
                        result = MainActivity.getLocalCallsign(settings);
                    }
                } else {
                    result = message.from;
                }
                break;
            case "msgsubject":
                if (message.subject != null) {
                    result = message.subject;
                }
                break;
            case "msgisreply":
                if (context != null) {
                    // Both this and msgisforward answer from isForwarded, as localized yes or no.
                    if (message.isForwarded()) {
                        result = context.getString(R.string.yes);
                    } else {
                        result = context.getString(R.string.no);
                    }
                }
                break;
            case "msgisforward":
                if (context != null) {
                    if (message.isForwarded()) {
                        result = context.getString(R.string.yes);
                    } else {
                        result = context.getString(R.string.no);
                    }
                }
                break;
            case "msgp2p":
                result = "";
                break;
            case "msgoriginalid":
                // The msgoriginal tags read the message held by getAttachments(); without one they
                // give empty text, so the tag disappears instead of staying.
                if (message.getAttachments() != null) {
                    result = message.getAttachments().message.messageId;
                } else {
                    result = "";
                }
                break;
            case "msgisacknowledgement":
                if (context != null) {
                    if (message.acknowledgement != null) {
                        result = context.getString(R.string.yes);
                    } else {
                        result = context.getString(R.string.no);
                    }
                }
                break;
            case "msgoriginalsender":
                if (message.getAttachments() != null) {
                    result = message.getAttachments().message.from;
                } else {
                    result = "";
                }
                break;
            case "msgoriginalutcdate":
            case "msgoriginaludate":
                if (message.getAttachments() != null) {
                    result = DateFormatUtils.formatDate(message.getAttachments().message.date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME);
                } else {
                    result = "";
                }
                break;
            case "msgoriginaldate":
            case "msgoriginallocaldate":
                if (message.getAttachments() != null) {
                    result = DateFormatUtils.formatDate(message.getAttachments().message.date, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE);
                } else {
                    result = "";
                }
                break;
            case "msgoriginaltime":
            case "msgoriginallocaltime":
                if (message.getAttachments() != null) {
                    result = DateFormatUtils.formatDate(message.getAttachments().message.date, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_TIME);
                } else {
                    result = "";
                }
                break;
            case "msgoriginalutime":
            case "msgoriginalutctime":
                if (message.getAttachments() != null) {
                    result = DateFormatUtils.formatDate(message.getAttachments().message.date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_TIME);
                } else {
                    result = "";
                }
                break;
            case "msgoriginaldatetime":
            case "msgoriginallocaldatetime":
                if (message.getAttachments() != null) {
                    result = DateFormatUtils.formatDate(message.getAttachments().message.date, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME);
                } else {
                    result = "";
                }
                break;
            case "msgoriginalutcdatetime":
            case "msgoriginaludatetime":
                if (message.getAttachments() != null) {
                    result = DateFormatUtils.formatDate(message.getAttachments().message.date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME);
                } else {
                    result = "";
                }
                break;
            case "msgoriginaldtg":
            case "msgoriginaludtg":
                if (message.getAttachments() != null) {
                    result = DateFormatUtils.formatDate(message.getAttachments().message.date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_GROUP);
                } else {
                    result = "";
                }
                break;
            case "msgoriginalsubject":
                if (message.getAttachments() != null) {
                    result = message.getAttachments().message.subject;
                } else {
                    result = "";
                }
                break;
            case "msgoriginalsize":
                if (message.getAttachments() != null) {
                    result = Integer.toString(message.getAttachments().message.getSizeBytes());
                } else {
                    result = "";
                }
                break;
            case "msgoriginalattachmentcount":
                if (message.getAttachments() != null) {
                    // 0 when the original has no attachments, empty text when there is no
                    // original.
                    if (message.getAttachments().hasAttachments()) {
                        result = Integer.toString(message.getAttachments().getAttachments().size());
                    } else {
                        result = Integer.toString(0);
                    }
                } else {
                    result = "";
                }
                break;
            case "msgoriginalxml":
                if (message.getAttachments() != null) {
                    // The first attachment's file name, only when the message has the retry,
                    // unread or forwarded flag and attachments exist. Otherwise null, leaving the
                    // tag in place; this tag has no empty-text fallback.
                    if (message.isNeedsRetryFlag() || message.isUnread() || message.isForwarded()) {
                        if (message.getAttachments().hasAttachments())
                            result = message.getAttachments().getAttachments().get(0).getFileName();
                    }
                }
                break;
            case "msgoriginalbody":
                if (message.getAttachments() != null) {
                    result = message.getAttachments().message.body;
                } else {
                    result = "";
                }
                break;
            case "formfolder":
                // A null source, service name or gateway becomes empty text, here and in the two
                // cases below.
                result = message.getSourceRef();
                if (result == null) {
                    result = "";
                }
                break;
            case "formport":
                result = message.getServiceName();
                if (result == null) {
                    result = "";
                }
                break;
            case "formserver":
                result = message.getGateway();
                if (result == null) {
                    result = "";
                }
                break;
            case "callsign":
                if (settings != null) {
                    result = settings.getString("callsign", "");
                }
                break;
            case "day":
                // These render the message's own date through DateFormatUtils patterns; the
                // u-prefixed tags use the UTC patterns and the others the local ones.
                result = DateFormatUtils.formatDate(message.date, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DAY_OF_WEEK);
                break;
            case "date":
                result = DateFormatUtils.formatDate(message.date, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE);
                break;
            case "time":
                result = DateFormatUtils.formatDate(message.date, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_TIME);
                break;
            case "datetime":
                result = DateFormatUtils.formatDate(message.date, DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME);
                break;
            case "uday":
                result = DateFormatUtils.formatDate(message.date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DAY_OF_WEEK);
                break;
            case "udtg":
                result = DateFormatUtils.formatDate(message.date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_GROUP);
                break;
            case "udate":
                result = DateFormatUtils.formatDate(message.date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE);
                break;
            case "utime":
                result = DateFormatUtils.formatDate(message.date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_TIME);
                break;
            case "udatetime":
                result = DateFormatUtils.formatDate(message.date, DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME);
                break;
            default:
                // Unknown tag.
                break;
        }
        return result;
    }

    //
    // Open a template file in the templates folder for read. Expects the name as a
    //  bare filename, no wildcards. Returns null if no file is found.
    //
    @Nullable
    private static NamedStream openSettingsStream(String name, Context context) {
        // The folder must be a readable directory, and findFile looks up the name as given. The
        // stream's name is the file's content URI and its flag is false, which callers turn into
        // sourceRelative false. A reference that DocumentFile rejects with
        // IllegalArgumentException counts as not found.
        DocumentFile settingsFolder = MessageTemplate.createSettings(context);
        if (settingsFolder != null) {
            try {
                if (settingsFolder.isDirectory() && settingsFolder.canRead()) {
                    DocumentFile templateFile = settingsFolder.findFile(name);
                    if ((templateFile != null) && (templateFile.canRead())) {
                        try {
                            InputStream stream = context.getContentResolver().openInputStream(templateFile.getUri());
                            if (stream != null) {
                                return new NamedStream(stream, templateFile.getUri().toString(), false);
                            }
                        } catch (FileNotFoundException ignoreException) {
                            // Ignore missing file.
                        }
                    }
                }
            } catch (IllegalArgumentException ignoreException) {
                // Ignore a reference that cannot be resolved.
            }
        }
        return null;
    }

    public FormFieldMap getPrompts() {
        // Creates an empty map on first use, so this never returns null and fillPrompts can run
        // after it.
        if (this.prompts == null) {
            this.prompts = new FormFieldMap();
        }
        return this.prompts;
    }

    /**
     * Null unless parseHeaders met a non-empty replytemplate header.
     */
    String getReplyTemplate() {
        return this.replyTemplate;
    }

    /**
     * Returns the live builder; changes through it alter what applyHeaders, parseHeaders and
     * collectHeaderPrompts read.
     */
    public StringBuilder getBody() {
        return this.body;
    }

    //
    // Apply the header variables and sequence number settings, then expand the variables.
    // Returns false if no message is given.
    //
    public boolean applyHeaders(Message message) {
        // A null message gives false; any other call returns true, even when body is null. Only
        // lines before the msg header are read.
        if (message == null) {
            return false;
        }
        if (this.body != null) {
            String[] headerLines = this.body.toString().split("\n");
            boolean done = false;
            boolean setFound = false;
            boolean incFound = false;
            int newValue = 0;
            int incrementValue = 0;
            for (String token : headerLines) {
                if (done) {
                    break;
                }
                // The header name is the lowercased text before the first colon, the value the
                // trimmed rest: "SeqInc : 5" gives "seqinc" and "5". Lines without a colon get an
                // empty name and match no case.
                int endPos = token.indexOf(':');
                String nextHeader = "";
                String value = "";
                if (endPos != (-1)) {
                    nextHeader = token.substring(0, endPos).toLowerCase(Locale.ENGLISH).trim();
                    value = token.substring(endPos + 1).trim();
                }
                switch (nextHeader) {
                    case "def":
                        if (this.variables == null) {
                            this.variables = new ParameterMap();
                        }
                        // Expansion of variables does not occur until after all headers are read.
                        this.variables.putKeyValue(value);
                        break;
                    case "seqset":
                        // Only the first seqset header counts; an invalid number still counts as
                        // found and leaves the base at 0.
                        if (!setFound) {
                            setFound = true;
                            try {
                                newValue = Integer.parseInt(value);
                            } catch (NumberFormatException ignoreException) {
                                // Ignore invalid seqset value.
                            }
                        }
                        break;
                    case "seqinc":
                        if (!incFound) {
                            incFound = true;
                            // Only the first seqinc counts. A bare "seqinc:" means +1, and an
                            // invalid number leaves the increment at 0.
                            if (!value.isEmpty()) {
                                try {
                                    incrementValue = Integer.parseInt(value);
                                } catch (NumberFormatException ignoreException) {
                                    // Ignore invalid seqinc value.
                                }
                            } else {
                                incrementValue = 1;
                            }
                        }
                        break;
                    case "msg":
                        // The msg line ends the scan; its own value is not used here.
                        done = true;
                        break;
                }
            }
            // The stored number changes only when seqset or seqinc appears. The base is the seqset
            // value, or the stored sequence_number when only seqinc appears: stored "41" with a
            // bare seqinc gives 42, and "seqset: 100" with "seqinc: 5" gives 105. Writing before
            // expandVariables lets a seqnum tag in a def value see the new number.
            if (setFound || incFound) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getBaseContext());
                if (!setFound) {
                    String strValue = settings.getString("sequence_number", "0");
                    try {
                        newValue = Integer.parseInt(strValue);
                    } catch (NumberFormatException ignoreException) {
                        // Ignore invalid sequence value.
                    }
                }
                if (incFound) {
                    newValue = newValue + incrementValue;
                }
                String updatedPreference = Integer.toString(newValue);
                settings.edit().putString("sequence_number", updatedPreference).apply();
            }
            this.expandVariables(message);
        }
        return true;
    }

    //
    // Expand the base tags contained in the message body.
    //
    public void expandBodyTags(Message message) {
        // bodyText must come from loadBody; braces are the delimiters, so angle brackets in the
        // HTML pass through untouched. ask and select values are read from prompts as they stand
        // at this call.
        this.bodyText = this.expandTagsIn(this.bodyText, false, message);
    }

    //
    // Collect the prompts contained in the message body.
    // Returns true if any prompts were found.
    //
    public boolean collectBodyPrompts() {
        // Clears any prompts collected from the header text first, so afterwards the map holds
        // only the form's prompts; bodyText must be non-null.
        if (this.prompts != null) {
            this.prompts.clear();
        }
        return this.collectPrompts(this.bodyText, false);
    }

    //
    // Expand the variable tags contained in the message fields.
    //
    public void expandMessageFields(Message message, SharedPreferences settings, Context context) {
        // Does nothing until addVariable has been called. Each non-null field is rewritten through
        // expandAngleTags, which also removes any tag it cannot resolve.
        if (this.variableLists != null) {
            String result;
            if (message.to != null) {
                result = this.expandAngleTags(message.to, settings, context, message);
                message.to = result;
            }
            if (message.cc != null) {
                result = this.expandAngleTags(message.cc, settings, context, message);
                message.cc = result;
            }
            if (message.subject != null) {
                result = this.expandAngleTags(message.subject, settings, context, message);
                message.subject = result;
            }
            if (message.body != null) {
                result = this.expandAngleTags(message.body, settings, context, message);
                message.body = result;
            }
        }
    }

    //
    // Collect the prompts contained in the template text.
    // Returns true if any prompts were found.
    //
    public boolean collectHeaderPrompts() {
        // Scans the raw template text with angle delimiters, covering header lines and the body
        // after msg; the stored offsets index into body.
        if (this.prompts != null) {
            this.prompts.clear();
        }
        return this.collectPrompts(this.body, true);
    }

    //
    // Apply the template headers to the message. The 'msg' header starts the
    // message body; all following lines belong to the body.
    //
    public void parseHeaders(MessageWithAttachments fullMessage) {
        // body must be non-null. Before the msg header, lines without a colon are dropped. Each
        // header value is trimmed and tag-expanded with angle delimiters before use, so prompt
        // answers and variables are read as they stand at this call.
        boolean done = false;
        StringBuilder processedBody = new StringBuilder(16);
        String[] lines = this.body.toString().split("\n");
        for (String line : lines) {
            // Body lines may include ":" (like a time stamp), so copy them through.
            if (done) {
                // After msg, each line is added with a leading newline and its angle tags
                // expanded, so the body keeps its line breaks and colons in body lines are not
                // taken as headers.
                processedBody.append("\n");
                processedBody.append(this.expandTagsIn(new StringBuilder(line), true, fullMessage.message));
                continue;
            }
            int endPos = line.indexOf(':');
            if (endPos != (-1)) {
                String nextHeader = line.substring(0, endPos).toLowerCase(Locale.ENGLISH).trim();
                String value = line.substring(endPos + 1).trim();
                StringBuilder nextValue = new StringBuilder(value);
                nextValue = this.expandTagsIn(nextValue, true, fullMessage.message);
                value = nextValue.toString();
                switch (nextHeader) {
                    case "subject":
                    case "subj":
                        fullMessage.message.subject = value;
                        break;
                    case "to":
                        if (!value.isEmpty()) {
                            // An expanded value can contain newlines; they become "; ", so "A\nB"
                            // is stored as "A; B". An empty value leaves the field as it was.
                            if (value.contains("\n")) {
                                value = value.replace("\n", "; ");
                            }
                            fullMessage.message.to = value;
                        }
                        break;
                    case "cc":
                        if (!value.isEmpty()) {
                            if (value.contains("\n")) {
                                value = value.replace("\n", "; ");
                            }
                            fullMessage.message.cc = value;
                        }
                        break;
                    case "readonly":
                        if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
                            // Make message read-only
                            fullMessage.message.setReadOnly(true);
                        }
                        break;
                    case "attach":
                        if (!value.trim().isEmpty()) {
                            // Comma-separated entries, each trimmed and parsed as a URI. Each
                            // entry fromUri returns is added to the message and saved through the
                            // attachment manager; null entries and IOExceptions are skipped.
                            String[] attList = value.trim().split(",");
                            for (String name : attList) {
                                try {
                                    AttachmentEntry entry = AttachmentEntry.fromUri(Uri.parse(name.trim()));
                                    if (entry != null) {
                                        fullMessage.getAttachments().add(entry);
                                        MainActivity.getInstance().getAttachmentManager().saveAttachment(fullMessage.message, entry);
                                    }
                                } catch (IOException ignored) {
                                    // Ignore attachments that cannot be read.
                                }
                            }
                        }
                        break;
                    case "msg":
                        done = true;
                        // msg discards anything unknown headers added so far and starts the body
                        // with its own value.
                        processedBody.setLength(0);
                        processedBody.append(value);
                        break;
                    case "form":
                        // Parse the form file name, and if parameters are present, parse the parameters also.
                        int commaPos = value.indexOf(',');
                        if (commaPos != (-1)) {
                            String name = value.substring(0, commaPos).trim();
                            String parms = value.substring(commaPos + 1).trim();
                            if (!name.isEmpty()) {
                                if (name.trim().endsWith(".html")) {
                                    this.formName = name.trim();
                                } else {
                                    this.formName = name.trim() + ".html";
                                }
                                if (!parms.isEmpty()) {
                                    this.formParams = parms;
                                }
                            }
                        } else {
                            if (!value.isEmpty()) {
                                if (value.trim().endsWith(".html")) {
                                    this.formName = value.trim();
                                } else {
                                    this.formName = value.trim() + ".html";
                                }
                            }
                        }
                        break;
                    case "type":
                        // Recognized but ignored, so its value does not reach the body.
                        break;
                    case "replytemplate":
                        if (!value.isEmpty()) {
                            this.replyTemplate = value;
                        }
                        break;
                    default:
                        // Values of unrecognized headers are appended to the body text with no
                        // separator; a later msg header discards them.
                        processedBody.append(value);
                        break;
                }
            }
        }
        // originalBody keeps the message body as it was; the body is replaced only when the
        // template produced some text.
        this.originalBody = fullMessage.message.body;
        if (processedBody.length() > 0) {
            fullMessage.message.body = processedBody.toString();
        }
        // Keep the resulting fields so they can be restored later.
        this.savedTo = fullMessage.message.to;
        this.savedCc = fullMessage.message.cc;
        this.savedSubject = fullMessage.message.subject;
        this.savedBody = fullMessage.message.body;
    }

    //
    // Adds a variable with its list of values. Only the first value is used
    //  when expanding the variable.
    //
    public void addVariable(Map.Entry<String, List<String>> keyValue) {
        // Keys are lowercased with the English locale and trimmed, matching expandAngleTags
        // lookups; a repeated key replaces the earlier list, and a null entry is ignored.
        if (keyValue != null) {
            if (this.variableLists == null) {
                this.variableLists = new HashMap<>(1);
            }
            this.variableLists.put(keyValue.getKey().toLowerCase(Locale.ENGLISH).trim(), keyValue.getValue());
        }
    }

    //
    // Open a stream for a file located beside the current template.
    //
    @Nullable
    InputStream openAttachmentStream(String embeddingRef, Context context) {
        // Only the final name of embeddingRef is used, so any path in it is dropped. Content-URI
        // sources resolve it through ContentFileUtils; asset or provider sources look in
        // sourceUri's parent with subfolder and case-blind search.
        if (this.sourceUri != null) {
            File nameAndPath = new File(embeddingRef);
            String attachmentName = nameAndPath.getName();
            // Remove any "{...}" placeholders from the name.
            attachmentName = placeholderPattern.matcher(attachmentName).replaceAll("");
            if (!this.sourceRelative) {
                return ContentFileUtils.openSiblingStream(context, this.sourceUri, attachmentName);
            }
            File srcFile = new File(Uri.parse(this.sourceUri).getPath());
            File parentPath = srcFile.getParentFile();
            if (parentPath != null) {
                return MessageTemplate.openStream(context, (new File(parentPath.getPath(), attachmentName)).getPath(), true, true);
            }
        }
        return null;
    }

    //
    // Loads the HTML form text, if present, located beside the template.
    //
    public boolean loadBody(Context context) {
        // Needs formName from parseHeaders. The form is looked up beside the template the same way
        // openAttachmentStream looks up attachments, and the result is true only when non-empty
        // text was read.
        boolean found = false;
        if ((this.formName != null) && !this.formName.isEmpty() && (this.sourceUri != null)) {
            InputStream formStream = null;
            if (this.sourceRelative) {
                // Build the HTML file reference using parent folder from the template URI (plus the HTML file name).
                File srcFile = new File(Uri.parse(this.sourceUri).getPath());
                File parentPath = srcFile.getParentFile();
                if (parentPath != null) {
                    formStream = MessageTemplate.openStream(context, (new File(parentPath.getPath(), this.formName)).getPath(), true, true);
                }
            } else {
                formStream = ContentFileUtils.openSiblingStream(context, this.sourceUri, this.formName);
            }
            // bodyText takes whatever readStreamToString returns, replacing any earlier form text
            // even when nothing was found.
            this.bodyText = CoordinateUtils.readStreamToString(formStream);
            if ((this.bodyText != null) && (this.bodyText.length() > 0)) {
                found = true;
            }
        }
        return found;
    }

    //
    // Restores the message fields saved by 'parseHeaders'.
    //
    public void restoreHeaders(MessageWithAttachments attachments) {
        // Writes back the fields captured at the end of parseHeaders, nulls included, replacing
        // later edits such as those made by expandMessageFields.
        attachments.message.to = this.savedTo;
        attachments.message.cc = this.savedCc;
        attachments.message.subject = this.savedSubject;
        attachments.message.body = this.savedBody;
    }

    //
    // Show fields dialog interactively.
    //
    void fillPrompts(MessageWithAttachments messageObject, boolean isQueued, boolean allowEdit) {
        // prompts must be non-null: call collectHeaderPrompts, collectBodyPrompts or getPrompts
        // first.
        this.prompts.showFieldDialog(messageObject, isQueued, allowEdit);
    }

    //
    // Returns the template header variables.
    //
    public ParameterMap getVariables() {
        return this.variables;
    }

    //
    // Get the form parameter string.
    //
    String getFormParams() {
        return this.formParams;
    }

    //
    // A header form asks its prompts from the template's header lines: it names no HTML form
    // ("form:" header) before its "msg" header.
    //
    public boolean isHeaderForm() {
        // Scans header lines up to msg: false when a form header appears first, true otherwise,
        // including when body is null. A form header after msg does not count.
        if (this.body != null) {
            for (String line : this.body.toString().split("\n")) {
                int endPos = line.indexOf(':');
                if (endPos != (-1)) {
                    String header = line.substring(0, endPos).toLowerCase(Locale.ENGLISH).trim();
                    if (header.equals("msg")) {
                        break;
                    }
                    if (header.equals("form")) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public String getFormName() {
        return this.formName;
    }

    public StringBuilder getBodyText() {
        return this.bodyText;
    }

    /**
     * No file descriptors are written, so no special content flags apply.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly. body, bodyText, prompts and
        // variables are not written, so a template read back from a parcel has them null and keeps
        // only the variable lists, the source, form and reply fields, and the saved message
        // fields.
        dest.writeSerializable(this.variableLists);
        dest.writeString(this.formName);
        dest.writeString(this.formParams);
        dest.writeString(this.replyTemplate);
        dest.writeString(this.sourceUri);
        // Written as 1 or 0; the constructor reads any non-zero value as true.
        dest.writeInt(this.sourceRelative ? 1 : 0);
        dest.writeString(this.savedTo);
        dest.writeString(this.savedCc);
        dest.writeString(this.savedSubject);
        dest.writeString(this.savedBody);
        dest.writeString(this.originalBody);
    }

    public String getOriginalBody() {
        return this.originalBody;
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<MessageTemplate> CREATOR = new Creator<MessageTemplate>() {
        @Override
        public MessageTemplate createFromParcel(Parcel parcel) {
            return new MessageTemplate(parcel);
        }

        @Override
        public MessageTemplate[] newArray(int size) {
            return new MessageTemplate[size];
        }
    };

    /**
     * Reads in writeToParcel's order; the first serializable in the parcel is cast back to the
     * variable list map.
     */
    @SuppressWarnings("unchecked")
    public MessageTemplate(Parcel parcel) {
        this.variableLists = (HashMap<String, List<String>>) parcel.readSerializable();
        this.formName = parcel.readString();
        this.formParams = parcel.readString();
        this.replyTemplate = parcel.readString();
        this.sourceUri = parcel.readString();
        this.sourceRelative = parcel.readInt() != 0;
        this.savedTo = parcel.readString();
        this.savedCc = parcel.readString();
        this.savedSubject = parcel.readString();
        this.savedBody = parcel.readString();
        this.originalBody = parcel.readString();
    }

    /**
     * A "{", any run of characters other than "}", then any number of "}": "a{x}}.txt" becomes
     * "a.txt". An unclosed "{" also matches and removes the rest of the name.
     */
    private static final Pattern placeholderPattern = Pattern.compile("\\{[^\\}]*\\}*");
    /**
     * Used by openReference to turn each separator into "%2F".
     */
    private static final Pattern separatorPattern = Pattern.compile(File.separator);    // This pattern's literal is a regular expression itself.

}
