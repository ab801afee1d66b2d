package app.settings;

import com.prisavia.woad.R;

/**
 * The templates folder screen of the template settings: where the app looks for form templates.
 */
public class TemplatesFolderFragment extends StoragePreferences {
    @Override
    boolean isPersistable() {
        return true;
    }

    @Override
    boolean needsWritePermission() {
        return false;
    }

    @Override
    int getPreferenceResId() {
        return R.xml.pref_templates_folder;
    }

    @Override
    String getStorageTypeKey() {
        return "templates_folder_storage_type";
    }

    @Override
    String getInternalDirKey() {
        return "templates_folder_internal_dir";
    }

    @Override
    String getInternalSubdirKey() {
        return "templates_folder_internal_subdir";
    }

    @Override
    String getExternalDirKey() {
        return "templates_folder_external_dir";
    }

    @Override
    String getExternalSubdirKey() {
        return "templates_folder_external_subdir";
    }

    @Override
    String getOtherPathKey() {
        return "templates_folder_other_path";
    }

    @Override
    String getOtherUriKey() {
        return "templates_folder_other_uri";
    }
}
