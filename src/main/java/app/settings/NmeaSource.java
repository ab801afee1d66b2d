package app.settings;

import com.prisavia.woad.R;

/**
 * The save folder screen of the main settings: where the app writes the files it exports.
 */
public class NmeaSource extends StoragePreferences {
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
        return R.xml.pref_save_folder;
    }

    @Override
    String getStorageTypeKey() {
        return "save_folder_storage_type";
    }

    @Override
    String getInternalDirKey() {
        return "save_folder_internal_dir";
    }

    @Override
    String getInternalSubdirKey() {
        return "save_folder_internal_subdir";
    }

    @Override
    String getExternalDirKey() {
        return "save_folder_external_dir";
    }

    @Override
    String getExternalSubdirKey() {
        return "save_folder_external_subdir";
    }

    @Override
    String getOtherPathKey() {
        return "save_folder_other_path";
    }

    @Override
    String getOtherUriKey() {
        return "save_folder_other_uri";
    }
}
