/*
 * Shows sessions, each paired with an optional channel, as striped table rows aligned to a header
 * row. loadSessions observes the session store's LiveData, and every emission goes through
 * setItems, which selects a lone session, disables the fragment's actions, then sorts and redraws.
 * bindRow copies width and visibility from the header cell at the same index and fills each cell
 * by that header's id, asking the ModemRegistry protocol handler for display names, settings and
 * peer text. The selected session id and the sort column and direction come from MainActivity's
 * contact view model, and clicks and long presses write the selection back there.
 */
package com.prisavia.woad;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.StripedViewHolder;
import com.prisavia.service.ModemRegistry;

import protocol.SessionProtocol;

import java.util.Collections;
import java.util.List;

/**
 * Display message sessions in a dynamically redrawn table
 */
public class SessionAdapter extends StripedViewHolder {
    private final SessionsFragment fragment;
    private final Menu menu;
    /**
     * Replaced by each LiveData emission and sorted in place. getItemCount reports 0 while it is
     * null.
     */
    private List<SessionChannelPair> items;
    /**
     * Looked up in onCreateViewHolder and may stay null when the root view has no title_row.
     */
    private TableRow headerRow;

    SessionAdapter(
            SessionsFragment fragment,
            Menu menu) {
        super(fragment.getContext());
        this.fragment = fragment;
        this.menu = menu;
        this.items = null;
        this.headerRow = null;
    }

    /**
     * For nullable text columns, null sorts before non-null because Boolean.compare(false, true)
     * is -1. For autostart, false sorts before true, and equal flags fall back to the period, so 5
     * sorts before 30. A row without a channel sorts before one with a channel in the peer column.
     * An unknown column id returns 0.
     */
    private static int compareSessions(SessionChannelPair left, SessionChannelPair right, int column) {
        int result = 0;
        if (column == R.id.column_session_name) {
            result = left.session.name.compareTo(right.session.name);
        } else if (column == R.id.column_session_state) {
            result = left.session.state.compareTo(right.session.state);
        } else if (column == R.id.column_session_progress) {
            if (left.session.statusText != null && right.session.statusText != null) {
                result = left.session.statusText.compareTo(right.session.statusText);
            } else {
                result = Boolean.compare(left.session.statusText != null, right.session.statusText != null);
            }
        } else if (column == R.id.column_session_protocol) {
            result = left.session.protocol.compareTo(right.session.protocol);
        } else if (column == R.id.column_session_extra) {
            if (left.session.extraE != null && right.session.extraE != null) {
                result = left.session.extraE.compareTo(right.session.extraE);
            } else {
                result = Boolean.compare(left.session.extraE != null, right.session.extraE != null);
            }
        } else if (column == R.id.column_session_autostart) {
            if (left.session.autoStart != right.session.autoStart) {
                result = Boolean.compare(left.session.autoStart, right.session.autoStart);
            } else {
                result = Integer.compare(left.session.autoConnectPeriod, right.session.autoConnectPeriod);
            }
        } else if (column == R.id.column_session_state_since) {
            // stateSince is compared as a long, so earlier values sort first in ascending order.
            result = Long.compare(left.session.stateSince, right.session.stateSince);
        } else if (column == R.id.column_session_notes) {
            result = left.session.notes.compareTo(right.session.notes);
        } else if (column == R.id.column_session_peer) {
            if (left.channel != null && right.channel != null) {
                result = left.channel.callsign.compareTo(right.channel.callsign);
            } else if (left.channel != null) {
                result = 1;
            } else if (right.channel != null) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * disableActions runs before the redraw; binding the selected row then calls updateMenu and
     * sets Edit and Duplicate again.
     */
    private void setItems(List<SessionChannelPair> items) {
        this.items = items;
        // With exactly one session, it becomes selected without being opened.
        if (this.items.size() == 1) {
            // If there is only one session in the list, assume this is what the user wants
            // and set it as active without actually opening it
            MainActivity.getInstance().getContactViewModel().setSelectedId(items.get(0).session.rowId);
        }
        this.fragment.disableActions();
        sortAndRefresh();
    }

    /**
     * The first click on a row selects it; a click on the row that is already selected opens that
     * session.
     */
    private void onItemClick(SessionChannelPair item, View view) {
        if (item != null) {
            int currentSession = MainActivity.getInstance().getContactViewModel().getSelectedId();
            if (currentSession == item.session.rowId) {
                SessionsFragment.openSession(item.session);
            } else {
                // Make this entry active
                MainActivity.getInstance().getContactViewModel().setSelectedId(item.session.rowId);
                // And then redraw to show the selected item
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Selected rows get the light shade and other rows the dark shade, so a running session shows
     * light_green on the selected row and dark_green elsewhere, always in bold. For any other
     * state the color is left unchanged, but the face is still reset to normal.
     */
    static void applyStateColor(TextView textView, SessionConfig session, boolean selected) {
        int color = 0;
        int style = Typeface.NORMAL;
        textView.setText(session.describeState(MainActivity.getInstance().getApplicationContext()));
        if (session.state == SessionConfig.SessionState.RUNNING) {
            if (selected) color = R.color.light_green;
            else color = R.color.dark_green;
            style = Typeface.BOLD;
        } else if (session.state == SessionConfig.SessionState.STOPPED) {
            if (selected) color = R.color.light_gray;
            else color = R.color.dark_gray;
        } else if (session.state == SessionConfig.SessionState.STOPPING) {
            if (selected) color = R.color.light_gold;
            else color = R.color.dark_gold;
        } else if (session.state == SessionConfig.SessionState.WAITING) {
            if (selected) color = R.color.light_orange;
            else color = R.color.dark_orange;
        }
        // Resources.getColor(int) is deprecated, which is why the caller suppresses deprecation
        // warnings.
        if (color != 0) textView.setTextColor(MainActivity.getInstance().getResources().getColor(color));
        textView.setTypeface(null, style);
    }

    // Issue database query to retrieve the session information
    @SuppressWarnings("unchecked")
    public void loadSessions() {
        // Both the store and its LiveData must exist. getViewLifecycleOwner throws
        // IllegalStateException when the fragment has no view, and the catch then skips the load.
        SessionStore store = MainActivity.getInstance().getSessionStore();
        if (store != null && store.getSessions() != null) {
            try {
                store.getSessions().observe(fragment.getViewLifecycleOwner(), list -> {
                    setItems((List<SessionChannelPair>) list);
                });
            } catch (IllegalStateException e) {
                // NOP
            }
        }
    }

    /**
     * headerRow comes from onCreateViewHolder; if no header was found, bindRow leaves every cell
     * untouched, even for rows without data.
     */
    public void bindRow(RowHolder holder, int position) {
        // Positions at or beyond items.size() leave item null, and that row's cells are cleared.
        SessionChannelPair item = null;
        if (position < items.size()) {
            item = items.get(position);
        }
        // The copy is needed because item is reassigned, and a lambda can only capture an
        // effectively final variable.
        SessionChannelPair clickItem = item;
        holder.itemView.setOnClickListener(
                v -> onItemClick(clickItem, v)
        );
        // Unlike a click, a long press selects and opens the session in one step; returning true
        // consumes the event.
        holder.itemView.setOnLongClickListener(v -> {
            // On a long press, make this session active and open the session
            if (clickItem != null) {
                MainActivity.getInstance().getContactViewModel().setSelectedId(clickItem.session.rowId);
                SessionsFragment.openSession(clickItem.session);
            }
            return true;
        });
        // A row is selected when its session rowId equals the id stored in the contact view model.
        boolean selected = (item != null && item.session.rowId == MainActivity.getInstance().getContactViewModel().getSelectedId());
        if (selected) {
            // updateMenu sets the menu for this session first; the lines below then override Edit
            // and Duplicate.
            SessionFragment.updateMenu(fragment, item.session, menu);
            // Edit and Duplicate follow session.enabled.
            if (item.session.enabled) {
                fragment.setMenuItemEnabled(menu, R.id.action_edit, true);
                fragment.setMenuItemEnabled(menu, R.id.action_duplicate_inline, true);
            } else {
                fragment.setMenuItemEnabled(menu, R.id.action_edit, false);
                fragment.setMenuItemEnabled(menu, R.id.action_duplicate_inline, false);
            }
        }
        applyRowStripe(holder, position, selected);
        // Strategy is to maintain two table rows in parallel, one for the header and one with the
        // same number of child view elements as the header; this loop will link a data element to
        // the matching header element (so it may take on the column properties of the header)
        TableRow dataRow = holder.getTableRow();
        // The cells were created one per header child, so index i addresses the matching header
        // cell.
        int n = dataRow.getChildCount();
        for (int i = 0; i < n; i++) {
            TextView detail = (TextView) dataRow.getChildAt(i);
            int currentWidth = detail.getWidth();
            // Compare to the parent header
            if (headerRow != null) {
                View header = headerRow.getChildAt(i);
                int headerWidth = header.getWidth();
                // First make sure the visibility (for both width and view) matches the header
                if (detail.getVisibility() != header.getVisibility()) {
                    detail.setVisibility(header.getVisibility());
                }
                if (currentWidth != headerWidth) {
                    detail.setWidth(headerWidth);
                }
                // Only update the data if there is data attached to this holder
                if (item != null) {
                    // Locate the data field to update based on the resource id
                    int columnId = header.getId();
                    // Take over the color of the header and reset the font style
                    detail.setTextColor(((TextView) header).getCurrentTextColor());
                    // Recycled cells may still carry a state color or bold face from
                    // applyStateColor, so both are reset before the column is filled.
                    detail.setTypeface(null, Typeface.NORMAL);
                    if (columnId == R.id.column_session_name) {
                        detail.setText(item.session.name);
                    } else if (columnId == R.id.column_session_state) {
                        applyStateColor(detail, item.session, selected);
                    } else if (columnId == R.id.column_session_progress) {
                        // As long as the cell has been bound to TextViewExtendedStatus (normally
                        // the only case) track the session progress
                        if (detail instanceof TextViewExtendedStatus) {
                            // Progress is shown only while the session runs; in any other state
                            // the cell is reset.
                            if (item.session.state == SessionConfig.SessionState.RUNNING) {
                                ((TextViewExtendedStatus) detail).setProgress(item.session);
                            } else {
                                ((TextViewExtendedStatus) detail).reset();
                            }
                        }
                    } else if (columnId == R.id.column_session_protocol) {
                        // Without a registered handler, the raw protocol string is shown.
                        SessionProtocol handler = ModemRegistry.findHandler(item.session.protocol);
                        if (handler != null) {
                            detail.setText(handler.getDisplayName(detail.getContext()));
                        } else {
                            detail.setText(item.session.protocol);
                        }
                    } else if (columnId == R.id.column_session_extra) {
                        // The handler's description is cached in extraE on the session itself.
                        // compareSessions sorts this column by that cached value, so the order
                        // reflects the values from the last bind.
                        if (item.session.settings != null) {
                            SessionProtocol handler = ModemRegistry.findHandler(item.session.protocol);
                            if (handler != null) {
                                item.session.extraE = handler.describeSettings(item.session.settings, detail.getContext());
                            }
                        }
                        if (item.session.extraE != null) {
                            detail.setText(item.session.extraE);
                        } else {
                            detail.setText("");
                        }
                    } else if (columnId == R.id.column_session_autostart) {
                        // The autostart and state-since cells show text taken directly from the
                        // session's own label methods.
                        detail.setText(item.session.getAutoConnectLabel());
                    } else if (columnId == R.id.column_session_state_since) {
                        detail.setText(item.session.getWaitingTime());
                    } else if (columnId == R.id.column_session_notes) {
                        detail.setText(item.session.notes);
                    } else if (columnId == R.id.column_session_peer) {
                        // Peer text needs both a channel and a handler; otherwise the cell shows
                        // an empty string.
                        String other = null;
                        if (item.session != null && item.channel != null) {
                            SessionProtocol handler = ModemRegistry.findHandler(item.session.protocol);
                            if (handler != null) other = handler.describePeer(item, detail.getContext());
                        }
                        if (other != null) {
                            detail.setText(other);
                        } else {
                            detail.setText("");
                        }
                    }
                } else {
                    // No session for this row, so the cell is cleared
                    detail.setText(null);
                }
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // When title_row is missing, the row gets no cells, and bindRow's loop then does nothing.
        Context context = parent.getContext();
        TableRow v = new TableRow(context);
        v.setDividerDrawable(AppCompatResources.getDrawable(context, R.drawable.table_view_lines));
        v.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);
        this.headerRow = parent.getRootView().findViewById(R.id.title_row);
        TextView t;
        if (this.headerRow != null) {
            int n = this.headerRow.getChildCount();
            for (int i = 0; i < n; i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Header cells tagged column_extended_status get a TextViewExtendedStatus
                    // cell, so the progress branch in bindRow finds the matching type.
                    if (this.headerRow.getChildAt(i).getTag().equals("column_extended_status")) {
                        t = new TextViewExtendedStatus(context, null, 0, R.style.TextViewCellProgress);
                    } else {
                        t = new TextView(context, null, 0, R.style.TextViewCell);
                    }
                } else {
                    if (this.headerRow.getChildAt(i).getTag().equals("column_extended_status")) {
                        t = (TextView) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.layout_sessions_cell_progress, null);
                    } else {
                        t = (TextView) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.layout_sessions_cell, null);
                    }
                }
                v.addView(t);
            }
        }
        return new RowHolder(v);
    }

    /**
     * Unlike the attachment list, sorting needs only the item list, not a selected parent record.
     */
    @SuppressWarnings("unchecked")
    void sortAndRefresh() {
        if (this.items != null) {
            // Sort the list using the currently saved column sort field
            Collections.sort(this.items, (a, b) -> {
                SessionChannelPair right;
                SessionChannelPair left;
                // Descending order swaps the operands, which also reverses the name tie-break.
                if (!MainActivity.getInstance().getContactViewModel().isSortAscending()) {
                    left = b;
                    right = a;
                } else {
                    left = a;
                    right = b;
                }
                // Equal primary keys fall back to the session name, for example two sessions with
                // the same state ordered by name.
                int result = compareSessions(left, right, MainActivity.getInstance().getContactViewModel().getSortColumn());
                // If the initial sorting columns are equal, return the secondary field (primary key)
                if (result == 0)
                    result = compareSessions(left, right, R.id.column_session_name);
                return result;
            });
            notifyDataSetChanged();
        }
    }

    /**
     * Returns 0 until the first LiveData emission, so no row is bound while items is null.
     */
    @Override
    public int getItemCount() { return items != null ? items.size() : 0; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((RowHolder) holder, position);
    }
}
