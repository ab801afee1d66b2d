/*
 * Rebuilds a ModuleInstallResponse by walking tagged fields up to the end position given by
 * validateHeader, then calls ensureAtEnd.
 */
package moduleinstall.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallResponse;

import parcel.ParcelReader;

public final class ModuleInstallResponseCreator implements Parcelable.Creator<ModuleInstallResponse> {
   @Override
   public final ModuleInstallResponse createFromParcel(Parcel parcel) {
      int dataEnd = ParcelReader.validateHeader(parcel);
      int code1 = 0;
      boolean needsRestart = false;

      while(parcel.dataPosition() < dataEnd) {
         int fieldHeader = ParcelReader.readHeader(parcel);
         int fieldId = ParcelReader.getFieldId(fieldHeader);
         // Here field 1 is the int and field 2 the boolean, the reverse of the availability
         // response. Absent fields stay 0 and false, and unknown IDs are skipped.
         if (fieldId != 1) {
            if (fieldId != 2) {
               ParcelReader.skipField(parcel, fieldHeader);
            } else {
               needsRestart = ParcelReader.readBoolean(parcel, fieldHeader);
            }
         } else {
            code1 = ParcelReader.readInt(parcel, fieldHeader);
         }
      }

      ParcelReader.ensureAtEnd(parcel, dataEnd);
      return new ModuleInstallResponse(code1, needsRestart);
   }

   @Override
   public final ModuleInstallResponse[] newArray(int count) {
      return new ModuleInstallResponse[count];
   }
}
