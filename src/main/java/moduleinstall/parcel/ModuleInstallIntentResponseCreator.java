/*
 * Rebuilds a ModuleInstallIntentResponse whose one known field, ID 1, is a PendingIntent read
 * through PendingIntent.CREATOR; other field IDs are skipped using their headers.
 */
package moduleinstall.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;

import parcel.ParcelReader;

public final class ModuleInstallIntentResponseCreator implements Parcelable.Creator<ModuleInstallIntentResponse> {
   @Override
   public final ModuleInstallIntentResponse createFromParcel(Parcel parcel) {
      int end = ParcelReader.validateHeader(parcel);
      // Stays null when field 1 is absent, so the response is then built with a null intent; a
      // repeated field 1 keeps the last value read.
      PendingIntent intent = null;

      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         if (ParcelReader.getFieldId(header) != 1) {
            ParcelReader.skipField(parcel, header);
         } else {
            intent = (PendingIntent)ParcelReader.readParcelable(parcel, header, PendingIntent.CREATOR);
         }
      }

      ParcelReader.ensureAtEnd(parcel, end);
      return new ModuleInstallIntentResponse(intent);
   }

   @Override
   public final ModuleInstallIntentResponse[] newArray(int count) {
      return new ModuleInstallIntentResponse[count];
   }
}
