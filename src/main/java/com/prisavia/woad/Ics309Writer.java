/*
 * Exports the messages returned by the repository's ICS-309 query either as a CSV communications
 * log or as a multi-page PDF. startExport picks the format from a stored preference, and run then
 * does the export on the export thread. The CSV path writes preamble lines, a column header row
 * and one row per message. The PDF path makes two passes: a throwaway document measures column
 * widths and counts pages, then the real document is built page by page. Each page gets a title
 * block, column headers, a footer and as many message lines as fit. Paints, rectangles and the
 * message and line cursors are instance fields shared by every drawing method, so each drawing
 * step depends on what the step before left in cellRect, the paints and the cursors.
 */
package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.prisavia.common.DateFormatUtils;
import com.prisavia.common.SeverityLevel;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/* Export messages to an ICS-309 Communications log, either as CSV (comma-separated)
 * or as PDF (Portable Document Format, via android.graphics.pdf).
 */
public class Ics309Writer extends FileExportTask {

    // Separators between the recipients in a message's address list
    private static final Pattern separatorPattern = Pattern.compile("[;, ]");
    /**
     * Splits on any single semicolon, comma or space, so "a, b" yields three entries with an empty
     * one in the middle. Pattern.split drops only trailing empty strings, and an empty address
     * list yields one empty entry, so every message takes at least one line.
     */
    private static String[] splitTags(String tags) { return separatorPattern.split(tags); }

    // For CSV quoting and PDF generation:
    private static final Pattern quotePattern = Pattern.compile("\"");
    private final Paint borderPaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final TextPaint bodyPaint = new TextPaint();
    private final TextPaint headerPaint = new TextPaint();
    private final RectF pageRect = new RectF();
    private final RectF cellRect = new RectF();
    private final RectF tableRect = new RectF();
    /**
     * Widths in points once measureColumns has run; the starting fractions are only in effect on
     * the measuring page. drawRow always stretches the last column to the right page edge, so
     * entry 3 only counts toward the total-width check.
     */
    private final float[] columnWidths = { 0.25f,
            0.125f,
            0.2f,
            1.0f };
    /**
     * Cleared by startExport when the stored format differs from the default; nothing sets it back
     * to true.
     */
    private boolean pdfMode = true;
    /**
     * Replaced in run by the app name plus the installed version name before either writer uses
     * it.
     */
    private String appLabel = "WoAD";
    private PdfDocument.PageInfo pageInfo = null;
    /**
     * Top edge of the footer row, set by drawFooter and read by drawMessages to stop starting new
     * messages.
     */
    private float footerTop = 0f;
    /**
     * Together with lineIndex, a cursor into the message list and into the current message's
     * recipients; both survive from one page to the next so drawMessages resumes where the
     * previous page stopped.
     */
    private int messageIndex = 0;
    private int lineIndex = 0;
    /**
     * Starts at 1, is raised by measureColumns for each page overflow, and is shown as the page
     * total in every footer.
     */
    private int totalPages = 1;
    /**
     * Count of finished pages; the footer drawn while a page is open shows one more than this.
     */
    private int pageNumber = 0;

    /**
     * Quotes a field only when it holds a double quote or a comma, doubling each inner quote: a
     * "b",c becomes "a ""b"",c". Any other text is returned unchanged.
     */
    private static String escapeCsv(String string) {
        if (string.contains("\"") || string.contains(","))
            return String.format("\"%1$s\"",
                    quotePattern.matcher(string).replaceAll("\"\""));
        else
            return string;
    }

    // Prepared date line, using the current local time
    private static String preparedDateLine(Context context) {
        return context.getString(R.string.ics_309_prepared_date,
                DateFormatUtils.formatDate(new java.util.Date(),
                DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME_WITHOUT_SECONDS));
    }

    private static String getFormTitle(Context context) {
        return context.getString(R.string.menu_ics_309);
    }

    private static String getHeaderTitle(Context context) {
        return context.getString(R.string.ics_309_table_title);
    }

    /**
     * Each of these header lines is the upper-cased label, a colon and a space, then the stored
     * preference value, or nothing after the colon when the preference is unset.
     */
    private static String operationalPeriodLine(Context context, SharedPreferences preferences) {
        return context.getString(R.string.ics_309_fill_operational_period).toUpperCase(Locale.ENGLISH)
                + ": "
                + preferences.getString("ics_309_operational_period", "");
    }

    private static String taskNameLine(Context context, SharedPreferences preferences) {
        return context.getString(R.string.ics_309_fill_task_name).toUpperCase(Locale.ENGLISH)
                + ": "
                + preferences.getString("ics_309_task_name", "");
    }

    private static String operatorNameLine(Context context, SharedPreferences preferences) {
        return context.getString(R.string.ics_309_fill_operator_name).toUpperCase(Locale.ENGLISH)
                + ": "
                + preferences.getString("ics_309_operator_name", "");
    }

    private static String taskIdLine(Context context, SharedPreferences preferences) {
        return context.getString(R.string.ics_309_fill_task_id).toUpperCase(Locale.ENGLISH)
                + ": "
                + preferences.getString("ics_309_task_id", "");
    }

    private static String stationIdLine(Context context, SharedPreferences preferences) {
        return context.getString(R.string.ics_309_fill_station_id).toUpperCase(Locale.ENGLISH)
                + ": "
                + preferences.getString("ics_309_station_id", "");
    }

    /**
     * Uses appLabel, so the version only appears once run has filled it in.
     */
    private String getAppVersionLine(Context context) {
        return context.getString(R.string.menu_ics_appVersion, appLabel);
    }

    /**
     * Vertical step after a recipient line that is not the message's last. measureColumns and
     * drawMessages both use these two steps, so the counted pages only match the drawn pages while
     * they agree.
     */
    private static float lineHeight() {
        return 11.0f;
    }

    /**
     * Step after a message's last line, which leaves extra space between messages.
     */
    private static float lastLineHeight() {
        return 14.0f;
    }

    /****************************************************************************
     *                                                                          *
     *                          CSV-RELATED FUNCTIONS                           *
     *                                                                          *
     ****************************************************************************/

    private void writeCsv(List<Message> messages, Context context, SharedPreferences preferences) {
        String line;
        // An IOException skips the rest, including the success message, and is reported.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(getStream())) {
            // Export preamble -- form title, header fields and version
            line = escapeCsv(getFormTitle(context));
            outputStreamWriter.append(line).append("\n");
            line = escapeCsv(getHeaderTitle(context));
            outputStreamWriter.append(line).append("\n");
            line = escapeCsv(taskIdLine(context, preferences));
            outputStreamWriter.append(line).append("\n");
            line = escapeCsv(preparedDateLine(context));
            outputStreamWriter.append(line).append("\n");
            line = escapeCsv(operationalPeriodLine(context, preferences));
            outputStreamWriter.append(line).append("\n");
            line = escapeCsv(taskNameLine(context, preferences));
            outputStreamWriter.append(line).append("\n");
            line = escapeCsv(operatorNameLine(context, preferences));
            outputStreamWriter.append(line).append("\n");
            line = escapeCsv(stationIdLine(context, preferences));
            outputStreamWriter.append(line).append("\n");
            line = escapeCsv(getAppVersionLine(context));
            outputStreamWriter.append(line).append("\n");
            // Column headers
            line = escapeCsv(context.getString(R.string.ics_309_column_1));
            outputStreamWriter.append(line).append(",");
            line = escapeCsv(context.getString(R.string.ics_309_column_2));
            outputStreamWriter.append(line).append(",");
            line = escapeCsv(context.getString(R.string.ics_309_column_3));
            outputStreamWriter.append(line).append(",");
            line = escapeCsv(context.getString(R.string.ics_309_column_4));
            outputStreamWriter.append(line).append("\n");
            // Each message is one CSV row with all recipients kept in one field, whereas the PDF
            // gives each recipient its own line.
            for (Message message : messages) {
                line = escapeCsv(DateFormatUtils.formatDate(message.date,
                        DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME_WITHOUT_SECONDS));
                outputStreamWriter.append(line).append(",");
                line = escapeCsv(message.from);
                outputStreamWriter.append(line).append(",");
                line = escapeCsv(message.to);
                outputStreamWriter.append(line).append(",");
                line = escapeCsv(message.subject);
                outputStreamWriter.append(line).append("\n");
            }
            outputStreamWriter.flush();
            outputStreamWriter.close();

            // Reached only when every write and the close have succeeded.
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, context.getString(
                    R.string.menu_export_message_success, getFileName()), true, true);
        } catch (IOException e) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    context.getString(R.string.file_not_saved, getFileName(), e.getMessage()), true, true);
        }
    }

    /****************************************************************************
     *                                                                          *
     *                          PDF-RELATED FUNCTIONS                           *
     *                                                                          *
     ****************************************************************************/

    private void drawCell(Canvas canvas, TextPaint paint, RectF rectF, String text,
                          boolean drawTop, boolean drawLeft, boolean fill, TextUtils.TruncateAt truncateAt) {
        String newText;
        final float leftMargin;
        final float bottomMargin;

        // With a truncation mode, text is ellipsized to the cell width minus one text size,
        // matching the half-size inset on each side; a 100-point cell with 8-point text allows 92
        // points of text.
        if (truncateAt == null)
            newText = text;
        else
            newText = TextUtils.ellipsize(text, paint, rectF.width() - paint.getTextSize(), truncateAt).toString();

        // The fill is drawn first so the borders and text land on top of it.
        if (fill) {
            canvas.drawRect(rectF.left, rectF.top, rectF.right, rectF.bottom, fillPaint);
        }

        // Draw the cell borders
        if (drawTop && drawLeft) {
            // With both flags set the whole rectangle is stroked. Otherwise both sides are always
            // drawn, drawTop adds the bottom edge and drawLeft adds the top edge.
            canvas.drawRect(rectF.left, rectF.top, rectF.right, rectF.bottom, borderPaint);
        } else {
            canvas.drawLine(rectF.left, rectF.top, rectF.left, rectF.bottom, borderPaint);  // left
            canvas.drawLine(rectF.right, rectF.top, rectF.right, rectF.bottom, borderPaint);  // right
            if (drawTop)
                canvas.drawLine(rectF.left, rectF.bottom, rectF.right, rectF.bottom, borderPaint);  // bottom
            else if (drawLeft)
                canvas.drawLine(rectF.left, rectF.top, rectF.right, rectF.top, borderPaint);      // top
        }

        // Clipping keeps text inside the cell when no truncation mode is given; save and restore
        // undo the clip for later drawing on the same canvas.
        canvas.save();
        canvas.clipRect(rectF);

        // Draw the (possibly aligned) text:
        if (paint.getTextAlign() == Paint.Align.LEFT) {
            // For every alignment the baseline sits one third of the text size above the cell
            // bottom; left and right text is inset by half the text size, and centred text sits at
            // the cell midpoint.
            leftMargin = paint.getTextSize() / 2f;
            bottomMargin = paint.getTextSize() / 3f;
            canvas.drawText(newText, rectF.left + leftMargin, rectF.bottom - bottomMargin, paint);
        } else if (paint.getTextAlign() == Paint.Align.CENTER) {
            canvas.drawText(newText, ((rectF.left + rectF.right) / 2), rectF.bottom -
                    paint.getTextSize() / 3f, paint);
        } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
            leftMargin = rectF.right - paint.getTextSize() / 2f;
            bottomMargin = paint.getTextSize() / 3f;
            canvas.drawText(newText, leftMargin, rectF.bottom - bottomMargin, paint);
        }

        canvas.restore();
    }

    /**
     * Sets a column to the header-font width plus 8 points of padding only if that is wider, so
     * the widest text seen over all messages wins.
     */
    private void measureColumn(String string, int column) {
        float width = (headerPaint.measureText(string) + 8);
        if (width > columnWidths[column]) {
            columnWidths[column] = width;
        }
    }

    /**
     * Draws three 18-point rows from the page top: the first split in thirds for title, task id
     * and prepared date, the next two split in halves. It returns the top of the following row,
     * pageRect.top + 54, which is 84.6 with the margins from writePdf. bodyPaint is left with the
     * default typeface and left alignment.
     */
    private float drawTitleBlock(Context context, SharedPreferences preferences, Canvas canvas) {
        float top, width;

        top = pageRect.top;
        cellRect.set(pageRect.left, top, pageRect.left + (pageRect.width() / 3), top + 12 + 6);
        bodyPaint.setTypeface(Typeface.DEFAULT_BOLD);
        drawCell(canvas, bodyPaint, cellRect, getHeaderTitle(context), true, true, false, TextUtils.TruncateAt.END);

        cellRect.offset(cellRect.width(), 0f);
        cellRect.right = pageRect.left + (pageRect.width() * 2 / 3);
        bodyPaint.setTypeface(Typeface.DEFAULT);
        bodyPaint.setTextAlign(Paint.Align.CENTER);
        drawCell(canvas, bodyPaint, cellRect, taskIdLine(context, preferences), true, true,
                false, TextUtils.TruncateAt.END);

        cellRect.offset(cellRect.width(), 0f);
        cellRect.right = pageRect.right;
        bodyPaint.setTextAlign(Paint.Align.RIGHT);
        drawCell(canvas, bodyPaint, cellRect, preparedDateLine(context), true, true,
                false, TextUtils.TruncateAt.END);

        width = pageRect.width();
        cellRect.left = pageRect.left;
        cellRect.right = pageRect.left + (width / 2);
        cellRect.offset(0f, 18f);
        bodyPaint.setTextAlign(Paint.Align.LEFT);
        drawCell(canvas, bodyPaint, cellRect, operationalPeriodLine(context, preferences),
                true, true, false, TextUtils.TruncateAt.END);

        cellRect.left = cellRect.right;
        cellRect.right = pageRect.right;
        drawCell(canvas, bodyPaint, cellRect, taskNameLine(context, preferences), true, true,
                false, TextUtils.TruncateAt.END);

        cellRect.left = pageRect.left;
        cellRect.right = pageRect.left + (width / 2);
        cellRect.offset(0f, 18f);
        drawCell(canvas, bodyPaint, cellRect, operatorNameLine(context, preferences), true, true,
                false, TextUtils.TruncateAt.END);

        cellRect.left = cellRect.right;
        cellRect.right = pageRect.right;
        drawCell(canvas, bodyPaint, cellRect, stationIdLine(context, preferences), true, true,
                false, TextUtils.TruncateAt.END);
        cellRect.offset(0f, 18f);  // offset the remaining columns a full row
        return cellRect.top;
    }

    /**
     * Draws the footer row in the last 18 points of the printable area: page number, shaded
     * version cell and form title. The first cell ends at pageRect.right / 4, which is 145.35 with
     * the writePdf margins. It returns footerTop − 18, the top of the row above, which startPage
     * uses as the table bottom.
     */
    private float drawFooter(Context context, Canvas canvas, int pageNumber, int totalPages) {
        float position;

        cellRect.set(pageRect.left, pageRect.bottom - 18,
                pageRect.right / 4, pageRect.bottom);
        // drawMessages compares row bottoms with this to decide whether another message may start.
        footerTop = pageRect.bottom - 18;

        bodyPaint.setTextAlign(Paint.Align.LEFT);
        drawCell(canvas, bodyPaint, cellRect,
                context.getString(R.string.ics_309_page_template, pageNumber, totalPages),
                        true, true, false, TextUtils.TruncateAt.END);

        cellRect.left = cellRect.right;
        cellRect.right = pageRect.right * 3 / 4;
        bodyPaint.setTypeface(Typeface.DEFAULT);
        bodyPaint.setTextAlign(Paint.Align.CENTER);
        bodyPaint.setTextSize(10f);
        // Replaces the grey set in writePdf from the first footer onward.
        fillPaint.setColor(0xFFD0D0D0);  // light grey
        drawCell(canvas, bodyPaint, cellRect, getAppVersionLine(context),
                true, true, true, TextUtils.TruncateAt.END);

        cellRect.left = cellRect.right;
        cellRect.right = pageRect.right;
        bodyPaint.setTypeface(Typeface.DEFAULT_BOLD);
        bodyPaint.setTextAlign(Paint.Align.RIGHT);
        bodyPaint.setTextSize(12f);
        drawCell(canvas, bodyPaint, cellRect, getFormTitle(context),
                true, true, false, TextUtils.TruncateAt.END);

        // Restores the typeface and alignment that later drawing expects; text size was set back
        // to 12 just above.
        bodyPaint.setTypeface(Typeface.DEFAULT);
        bodyPaint.setTextAlign(Paint.Align.LEFT);
        cellRect.offset(0f, -18f);
        position = cellRect.top;
        return position;
    }

    /**
     * Leaves an 8-point gap under the title block. drawRow resets the cell bottom to top + 14, so
     * the returned position is topPosition + 22, e.g. 84.6 + 22 = 106.6, and the 18-point bottom
     * set here is overwritten.
     */
    private float drawColumnHeaders(Context context, Canvas canvas, float topPosition) {
        float position;
        float top = topPosition + 8;
        float bottom = top + 18;
        cellRect.top = top; cellRect.bottom = bottom;
        drawRow(canvas, headerPaint, top, context.getString(R.string.ics_309_column_1),
                context.getString(R.string.ics_309_column_2),
                context.getString(R.string.ics_309_column_3),
                context.getString(R.string.ics_309_column_4), true, true, true);
        position = cellRect.bottom;
        return position;
    }

    /**
     * Draws from the shared cursors until the page is full or every message is drawn; pageMessages
     * is the whole list and messageIndex indexes it across pages. Each recipient gets its own
     * 14-point row; rows are 11 points apart within a message and 14 after its last recipient. A
     * new message starts only while the last row's bottom is above footerTop.
     */
    private void drawMessages(Canvas canvas, List<Message> pageMessages) {
        Message message;
        String[] recipients;
        cellRect.top = tableRect.top;
        cellRect.bottom = cellRect.top + 14f;

        do {  // There may be more then one message on the page
            message = pageMessages.get(messageIndex);
            recipients = splitTags(message.to);
            boolean firstLine = true;

            // Starts at lineIndex so a message split across pages continues with its next
            // recipient; since firstLine is true again, that line repeats the date, sender and
            // subject.
            for (int lineCount = lineIndex, lastLineIndex = recipients.length; lineCount < lastLineIndex; lineCount++) {

                if (firstLine) {
                    // Print the date, sender, recipient and subject
                    drawRow(canvas, headerPaint, cellRect.top,
                            DateFormatUtils.formatDate(message.date,
                                    DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME_WITHOUT_SECONDS),
                            message.from, recipients[lineCount].trim(), message.subject,
                            lastLineIndex == 1, true, false);
                    firstLine = false;
                } else {
                    // Print ONLY the next recipient
                    drawRow(canvas, headerPaint, cellRect.top, "", "", recipients[lineCount].trim(),
                            "", lineCount == lastLineIndex - 1, false, false);
                }

                // The page is full once one more 11-point step would reach the table bottom. If
                // recipients remain, a rule is drawn across the page under the row and lineIndex
                // points at the next recipient; otherwise the cursors move on to the next message.
                if ((cellRect.bottom + lineHeight()) >= tableRect.bottom) {
                    lineIndex = lineCount + 1; // remember next line for next page
                    if (lineIndex < lastLineIndex) {  // line on bottom (but not last) line
                        canvas.drawLine(pageRect.left, cellRect.bottom, pageRect.right, cellRect.bottom, headerPaint);
                    } else {  // the message ended on the bottom line
                        messageIndex++;
                        lineIndex = 0;
                    }
                    // Otherwise messageIndex is left unchanged so the next page resumes this
                    // message.
                    return;  // The page is full
                } else {
                    if (lineCount == lastLineIndex - 1) {
                        cellRect.offset(0f, lastLineHeight());
                    } else {
                        cellRect.offset(0f, lineHeight());
                    }
                }
            }
            // Finished with the current message...
            messageIndex++;
            lineIndex = 0; // reset line index to the first line
        } while (messageIndex != pageMessages.size() && cellRect.bottom < footerTop);
    }

    /**
     * Draws one row across the four columns, 14 points tall from topPosition. drawBottom goes into
     * drawCell's drawTop slot and drawTop into its drawLeft slot. A single-line row therefore gets
     * a full box, a first line its top edge, a last line its bottom edge and middle lines only
     * their sides.
     */
    private void drawRow(Canvas canvas, TextPaint paint, float topPosition,
                         String timestamp, String from, String to, String subject,
                         boolean drawBottom, boolean drawTop, boolean fill) {
        float left, right;

        left = pageRect.left;
        right = left + columnWidths[0];
        // The bottom is read from cellRect.top before set replaces it, so each caller first puts
        // topPosition into cellRect.top to get the 14-point height.
        cellRect.set(left, topPosition, right, cellRect.top + 14f);
        drawCell(canvas, paint, cellRect, timestamp, drawBottom, drawTop, fill, TextUtils.TruncateAt.END);
        cellRect.offset(cellRect.width(), 0f);
        cellRect.right = cellRect.left + columnWidths[1];
        // Sender and recipient are shortened in the middle, date and subject at the end.
        drawCell(canvas, paint, cellRect, from, drawBottom, drawTop, fill, TextUtils.TruncateAt.MIDDLE);
        cellRect.offset(cellRect.width(), 0f);
        cellRect.right = cellRect.left + columnWidths[2];
        drawCell(canvas, paint, cellRect, to, drawBottom, drawTop, fill, TextUtils.TruncateAt.MIDDLE);
        cellRect.offset(cellRect.width(), 0f);
        // The last column always reaches the right page edge, whatever columnWidths[3] holds.
        cellRect.right = pageRect.right;
        drawCell(canvas, paint, cellRect, subject, drawBottom, drawTop, fill, TextUtils.TruncateAt.END);
    }

    /**
     * pageNumber rises only after the page is drawn, so the footer drawn inside startPage shows
     * pageNumber + 1.
     */
    private void addPage(PdfDocument document, Context context, SharedPreferences prefs,
                         List<Message> pageMessages) {
        PdfDocument.Page page = startPage(document, context, prefs, pageMessages);
        pageNumber++;
        document.finishPage(page);
    }

    /**
     * Lays out one page top to bottom: title block, column headers, footer, then messages in
     * between, with tableRect running from under the headers to above the footer. With a null list
     * only this frame is drawn; both the measuring pass and the empty-export page rely on that.
     */
    private PdfDocument.Page startPage(PdfDocument document, Context context, SharedPreferences prefs,
                                       List<Message> pageMessages) {
        PdfDocument.Page page = document.startPage(pageInfo);

        // Reset on every page because message drawing thins the stroke to 0.5.
        borderPaint.setStrokeWidth(0.75f);
        tableRect.left = pageRect.left;
        tableRect.right = pageRect.right;
        tableRect.top = drawTitleBlock(context, prefs, page.getCanvas());

        headerPaint.setTypeface(Typeface.DEFAULT_BOLD);
        tableRect.top = drawColumnHeaders(context, page.getCanvas(), tableRect.top);

        tableRect.bottom = pageRect.bottom - 18;
        tableRect.bottom = drawFooter(context, page.getCanvas(), pageNumber + 1, totalPages);

        if (pageMessages != null) {
            // There are messages on the page to draw
            borderPaint.setStrokeWidth(0.5f);
            headerPaint.setTypeface(Typeface.DEFAULT);
            drawMessages(page.getCanvas(), pageMessages);
        }
        return page;
    }

    /**
     * Uses a throwaway page so tableRect holds the real table space. Each column starts at its
     * header width plus 8 points; the date column is measured on a fixed sample date formatted
     * like real dates. Sender, recipient and subject widths then grow to fit every message, and
     * pages are counted using the same line steps drawMessages uses.
     */
    private void measureColumns(PdfDocument document, Context context, SharedPreferences prefs, List<Message> messages) {
        float totalWidth = 0f;
        float totalHeight = 0f;

        PdfDocument.Page page = startPage(document, context, prefs, null);  // so we know the total page dimensions and table space

        // Calculate the width of the columns, based on header content
        Calendar calendar = Calendar.getInstance();
        calendar.set(2222, Calendar.FEBRUARY, 22, 22, 22);
        java.util.Date date = new java.util.Date();
        date.setTime(calendar.getTimeInMillis());
        columnWidths[0] = headerPaint.measureText(DateFormatUtils.formatDate(date,
                DateFormatUtils.DateFormatPattern.FORMAT_LOCAL_DATE_TIME_WITHOUT_SECONDS)) + 8;
        columnWidths[1] = headerPaint.measureText(context.getString(R.string.ics_309_column_2)) + 8;
        columnWidths[2] = headerPaint.measureText(context.getString(R.string.ics_309_column_3)) + 8;
        columnWidths[3] = headerPaint.measureText(context.getString(R.string.ics_309_column_4)) + 8;

        // Next, measure the column text and make the column wider if needed
        for (Message message : messages) {
            String[] recipients = splitTags(message.to);
            int lineCount = recipients.length;
            measureColumn(message.from, 1);
            for (int k = 0; k < lineCount; k++) {
                measureColumn(recipients[k], 2);
                if (k == lineCount - 1) {
                    totalHeight += lastLineHeight();
                } else {
                    totalHeight += lineHeight();
                }
                // On overflow the running height restarts with the line that did not fit, and one
                // more page is counted; a three-recipient message adds 11 + 11 + 14 = 36 points.
                if (totalHeight > tableRect.height()) {
                    totalHeight = k == lineCount - 1 ? lastLineHeight() : lineHeight();
                    totalPages++;
                }
            }
            measureColumn(message.subject, 3);
        }
        document.finishPage(page);

        // Sanity check #1 -- start with total column width
        for (float columnWidth : columnWidths)
            totalWidth += columnWidth;
        // Only when all columns together exceed the table width are columns 1 to 3 capped at a
        // third of it; the date column is never narrowed.
        if (totalWidth > tableRect.width()) { // we need to narrow the columns...
            // Sanity check #2 -- make sure that no column is larger than the table space
            for (int k = 1; k < columnWidths.length; k++)
                if (columnWidths[k] > tableRect.width() / 3)
                    columnWidths[k] = tableRect.width() / 3;
        }
    }

    private void writePdf(List<Message> messages, Context context, SharedPreferences prefs) {
        try {
            // Set page info for portrait orientation with PostScript point = 1/72"
            pageInfo = new PdfDocument.PageInfo.Builder(
                    612, 792, 1).create();
            // Leaves 30.6 points on the left, top and right, and 39.6 points at the bottom of the
            // page.
            pageRect.set(30.6f,
                    30.6f,
                    581.39996f,
                    752.39996f);
            // Cell borders
            borderPaint.setColor(0xFF000000);  // black, Solid
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setTextAlign(Paint.Align.LEFT);
            // Internal cell background (only used to "hilite" the version cell for now)
            fillPaint.setColor(0xFFB0B0B0);  // grey
            fillPaint.setStrokeWidth(0f);
            fillPaint.setStyle(Paint.Style.FILL);
            // Title block and footer text
            bodyPaint.setColor(0xFF000000);  // black, Solid
            bodyPaint.setTextSize(12f);
            bodyPaint.setTypeface(Typeface.DEFAULT);
            // Table text
            headerPaint.setColor(0xFF000000);  // black, Solid
            headerPaint.setTextSize(8f);
            headerPaint.setTypeface(Typeface.DEFAULT);

            // Measure the column widths...
            PdfDocument document = new PdfDocument();
            // The measuring document is closed unused; only the column widths, totalPages and the
            // tableRect geometry carry over.
            measureColumns(document, context, prefs, messages);
            document.close();

            // Now that we know how big the columns need to be, write the actual document
            document = new PdfDocument();

            if (messages.isEmpty()) {
                // In case of an empty message set, just draw the one empty page
                addPage(document, context, prefs, null);
            } else {
                // Each addPage draws from the current cursors and advances messageIndex; the loop
                // ends once drawMessages has moved past the last message.
                while (messageIndex < messages.size()) {
                    addPage(document, context, prefs, messages);
                }
            }

            // write the document content
            document.writeTo(getStream());
            document.close();
            getStream().close();

            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO, context.getString(
                    R.string.menu_export_message_success, getFileName()), true, true);
        } catch (IOException e) {
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                    context.getString(R.string.file_not_saved, getFileName(), e.getMessage()), true, true);
        }
    }

    @Override
    public String getMimeType() {
        if (pdfMode) { return "application/pdf"; }
        return "text/csv";
    }

    @Override
    public String getDefaultFileName() {
        return "WoAD_" +
                "ICS_309_" +
                DateFormatUtils.formatDate(new java.util.Date(),
                DateFormatUtils.DateFormatPattern.FORMAT_UTC_DATE_TIME_FOR_FILENAME);
    }

    @Override
    public String getThreadName() {
        return "WoAD_ICS_309_WRITER";
    }

    @Override
    public void startExport(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String format = prefs.getString("ics_309_format",
                context.getString(R.string.ics_309_format_default));
        // Any stored format other than the default switches to CSV; the default keeps PDF.
        if (!format.equals(context.getString(R.string.ics_309_format_default)))
            this.pdfMode = false;
        super.startExport(context);
    }

    @Override
    public void run() {
        Context context = MainActivity.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Gives this worker thread a Looper before either writer runs; Looper.prepare throws if
        // the thread already has one.
        Looper.prepare();
        this.appLabel = context.getString(R.string.app_name);
        try {
            String packageId = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageId, 0);
            // The version name is appended only when the package lookup succeeds; otherwise the
            // bare app name stays.
            this.appLabel = this.appLabel + " " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        MessageRepository messageRepository = MainActivity.getInstance().getMessageRepository();
        List<Message> messages = messageRepository.buildIcs309Query(prefs);
        // A null query result writes nothing and shows no message.
        if (messages != null) {
            if (this.pdfMode) { writePdf(messages, context, prefs); }
            else { writeCsv(messages, context, prefs); }
        }
    }
}
