/*
 * Rebuilds a ModuleAvailabilityResponse from a parcel of tagged fields. validateHeader yields the
 * end position, the loop reads each field header and dispatches on its ID, and ensureAtEnd is
 * called once the position reaches that end.
 */
package moduleinstall.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;

import parcel.ParcelReader;

public final class ModuleAvailabilityResponseCreator implements Parcelable.Creator<ModuleAvailabilityResponse> {
   @Override
   public final ModuleAvailabilityResponse createFromParcel(Parcel parcel) {
      int dataEnd = ParcelReader.validateHeader(parcel);
      int availabilityStatus = 0;
      boolean isAvailable = false;

      while(parcel.dataPosition() < dataEnd) {
         int fieldHeader = ParcelReader.readHeader(parcel);
         int fieldId = ParcelReader.getFieldId(fieldHeader);
         // Field 1 is the boolean and field 2 the int. Unknown IDs are skipped, a repeated ID
         // keeps its last value, and absent fields stay false and 0.
         if (fieldId != 1) {
            if (fieldId != 2) {
               ParcelReader.skipField(parcel, fieldHeader);
            } else {
               availabilityStatus = ParcelReader.readInt(parcel, fieldHeader);
            }
         } else {
            isAvailable = ParcelReader.readBoolean(parcel, fieldHeader);
         }
      }

      ParcelReader.ensureAtEnd(parcel, dataEnd);
      return new ModuleAvailabilityResponse(isAvailable, availabilityStatus);
   }

   @Override
   public final ModuleAvailabilityResponse[] newArray(int count) {
      return new ModuleAvailabilityResponse[count];
   }
}
