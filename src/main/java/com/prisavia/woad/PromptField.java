/*
 * Parses one prompt line, either "ask label[, flags]" or "select label, option[=value], ...", then
 * renders it as an HTML form fragment or an Android input view and reads the answer back. parse
 * must run first: it sets askMode, label, the flags and the option list that toHtml, createView
 * and readFromView depend on. Ask mode yields a text field. Select mode yields radio buttons, a
 * spinner or an HTML select. readFromView stores the answer through setValue, and getValue returns
 * it.
 */
package com.prisavia.woad;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.prisavia.common.CoordinateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PromptField {
    /**
     * askMode is true for "ask" lines; multiline and uppercase are set only by scanFlags, which
     * runs only in ask mode.
     */
    private boolean askMode = false, multiline = false, uppercase = false;
    private String label = null;
    private int lineStart = 0, lineEnd = 0;
    /**
     * Holds PromptOption objects and stays null until parseOptions runs, so in ask mode it is
     * always null.
     */
    private ArrayList options = null;
    private String value = null;

    // Scan the comma separated fields for modifiers. A field starting with "mu" makes
    // the input field multiline rather than a single line; a field starting with "up"
    // makes the input text uppercase.
    private boolean scanFlags(Matcher fields, String line) {
        int pos = 0;
        try {
            // find(pos) restarts the search at pos. The $ alternative matches at the end of the
            // line, so the last field is seen too.
            while (fields.find(pos)) {
                int match = fields.start();
                String option = "";

                // Empty fields, as between ",,", are skipped.
                if (match > pos) {
                    option = line.substring(pos, match).trim().toLowerCase(Locale.ENGLISH);
                    if (option.startsWith("mu")) {
                        multiline = true;
                    } else if (option.startsWith("up")) {
                        uppercase = true;
                    }
                }
                // After the final $ match at length L, pos becomes L+1 and find throws
                // IndexOutOfBoundsException, which ends the loop. For "multiline, upper":
                // "multiline" sets multiline, "upper" sets uppercase, then find(17) throws.
                pos = match + 1;
            }
        } catch (IndexOutOfBoundsException err) {
            // Both exits return true, so in ask mode parseLabel returns before parseOptions is
            // reached.
            return true;
        }

        return true;
    }

    private boolean parseLabel(final String line, final String options) {
        // Split the line at the comma delimiters. But ignore any commas that are between
        // fields that are quoted (such as within a label)
        Pattern fieldRegex = Pattern.compile("(,|$)(?=(?:[^\"']|[\"|'][^\"']*\")*$)");
        Matcher fields = fieldRegex.matcher(options);
        Matcher fields2;
        String remainder;

        // With no comma, the $ match at the end puts all of the text in the label and leaves
        // remainder empty: "Name" gives label "Name" and remainder "".
        if (fields.find()) {
            this.label = options.substring(0, fields.start()).trim();
            remainder = options.substring(fields.end()).trim();
            fields2 = fieldRegex.matcher(remainder);
        } else {
            return false;
        }

        label = CoordinateUtils.unquote(label);

        // For "ask" mode, isolate and parse any mode flags. Here we could have a multiline
        // marker, or an "all caps" marker, for example.
        if (askMode && scanFlags(fields2, remainder)) {
            return true;
        }

        // Parse the remaining options. The format will be "name=value" or simply "name".
        // Assume, however, that some names will have spaces in them so we have to ignore
        // any spaces around the equals sign, or characters inside quotes. The comma will
        // always be used to separate fields.
        if (!parseOptions(fields2, remainder)) {
            return false;
        }

        return  true;
    }

    private boolean parseOptions(Matcher fields, String options) {
        int pos = 0, match;
        String option;
        // Uses the same quote-aware lookahead, so an "=" inside quotes doesn't split; addOption
        // uses only the first qualifying match.
        Pattern equalsRegex = Pattern.compile("(=)(?=(?:[^\"']|[\"|'][^\"']*\")*$)");

        try {
            // Each parse replaces any earlier option list.
            this.options = new ArrayList(3);

            // The pos check stops the loop before find is called past the end. For "Red=r, Blue",
            // the comma at 5 yields "Red=r", the end match at 11 yields "Blue", and pos 12 ends
            // the loop.
            while (pos < options.length() && fields.find(pos)) {
                match = fields.start();

                if (match > pos) {
                    option = options.substring(pos, match).trim();
                    addOption(equalsRegex, option);
                }
                pos = match + 1;
            }
        } catch (IndexOutOfBoundsException err) {
            return false;
        }
        return true;
    }

    private void addOption(Pattern equalsRegex, String option) {
        Matcher equals;
        String name, value;

        equals = equalsRegex.matcher(option);
        if (equals.find()) {
            // "Red = r" gives name "Red" and value "r"; "Blue" alone gives value null.
            name = option.substring(0, equals.start()).trim();
            value = option.substring(equals.end()).trim();
            value = CoordinateUtils.unquote(value);
        } else {
            name = option.trim();
            value = null;
        }
        name = CoordinateUtils.unquote(name);

        options.add(new PromptOption(name, value));
    }

    public String toHtml(Context context, String tag, boolean setFocus) {
        StringBuilder html = new StringBuilder(6);

        html.append("<h2>");
        // The label and tag are escaped so their text can't break the markup.
        html.append(Html.escapeHtml(label));
        html.append("</h2>");

        if (askMode) {
            if (multiline) {
                html.append("<textarea rows=\"4\" ");
                html.append("style=\"width:100%; ");
                if (uppercase) {
                    // The CSS transform changes only how the text is displayed, not the value the
                    // form submits.
                    html.append("text-transform:uppercase;");
                }
                html.append("\" name=\"");
                html.append(Html.escapeHtml(tag));
                html.append("\"");
                if (setFocus) {
                    html.append(" autofocus");
                }
                html.append("></textarea>");
            } else {
                html.append("<input type=\"text\" style=\"width:100%\" ");
                html.append("name=\"");
                html.append(Html.escapeHtml(tag));
                html.append("\"");
                if (setFocus) {
                    html.append(" autofocus");
                }
                html.append("\\>");
            }
        } else if (options != null) {
            html.append("<select name=\"");
            html.append(Html.escapeHtml(tag));
            html.append("\"");
            // With fewer than 4 options, size equals the count, so all of them show as a list box;
            // 2 options give size="2". Four or more stay a drop-down.
            if (options.size() < 4) {
                   html.append(" size=\"");
                   html.append(options.size());
                   html.append("\"");
            }
            html.append(" style=\"width:100%;\"");

            if (setFocus) {
                html.append(" autofocus");
            }
            html.append(">");

            // build out the options
            for (PromptOption option: (List<PromptOption>)options) {
                html.append("<option");
                // An option without a value attribute submits its text instead.
                if (option.getValue() != null && !option.getValue().isEmpty()) {
                    html.append(" value=\"");
                    html.append(Html.escapeHtml(option.getValue()));
                    html.append("\"");
                }
                html.append(">");
                html.append(Html.escapeHtml(option.getLabel()));
                html.append("</option>");
            }

            html.append("</select>");
        }

        html.append("<br/><br/>");
        return html.toString();
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public View createView(Context c, String tag, final int textColor) {
        View result = null;

        if (askMode) {
            EditText field = new EditText(c);
            result = field;
            // Weight 1 lets the field take the remaining space in a LinearLayout parent.
            result.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1));
            field.setTextColor(textColor);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                field.setBackgroundTintList(ColorStateList.valueOf(textColor));
            }

            // call ANDROID to alter the text accordingly
            if (uppercase) {
                // setFilters replaces any existing filters, so typed letters become capitals; the
                // input type flags also ask the keyboard for caps with no suggestions.
                field.setFilters(new InputFilter[] {
                        new InputFilter.AllCaps()
                });
                field.setInputType(field.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            if (multiline) {
                field.setSingleLine(false);
            } else {
                field.setMaxLines(1);
                field.setLines(1);
                field.setSingleLine(true);
            }

        } else if (options != null) {
            // Under 3 options gives radio buttons and 3 or more a Spinner, so 3 options appear as
            // a spinner here but as a size="3" list in toHtml.
            if (options.size() < 3) {
                RadioButton button;
                RadioGroup group;

                group = new RadioGroup(c);
                result = group;
                group.setOrientation(LinearLayout.VERTICAL);

                for (PromptOption option: (List<PromptOption>)options) {
                    button = new RadioButton(c);
                    button.setText(option.getLabel());
                    // The tag carries the option value, which readFromView reads back; an option
                    // with no value yields null.
                    button.setTag(option.getValue());
                    button.setTextColor(textColor);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        button.setButtonTintList(ColorStateList.valueOf(textColor));
                    }

                    group.addView(button);
                }

                // set the first option to "selected"
                RadioButton tmp = (RadioButton) group.getChildAt(0);
                if (tmp != null) {
                    tmp.setChecked(true);
                }
            } else {
                // Use a Spinner for a list of more than 2 options. The listener re-applies
                // the text color to the shown item whenever an item is selected.
                ArrayAdapter adapter = new ArrayAdapter<>(c,
                        android.R.layout.simple_spinner_dropdown_item, options);

                Spinner b = new Spinner(c);
                b.setAdapter(adapter);
                b.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (parent != null) {
                            // Child 0 of the spinner is the view that shows the current selection.
                            View item = parent.getChildAt(0);
                            if (item instanceof TextView) {
                                ((TextView) item).setTextColor(textColor);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                result = b;
            }
        }

        // The tag passed in is attached to the returned view.
        result.setTag(tag);
        return result;
    }

    boolean parse(final String line, final int lineStart, final int lineEnd) {
        String options, command;
        // The first space separates the command from the rest; a line with no space, such as
        // "ask", is rejected.
        int lineMatch = line.indexOf(' ');
        boolean parsed = true;

        if (lineMatch != -1) {
            command = line.substring(0, lineMatch).trim().toLowerCase();
            options = line.substring(lineMatch).trim();
        } else {
            return false;
        }

        if (command.equals("ask") || command.equals("select")) {
            if (command.equals("ask")) {
                askMode = true;
            } else {
                askMode = false;
            }

            // lineStart and lineEnd are stored even when parseLabel fails.
            parsed = parseLabel(line, options);
            this.lineStart = lineStart;
            this.lineEnd = lineEnd;
        } else {
            return false;
        }

        return parsed;
    }

    public void readFromView(final View view) {
        if (view instanceof EditText) {
            setValue(((EditText) view).getText().toString());
        } else if (view instanceof RadioGroup) {
            RadioGroup group = (RadioGroup)view;
            // With nothing checked, the id is -1, no button is found, and value stays unchanged.
            RadioButton button = group.findViewById(group.getCheckedRadioButtonId());
            if (button != null) {
                Object selected = button.getTag();
                setValue(selected != null ? selected.toString() : null);
            }
        } else if (view instanceof Spinner) {
            Object selected = ((Spinner) view).getSelectedItem();
            // Spinner items are the PromptOption objects given to the adapter, so the cast
            // recovers the chosen option's value.
            setValue(((PromptOption) selected).getValue());
        }
    }

    public void setValue(String value) {
        this.value = value;
    }
}
