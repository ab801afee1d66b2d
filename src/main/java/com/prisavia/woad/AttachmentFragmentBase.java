package com.prisavia.woad;

/* This file defines the AttachmentFragmentBase class, which is the parent class
 * to fragments that display a message with attachments.
 */

public abstract class AttachmentFragmentBase extends MenuFragmentBase {
   /**
    * This is null until setMessage is called, and getMessage returns null until then.
    */
   private MessageWithAttachments message = null;

   /* Create a new instance of the AttachmentFragmentBase. */

   AttachmentFragmentBase() {
   }

   /* Get a reference to the message being displayed. */

   public MessageWithAttachments getMessage() {
      return message;
   }

   /* Handle the open action. */

   protected void openAttachments() {
      // The writer receives the message set by setMessage.
      MessageFileWriter writer = new MessageFileWriter(message);
      writer.startExport(getContext());
   }

   /* Save a reference to the message being displayed. */

   public final void setMessage(MessageWithAttachments message) {
      this.message = message;
   }
}
