/*
 * Shows the event log in a RecyclerView, with a toolbar of filter toggles and a sortable column
 * header. The filter and sort state live in a LogFilterViewModel taken from the main activity. A
 * menu click writes the new flag into it, then flips the item's check mark and icon and makes the
 * LogAdapter observe entries again with the updated settings. Clicking a column in the title row
 * changes the sort column, clicking the already selected column flips the direction, and
 * refreshTitleRow asks the adapter to sort to match. The menu and column callbacks read settings
 * and adapter, which are first set in onCreateView.
 */
package com.prisavia.woad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.prisavia.common.SeverityLevel;

/* A fragment to represent the event / error logs */

public class LogsFragment extends TitleRowDragFragment implements Toolbar.OnMenuItemClickListener {
    /**
     * Assigned in onCreateView; the callbacks that read it assume the view has already been
     * created.
     */
    private LogFilterViewModel settings;
    private LogAdapter adapter;
    private View rootView;

    public LogsFragment() {
        super();
        this.settings = null;
        this.adapter = null;
        this.rootView = null;

        // Pairs each filter item id with an enabled and a disabled drawable; the two message items
        // use the same pair.
        putIconState(R.id.action_log_info, R.drawable.ic_logs_info_enabled, R.drawable.ic_logs_info_disabled, false);
        putIconState(R.id.action_log_warning, R.drawable.ic_logs_warning_enabled, R.drawable.ic_logs_warning_disabled, false);
        putIconState(R.id.action_log_traffic, R.drawable.ic_logs_traffic_enabled, R.drawable.ic_logs_traffic_disabled, true);
        putIconState(R.id.action_log_aprs, R.drawable.ic_logs_aprs_enabled, R.drawable.ic_logs_aprs_disabled, true);
        putIconState(R.id.action_log_packets, R.drawable.ic_logs_packets_enabled, R.drawable.ic_logs_packets_disabled, true);
        putIconState(R.id.action_log_hops, R.drawable.ic_logs_digis_enabled, R.drawable.ic_logs_digis_disabled, true);
        putIconState(R.id.action_log_messages_text, R.drawable.ic_logs_text_enabled, R.drawable.ic_logs_text_disabled, true);
        putIconState(R.id.action_log_messages_binary, R.drawable.ic_logs_text_enabled, R.drawable.ic_logs_text_disabled, true);
    }

    private boolean exportLogs() {
        // Initiate the log export...
        LogExportTask task = new LogExportTask();
        task.startExport(getContext());
        return true;
    }

    private void toggleMenuItem(MenuItem item) {
        // Flips the check mark, swaps the icon to match, then re-observes entries so the list
        // reflects the filter just changed.
        item.setChecked(!item.isChecked());
        updateIconState(item);
        refreshAdapter();
    }

    private void refreshAdapter() {
        if (adapter != null) {
            // Does nothing while there is no adapter, which is the case before onCreateView or
            // when the layout has no recycler view.
            adapter.observeEntries(this, settings);
        }
    }

    @Override
    protected void onColumnSelected(int column) {
        settings.setSortColumn(column);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_logs, container, false);

        // Settings must be in place before the menu check states below are read from it.
        settings = MainActivity.getInstance().getReportRepository();

        setupToolbar(this, rootView, R.id.app_bar, R.menu.menu_logs);
        if (getMenu() != null) {
            MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.action_log_info, settings.isInfoLogged());
            MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.action_log_warning, settings.isWarningLogged());
            MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.action_log_traffic, settings.isTrafficLogged());
            MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.action_log_aprs, settings.isAprsLogged());
            MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.action_log_packets, settings.isPacketLogged());
            MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.action_log_hops, settings.isOtherPacketLogged());
            // Index 0 is used for the text message item and index 1 for the binary one.
            MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.action_log_messages_text, settings.isBaseLogged(0));
            MenuFragmentBase.setMenuItemChecked(getMenu(), R.id.action_log_messages_binary, settings.isBaseLogged(1));
            // Disable the message menu items
            settings.setBaseLogged(0, false);
            MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_log_messages_text, false);
            settings.setBaseLogged(1, false);
            MenuFragmentBase.setMenuItemVisible(getMenu(), R.id.action_log_messages_binary, false);
            refreshAllIcons();
            Menu menu = getMenu();
            if (menu instanceof MenuBuilder) {
                ((MenuBuilder)menu).setOptionalIconsVisible(true);
            }
        }

        setTitleRow(rootView.findViewById(R.id.logTitleRow));
        if (getTitleRow() != null) {
            setupTitleRow();
            restoreColumnLayout();
        }

        setScrollView(rootView.findViewById(R.id.logDataScroller));
        setRecyclerView(rootView.findViewById(R.id.logRecyclerView));
        if (getRecyclerView() != null) {
            LinearLayoutManager layout = new LinearLayoutManager(getActivity());
            layout.setReverseLayout(false);
            adapter = new LogAdapter(getContext());
            getRecyclerView().setHasFixedSize(false);
            getRecyclerView().setLayoutManager(layout);
            getRecyclerView().setAdapter(adapter);
        }

        // Called after the adapter exists, so the first observation uses the settings loaded
        // above.
        refreshAdapter();

        updateIndicators();
        return rootView;
    }

    @Override
    protected void applyHeaderStyle(@NonNull TextView header) {
        if (header.getId() == R.id.column_time) {
            // The width is that of a sample timestamp in the log's own format plus one extra
            // character, so the header fits the times shown beneath it.
            final String timestamp = "M" + LogMessage.create(SeverityLevel.SEVERITY_LEVEL_INFO,"", "").formatTimestamp();
            final int width = (int) header.getPaint().measureText(timestamp);
            header.setWidth(width);
        }
    }

    @Override
    protected void refreshTitleRow() {
        // Sorting uses both the stored column and the stored direction, so it reflects
        // onColumnSelected and onSelectedClicked once the title row is refreshed.
        adapter.sortBy(settings.getSortColumn(), settings.isSortAscending());
    }

    @Override
    protected void onSelectedClicked() {
        settings.toggleSortAscending();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_log_export) {
            return exportLogs();
        }
        else if (id == R.id.action_notification_settings) {
            MainActivity.getInstance().getLogRepository().openSettings();
            return true;
        }

        // Each filter branch stores the opposite of the current check mark, because toggleMenuItem
        // flips the mark only afterwards.
        boolean result = true;
        if (id == R.id.action_log_info) {
            settings.setInfoLogged(!item.isChecked());
        }
        else if (id == R.id.action_log_warning) {
            settings.setWarningLogged(!item.isChecked());
        }
        else if (id == R.id.action_log_traffic) {
            settings.setTrafficLogged(!item.isChecked());
        }
        else if (id == R.id.action_log_aprs) {
            settings.setAprsLogged(!item.isChecked());
        }
        else if (id == R.id.action_log_packets) {
            settings.setPacketLogged(!item.isChecked());
        }
        else if (id == R.id.action_log_hops) {
            settings.setOtherPacketLogged(!item.isChecked());
        }
        else if (id == R.id.action_log_messages_text) {
            settings.setBaseLogged(0, !item.isChecked());
        }
        else if (id == R.id.action_log_messages_binary) {
            settings.setBaseLogged(1, !item.isChecked());
        }
        else {
            // Unknown ids return false but still pass through toggleMenuItem below.
            result = false;
        }
        toggleMenuItem(item);
        return result;
    }

    @Override
    public String getSettingsKey() {
        return "LOG";
    }

    @Override
    protected boolean isAscending() {
        return settings.isSortAscending();
    }

    @Override
    protected int getSelectedId() {
        return settings.getSortColumn();
    }
}
