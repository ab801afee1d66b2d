package app.settings;

import com.prisavia.woad.R;

/**
 * The form data screen of the template settings: where the forms keep the data they save.
 */
public class FormDataFragment extends StoragePreferences {
    @Override
    boolean isPersistable() {
        return true;
    }

    @Override
    boolean needsWritePermission() {
        return true;
    }

    @Override
    int getPreferenceResId() {
        return R.xml.pref_form_data;
    }

    @Override
    String getStorageTypeKey() {
        return "form_data_storage_type";
    }

    @Override
    String getInternalDirKey() {
        return "form_data_internal_dir";
    }

    @Override
    String getInternalSubdirKey() {
        return "form_data_internal_subdir";
    }

    @Override
    String getExternalDirKey() {
        return "form_data_external_dir";
    }

    @Override
    String getExternalSubdirKey() {
        return "form_data_external_subdir";
    }

    @Override
    String getOtherPathKey() {
        return "form_data_other_path";
    }

    @Override
    String getOtherUriKey() {
        return "form_data_other_uri";
    }
}
