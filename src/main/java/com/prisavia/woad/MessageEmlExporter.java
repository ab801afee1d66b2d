/*
 * Saves each selected message as its own message/rfc822 file inside a folder document supplied by
 * the base task, on a worker thread. run reads the current message list from the repository and
 * creates one file per selected message. Each message then writes itself into its file. Each
 * failure is reported on its own, while success is reported once at the end.
 */
package com.prisavia.woad;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.os.Looper;


import com.prisavia.common.SeverityLevel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class MessageEmlExporter extends FileImportTask
{
    @Override
    public String getThreadName()
    {
        return "WoAD_MESSAGES_WRITER";
    }

    public String getMimeType()
    {
        return "message/rfc822";
    }

    @Override
    public void run()
    {
        /*
            Retrieve the entire local messages store into memory.
            Write these messages directly to file.
         */

        List<MessageWithAttachments> messages = (List<MessageWithAttachments>)
                MainActivity.getInstance().
                getMessageRepository().getCurrentLiveData().getValue();

        // If the repository holds no list yet, the method returns before Looper.prepare and shows
        // nothing.
        if (messages == null)
            return;

        // One shared time is passed to buildFileName for every message, so all files from one
        // export use the same timestamp.
        Date now = new Date();
        // This flag becomes true once any single message has been written, even if others fail.
        boolean success = false;
        Looper.prepare();
        // Without a target folder, nothing is created, and success stays false, so no message
        // appears.
        if (getDocument() != null)
        {
            Context parent = MainActivity.getInstance();

            // Write each selected message into its own file in the output folder.

            for (MessageWithAttachments message: messages)
            {
                // Unselected messages are skipped entirely; an empty selection creates no files
                // and shows no message.
                if (message.message.isSelected())
                {
                    DocumentFile messageFile = getDocument().createFile
                    (
                        getMimeType(),
                        MessageFileWriter.buildFileName(now, message.message)
                    );

                    // If the folder cannot create the file, that message is skipped without any
                    // error being shown.
                    if (messageFile != null)
                    {
                        try
                        {
                            // The stream returned by the content resolver is cast to
                            // FileOutputStream, and a null result skips the message silently.
                            FileOutputStream fileStream = (FileOutputStream)parent.getContentResolver().openOutputStream
                            (
                                messageFile.getUri()
                            );

                            if (fileStream != null)
                            {
                                try
                                {
                                    // The finally block closes the stream even when writeTo
                                    // throws, and the IOException then reaches the outer handler.
                                    message.writeTo(fileStream);
                                }
                                finally
                                {
                                    fileStream.close();
                                }
                                // This line is reached only after both the write and the close
                                // succeed.
                                success = true;
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                            // In this case the file that was just created is kept, unlike in the
                            // IOException branch below.
                            MainActivity.showMessage(
                                SeverityLevel.SEVERITY_LEVEL_ERROR,
                                MainActivity.getInstance().getString(R.string.file_not_saved,
                                    messageFile.getUri().getPath(), e.getMessage()),
                                    true, true
                            );
                        }
                        catch (IOException e)
                        {
                            // The partly written file is removed before the error is reported, so
                            // a failed message leaves no file behind.
                            messageFile.delete();
                            MainActivity.showMessage(
                                SeverityLevel.SEVERITY_LEVEL_ERROR,
                                MainActivity.getInstance().getString(R.string.file_not_saved,
                                    messageFile.getUri().getPath(), e.getMessage()),
                                    true, true
                            );
                        }
                    }
                }
            }
        }

        // Show only a single success message so that repeated calls
        // to show message with the 'block' flag isn't an issue.

        if (success)
            MainActivity.showMessage(SeverityLevel.SEVERITY_LEVEL_INFO,
                MainActivity.getInstance().getString(R.string.selected_saved, getPath()),
                    true, true
            );
    }

} // end class MessageEmlExporter
