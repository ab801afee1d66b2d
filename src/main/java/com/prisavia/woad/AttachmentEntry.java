package com.prisavia.woad;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Xml;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.prisavia.common.CopyResult;
import com.prisavia.common.SeverityLevel;
import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.NamedStream;
import com.prisavia.common.ContentFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttachmentEntry implements Parcelable
{

  public long     rowId;
  public String   uuid;         // UUID used for folder name
  public String   fileName;
  public long     fileSize;
  public String   contentType;  // mime type

  private String  replyTemplate;
  private String  displayForm;
  private Map     variables;

  public AttachmentEntry()
  {
    rowId         = 0;
    uuid         = "";
    fileName      = "";
    fileSize      = 0;
    contentType   = null;

    replyTemplate = null;
    displayForm   = null;
    variables     = null;
  }

  /**
   * Create an entry for a file name and folder identifier.
   *
   * @param fileName Name of the file.
   * @param caller Identifier of the folder holding the file.
   */
  public static AttachmentEntry create(String fileName, String caller)
  {
    AttachmentEntry attachment = new AttachmentEntry();
    attachment.fileName = fileName;
    attachment.uuid = caller;
    return attachment;
  }

  /**
   * Replace variables in a RMS Express form.
   * @param formData - XML form as a String builder
   * @return XML form as a String builder with replacements
   */
  private StringBuilder replaceVariables(StringBuilder formData)
  {
    Pattern pattern = Pattern.compile("\\{\\s*var\\s+\\S+\\s*\\}");
    Matcher matcher = pattern.matcher(formData);
    StringBuffer replacement = new StringBuffer(formData.length());
    boolean r = matcher.find();

    while (r)
    {
      String key = matcher.group().toLowerCase(Locale.ENGLISH);
      key = key.substring(1, matcher.group().length() - 1);
      key = key.trim();
      int c = key.indexOf(' ');
      if (c != -1)
      {
        key = key.substring(c);
        key = key.trim();
        key = key.toLowerCase(Locale.ENGLISH);
        String value = (String) variables.get(key);
        if (value != null)
          matcher.appendReplacement(replacement, Matcher.quoteReplacement(value));
      }
      r = matcher.find();
    }
    matcher.appendTail(replacement);
    return new StringBuilder(replacement);
  }

  /**
   * Make sure our directory exists.
   */
  private static boolean ensureDirectory(String folderName)
  {
    boolean success = false;
    File folder = new File(folderName);

    if (folder.exists())
      success = folder.isDirectory();
    else
    {
      try
      {
        success = folder.mkdirs();
      }
      catch (SecurityException ex)
      {
        success = false;
      }
    }
    return success;
  }

  /**
   * Save a byte buffer to file system and store file in a folder under the target identifier.
   * @param fileName - File name that should be used for the saved file
   * @param fileBuffer - The file content, as a ByteBuffer
   * @return - The new entry, or null on failure
   */
  public static AttachmentEntry fromBuffer(String fileName, ByteBuffer fileBuffer)
  {
    AttachmentEntry result = null;
    if (fileBuffer != null)
    {
      byte[] array = fileBuffer.array();
      result = saveBytes(fileName, array);
    }
    return result;
  }

  /**
   * Save a byte array to file system and store file in a folder under the target identifier.
   * @param fileName - File name that should be used for the saved file
   * @param bytes - The file content, as a byte[]
   * @return - The new entry, or null on failure
   */
  private static AttachmentEntry saveBytes(String fileName, byte[] bytes)
  {
    AttachmentEntry newAttachment = null;
    boolean success = false;
    if (fileName != null && !fileName.trim().isEmpty() && bytes != null && bytes.length > 0)
    {
      AttachmentEntry entry = new AttachmentEntry();
      entry.fileName = baseName(fileName);
      // Look for unique folder name
      entry.uuid = UUID.randomUUID().toString();
      String folderName = entry.getFolderPath();
      while (new File(folderName).exists())
      {
        entry.uuid = UUID.randomUUID().toString();
        folderName = entry.getFolderPath();
      }
      // Make sure folder directory exists
      if (AttachmentEntry.ensureDirectory(folderName))
      {
        File createFile = new File(folderName, entry.fileName);
        try (FileOutputStream fos = new FileOutputStream(createFile, false))
        {
          entry.fileSize = bytes.length;
          fos.write(bytes);
          fos.flush();
          success = true;
        }
        catch (IOException | SecurityException ex)
        {
          MainActivity.logMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                  MainActivity.getInstance().getString(R.string.error_create_file, fileName), true, true);
        }
      }
      else
      {
        MainActivity.logMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                MainActivity.getInstance().getString(R.string.error_create_directory), true, true);
      }
      if (success)
        newAttachment = entry;
    }
    return newAttachment;
  }

  /**
   * Save an input stream to file system and store file in a folder under the target identifier.
   * It is up to the user of this interface to close the stream.
   * @param fileName - File name that should be used for the saved file
   * @param inputStream - The file content, as a stream
   * @return - The new entry, or null on failure
   */
  public static AttachmentEntry fromStream(String fileName, InputStream inputStream)
  {
    AttachmentEntry newAttachment = null;
    byte[] bytes;
    if (inputStream != null)
    {
      try
      {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int bytesRead = inputStream.read(chunk);
        while (bytesRead != -1)
        {
          buffer.write(chunk, 0, bytesRead);
          bytesRead = inputStream.read(chunk);
        }
        bytes = buffer.toByteArray();
        newAttachment = saveBytes(fileName, bytes);
      }
      catch (IOException ex)
      {
        // Ignore it and return null
      }
    }
    return newAttachment;
  }

  /**
   * Save some text to file system and store file in a folder under the target identifier.
   * @param fileName - File name that should be used for the saved file
   * @param text - The text to save in the file
   * @return - The new entry, or null on failure
   */
  public static AttachmentEntry fromText(String fileName, String text)
  {
    AttachmentEntry result = null;
    if (text != null)
    {
      byte[] array = text.getBytes();
      result = saveBytes(fileName, array);
    }
    return result;
  }

  /**
   * Copy a single file to our internal location.
   *
   * @param uri      Name of the file.
   * @return AttachmentEntry
   */
  public static AttachmentEntry fromUri(Uri uri) throws IOException
  {
    return copyFromUri(uri);
  }

  /**
   * Copy the content of a Uri into our internal location.
   *
   * @param contentUri      Content Uri.
   * @return AttachmentEntry, or null if error.
   */
  public static AttachmentEntry fromContentUri(Uri contentUri) throws IOException
  {
    return copyFromUri(contentUri);
  }

  /**
   * Copy the content data referenced by a Uri into our internal location.
   *
   * @param uri      Content Uri.
   * @return AttachmentEntry
   */
  private static AttachmentEntry copyFromUri(Uri uri) throws IOException
  {
    CopyResult status = new CopyResult();
    AttachmentEntry localAttachment = new AttachmentEntry();

    // Get the file name
    try
    {
      ContentResolver resolver = MainActivity.getInstance().getContentResolver();

      if (resolver != null)
      {
        try (Cursor returnCursor = resolver.query(uri, null, null, null, null))
        {
          int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
          returnCursor.moveToFirst();
          localAttachment.fileName = baseName(returnCursor.getString(nameIndex));
        }
      }
    }
    catch (RuntimeException ex)
    {
      localAttachment.fileName = new File(uri.getPath()).getName();
    }
    // Look for unique folder name
    localAttachment.uuid = UUID.randomUUID().toString();
    String folderName = localAttachment.getFolderPath();
    while (new File(folderName).exists())
    {
      localAttachment.uuid = UUID.randomUUID().toString();
      folderName = localAttachment.getFolderPath();
    }
    // Make sure folder directory exists
    if (AttachmentEntry.ensureDirectory(folderName))
    {
      // Save to file
      File copyFile = new File(folderName, localAttachment.fileName);
      status = ContentFileUtils.copyFromUri(uri, copyFile.toString());
      if (status.isComplete())
        localAttachment.fileSize = status.getBytesCopied();
      else
      {
        MainActivity.logMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                MainActivity.getInstance().getString(R.string.error_copy_file,
                        new File(uri.getPath()).getName()), true, true);
        deleteRecursively(folderName);
        throw new IOException("No such file");
      }
    }
    return status.isComplete() ? localAttachment : null;
  }

  /**
   * Get the last path component of a file name.
   */
  private static String baseName(String name)
  {
    if (name == null)
      return null;
    return new File(name).getName();
  }

  /**
   * Delete a directory tree.
   */
  private static void deleteRecursively(String folderName)
  {
    File folder = new File(folderName);
    boolean success;
    File[] list = folder.listFiles();
    if (list != null)
    {
      for (File f : list)
      {
        if (f.isDirectory())
          deleteRecursively(f.toString());
        try
        {
          success = f.delete();
          if (!success)
            MainActivity.logMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                    MainActivity.getInstance().getString(R.string.warning_delete_file, new
                            File(f.getPath()).getName()), true, true);
        }
        catch (SecurityException se)
        {
          // Eat it
        }
      }
    }
    success = folder.delete();
    if (!success)
      MainActivity.logMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
              MainActivity.getInstance().getString(R.string.warning_delete_folder,
                      new File(folder.getPath()).getName()), true, true);
  }

  /**
   * Display a RMS Express form attachment.
   * @param context - The current context
   * @return true if form was found and displayed, otherwise false
   */
  private boolean sendRmsForm(Context context)
  {
    if (fileName.indexOf("RMS_Express_Form_") == 0 && MainActivity.formsEnabled())
    {
      if (displayForm == null)
        parseRmsForm();
      if (displayForm != null)
      {
        // Find the template of the display form
        NamedStream replyTemplate = MessageTemplate.findTemplate(displayForm, context);
        if (replyTemplate != null)
        {
          // Get the raw template
          StringBuilder content = CoordinateUtils.readStreamToString(replyTemplate.getStream());
          // Replace the variables in the template with the data in our attachment
          if (content != null)
          {
            StringBuilder formData = variables != null ? replaceVariables(content) : content;
            // After variables are replaced, show the form
            MainActivity.getInstance().showFragment(MessageViewFragment.newInstance(formData.toString(), null, displayForm),
                    null);
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Attempt to open or display an attachment.
   */
  void openAttachment()
  {
    Context context = MainActivity.getInstance();

    if (context != null && !sendRmsForm(context))
    {
      Resources resources = context.getResources();

      if (resources != null)
      {
        Uri uri;
        File fileName = new File(getFolderPath(), this.fileName);
        if (fileName.exists())
        {
          uri = FileProvider.getUriForFile(context, resources.getString(R.string.fileprovider_authority),
                  fileName);
          if (uri != null)
          {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            Intent fileIntent = new Intent(Intent.ACTION_VIEW);
            fileIntent.setDataAndType(uri, mType);
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
              context.startActivity(fileIntent);
            }
            catch (ActivityNotFoundException ex)
            {
              MainActivity.logMessage(SeverityLevel.SEVERITY_LEVEL_WARNING,
                      MainActivity.getInstance().getString(R.string.warning_application_not_found, this.fileName),
                      true, false);
            }
          }
        }
        else
        {
          MainActivity.logMessage(SeverityLevel.SEVERITY_LEVEL_ERROR,
                  MainActivity.getInstance().getString(R.string.error_open_file, this.fileName), true, false);
        }
      }
    }
  }

  /**
   * Parse a RMS Express form, saving information we may need later.
   */
  void parseRmsForm()
  {
    if (fileName.indexOf("RMS_Express_Form_") == 0)
    {
      int state = XmlPullParser.END_DOCUMENT;
      int within_parms = 0, within_vars = 0;
      String name = null, value = null, key = null, paramValue = null;
      XmlPullParser parser = Xml.newPullParser();

      try
      {
        File file = new File(getFolderPath(), fileName);
        InputStream inputStream = new FileInputStream(file);
        try
        {
          parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
          parser.setInput(inputStream, null);
          parser.nextTag();
          parser.require(XmlPullParser.START_TAG, null, "RMS_Express_Form");
          parser.next();
          state = parser.getEventType();
          while (state != XmlPullParser.END_DOCUMENT)
          {
            switch (state)
            {
              case XmlPullParser.START_DOCUMENT:
                break;
              case XmlPullParser.START_TAG:
                if (parser.getName().equalsIgnoreCase("form_parameters") && within_parms != 1)
                {
                  within_parms = 1;
                  key = null;
                  value = null;
                }
                else if (parser.getName().equalsIgnoreCase("variables") && within_vars != 1)
                {
                  within_vars = 1;
                  key = null;
                  value = null;
                }
                else if (within_vars == 1)
                {
                  key = parser.getName();
                  value = null;
                }
                else
                {
                  if (within_parms == 1)
                    name = parser.getName();
                  key = null;
                  value = null;
                }
                break;
              case XmlPullParser.END_TAG:
                if (parser.getName().equalsIgnoreCase("form_parameters")
                && within_parms == 1)
                  within_parms = 0;
                else if (parser.getName().equalsIgnoreCase("variables")
                && within_vars == 1)
                  within_vars = 0;
                else if (within_vars == 1 && key != null)
                {
                  if (value == null)
                    value = "";
                  if (variables == null)
                    variables = new HashMap(1);
                  variables.put(key.trim().toLowerCase(Locale.ENGLISH), value.trim());

                  value = null;
                }
                else if (within_parms == 1 && name != null && paramValue != null)
                {
                  if (name.equalsIgnoreCase("display_form"))
                    displayForm = paramValue;
                  else if (name.equalsIgnoreCase("reply_template"))
                    replyTemplate = paramValue;
                }
                break;
              case XmlPullParser.TEXT:
                if (within_parms == 1)
                  paramValue = parser.getText();
                else if (within_vars == 1)
                  value = parser.getText();
                break;
              default:
                break;
            }
            state = parser.next();
          }
        }
        catch (XmlPullParserException xmle)
        {
          // If xml parsing fails we should not try to use the form
        }
        catch (IOException ior)
        {
          // If io  fails we should not try to use the form
        }
      }
      catch (FileNotFoundException xmle)
      {
        // If the file is not there we should not try to use the form
      }
    }
  }

  /**
   * Delete all the attachments files for this AttachmentEntry.
   */
  public void deleteFiles()
  {
    String folderName = getFolderPath();
    Log.e("======", "deleteAttachmentFiles -> deleteFolders: " + folderName);
    deleteRecursively(folderName);
  }

  /**
   * Copy attachment file contents to an OutputStream
   * @throws IOException if the file cannot be read or the stream cannot be written
   */
  void copyTo(OutputStream os) throws IOException
  {
    File attachmentFile = new File(getFolderPath(), this.fileName);
    try (FileInputStream fis = new FileInputStream(attachmentFile))
    {
      try
      {
        byte[] buffer = new byte[8192];
        int bytesRead = fis.read(buffer);
        while (bytesRead != -1)
        {
          os.write(buffer, 0, bytesRead);
          bytesRead = fis.read(buffer);
        }
      }
      catch (OutOfMemoryError ignored)
      {
        // Stop copying on out of memory
      }
    }
  }
  /**
   * Get the file path for this attachment.
   *
   * @return Attachment folder path, or null if the Uuid is unknown.
   */
  String getFolderPath()
  {
    String result = null;
    if (uuid != null)
    {
      File folder = new File(MainActivity.getInstance().getFilesDir().getPath(), "attachments");
      result = (new File(folder, uuid)).getPath();
    }
    return result;
  }

  /**
   * Getters.
   */
  String getReplyTemplate()
  {
    return replyTemplate;
  }

  Map getVariables()
  {
    return variables;
  }


  /**
   * Parcelable.
   */
  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeLong(rowId);
    out.writeString(uuid);
    out.writeString(fileName);
    out.writeLong(fileSize);
    out.writeString(contentType);
    out.writeString(replyTemplate);
    out.writeString(displayForm);
    out.writeValue(variables);
  }

  public String getFileName()
  {
    return fileName;
  }

  public static final Parcelable.Creator<AttachmentEntry> CREATOR =
          new Parcelable.Creator<AttachmentEntry>()
  {
    public AttachmentEntry createFromParcel(Parcel in)
    {
      return new AttachmentEntry(in);
    }

    public AttachmentEntry[] newArray(int size)
    {
      return new AttachmentEntry[size];
    }
  };

  String readFormContent()
  {
    String content = null;
    if (fileName.indexOf("RMS_Express_Form_") == 0)
    {
      try
      {
        File file = new File(getFolderPath(), fileName);
        InputStream inputStream = new FileInputStream(file);
        try (Scanner s = new Scanner(inputStream, StandardCharsets.UTF_8.name()))
        {
          content = s.useDelimiter("\\A").next();
        }
      }
      catch (FileNotFoundException xmle)
      {
        // If the file is not there we should not try to use the form
      }
    }
    return content;
  }

  public long getFileSize()
  {
    if (fileSize == -1)
    {
      File file = new File(getFolderPath(), fileName);
      fileSize = file.length();
    }
    return fileSize;
  }

  public AttachmentEntry(Parcel in)
  {
    rowId          = in.readLong();
    uuid           = in.readString();
    fileName       = in.readString();
    fileSize       = in.readLong();
    contentType    = in.readString();
    replyTemplate  = in.readString();
    displayForm    = in.readString();
    variables      = (Map) in.readValue((getClass().getClassLoader()));
  }
}
