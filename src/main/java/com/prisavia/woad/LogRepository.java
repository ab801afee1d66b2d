/*
 * Wraps the log DAO from the shared app database. Deletes, inserts and clears each run on a new
 * single-thread executor. loadCategory builds a LiveData query from the view model's severity
 * filters, and getCategoryLiveData hands it out. getCategoryLiveData returns null until
 * loadCategory has run, and each later loadCategory call replaces the LiveData it returns.
 */
package com.prisavia.woad;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import androidx.lifecycle.LiveData;

import java.util.concurrent.Executors;

/**
 * Repository to process log data events.
 */
public class LogRepository {

  private final LogDao dao;
  /**
   * Null until loadCategory runs; replaced with a new query on every call.
   */
  private LiveData categoryLiveData;

  // Constructor
  public LogRepository(Application application) {
    categoryLiveData = null;
    AppDatabase db = AppDatabase.getInstance(application);
    this.dao = db.logDao();
  }

  @SuppressWarnings("WeakerAccess")
  private void deleteCategory(Long rowid) {
    dao.deleteById(rowid);
  }

  void deleteCategoryAsync(final Long rowid) {
    Executors.newSingleThreadExecutor().execute(() -> deleteCategory(rowid));
  }

  @SuppressWarnings("WeakerAccess")
  private void insertCategory(LogMessage record) {
    dao.insert(record);
  }

  public void insertCategoryAsync(final LogMessage record) {
    // Only an OutOfMemoryError raised while creating or submitting to the executor is caught; in
    // that case the record is not inserted.
    try {
      Executors.newSingleThreadExecutor().execute(() -> insertCategory(record));
    } catch (OutOfMemoryError error) {
      // Ignore and continue
    }
  }

  void loadCategory(final LogFilterViewModel viewModel)  {
    categoryLiveData = dao.query(viewModel.getSeverityFilters());
  }

  LiveData getCategoryLiveData() {
    return categoryLiveData;
  }

  void clearAll() {
    Executors.newSingleThreadExecutor().execute(dao::clear);
  }

  /**
   * Opens the system screen of the app's notification settings.
   */
  void openSettings() {
    // Needs MainActivity.getInstance() to return a live activity; the package extra makes the
    // settings screen open on this app's entry.
    MainActivity activity = MainActivity.getInstance();
    activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
  }
}
