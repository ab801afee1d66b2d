/*
 * Rebuilds a ModuleInstallStatusUpdate from five tagged fields, reading until the end position
 * from validateHeader and then calling ensureAtEnd; each field ID feeds one constructor argument.
 */
package moduleinstall.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

import parcel.ParcelReader;

public final class ModuleInstallStatusUpdateCreator implements Parcelable.Creator<ModuleInstallStatusUpdate> {
   @Override
   public final ModuleInstallStatusUpdate createFromParcel(Parcel parcel) {
      int end = ParcelReader.validateHeader(parcel);
      int sessionId = 0;
      int totalBytes = 0;
      int progress = 0;
      // The two Long values are read with readLongObject and stay null when fields 3 and 4 are
      // absent, while the int fields default to 0.
      Long downloadedBytes = null;
      Long totalFileSize = null;

      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         // IDs 1, 2 and 5 are ints and IDs 3 and 4 are Longs. Any other ID is skipped, and a
         // repeated ID keeps its last value.
         switch(ParcelReader.getFieldId(header)) {
         case 1:
            sessionId = ParcelReader.readInt(parcel, header);
            break;
         case 2:
            totalBytes = ParcelReader.readInt(parcel, header);
            break;
         case 3:
            downloadedBytes = ParcelReader.readLongObject(parcel, header);
            break;
         case 4:
            totalFileSize = ParcelReader.readLongObject(parcel, header);
            break;
         case 5:
            progress = ParcelReader.readInt(parcel, header);
            break;
         default:
            ParcelReader.skipField(parcel, header);
         }
      }

      ParcelReader.ensureAtEnd(parcel, end);
      return new ModuleInstallStatusUpdate(sessionId, totalBytes, downloadedBytes, totalFileSize, progress);
   }

   @Override
   public final ModuleInstallStatusUpdate[] newArray(int count) {
      return new ModuleInstallStatusUpdate[count];
   }
}
