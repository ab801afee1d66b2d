package com.prisavia.woad;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.StripedViewHolder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

//
// #--------------------------------#
// | OVERVIEW                       |
// #--------------------------------#
// An adapter class to display the list of channels stored in the database
// as table rows whose columns follow the header row.
//
public class ChannelAdapter extends StripedViewHolder {
    /**
     * Receives load counts, clicks and selection queries, and supplies the owner for observing.
     */
    private final ChannelsFragment fragment;
    private final Menu menu;
    private TableRow headerRow;
    private List entries;
    // The limit is zero if fully loading or 300 (km) if loading the channels within a radius
    private int limit;
    /**
     * Shown as "< threshold" in the distance column for entries at distance 0. It is recomputed
     * whenever the query changes.
     */
    private int threshold;
    private String query;
    // Counts loadEntries calls so that deliveries from earlier queries are ignored
    private int loadGeneration = 0;

    ChannelAdapter(ChannelsFragment frag, String queryString, Menu target, ChannelEntry pickedEntry) {
        super(frag.getContext());

        query = queryString; fragment = frag; menu = target;
        // With entries null, getItemCount reports 0 and sortEntries does nothing until the first
        // load arrives.
        entries = null; headerRow = null; limit = 0;
        threshold = CoordinateUtils.gridResolution(queryString);
    }

//
// #------------------------------------------#
// | ENTRY CONTENT COMPARISONS AND EVENTS	  |
// #------------------------------------------#
//
    private static int compareByField(ChannelEntry a, ChannelEntry b, int field) {
        // An unrecognised column id leaves compare at 0, so the label tie-break in sortEntries
        // decides the order.
        int compare = 0;

        if (field == R.id.LABEL_COLUMN) {
            compare = a.callsign.compareTo(b.callsign);
        } else
        if (field == R.id.CALLSIGN_COLUMN) {
            compare = a.callsign.compareTo(b.callsign);
        } else
        if (field == R.id.SOURCE_COLUMN) {
            compare = a.gridSquare.compareTo(b.gridSquare);
        } else
        if (field == R.id.DESCRIPTION_COLUMN) {
            // Description is ordered by its resource id, not by the text shown in the cell.
            compare = Integer.compare(a.descriptionRes(), b.descriptionRes());
        } else
        if (field == R.id.FREQUENCY_COLUMN) {
            compare = Long.compare(a.frequency, b.frequency);
        } else
        if (field == R.id.MODE_COLUMN) {
            compare = Integer.compare(a.mode, b.mode);
        } else
        if (field == R.id.SERVICE_COLUMN) {
            String aServiceCode = a.serviceCode;
            String bServiceCode = b.serviceCode;

            // Entries missing a service code sort before those that have one
            if (aServiceCode != null && bServiceCode != null) {
                compare = aServiceCode.compareTo(bServiceCode);
            } else {
                compare = Boolean.compare(aServiceCode != null, bServiceCode != null);
            }
        } else
        if (field == R.id.DISTANCE_COLUMN) {
            compare = Integer.compare(a.distance, b.distance);
        } else
        if (field == R.id.AZIMUTH_COLUMN) {
            compare = Integer.compare(a.bearing, b.bearing);
        }

        return (compare);
    }

	// Replaces our entries with the newly loaded list and sorts them.
    private void updateEntries(List data) {
        // sortEntries sorts this same list in place.
        entries = data;

		// Report the radius limit and the entry count to the fragment
        fragment.updateCountText(limit, entries.size());
		// This runs again on every delivery from the observed data, so each update is re-sorted
		// and redrawn.
		sortEntries();
    }

    private void onItemClick(ChannelEntry entry, View v) {
		if (entry != null) {
			fragment.setSelectedChannel(entry, false);
        }
    }

    private boolean onItemLongClick(ChannelEntry entry, View v) {
		if (entry != null) {
			fragment.openChannelSession(entry);
        }
        // Returning true consumes the long click, even for an empty row, so no plain click follows
        // it.
        return true;
    }

    public void loadEntries(List filterTypes) {
        if (MainActivity.getInstance().getChannelRepository() != null) {
            try {
                final int current = ++loadGeneration;
                // A filter list containing type 0 or 3 loads the channels of the list's baud rate
                // within 300 km. Any other list loads every channel of its modes with limit 0.
                if (filterTypes.contains(0) || filterTypes.contains(3)) {
                    // Load the channels within 300 km at the baud rate of the first mode
					int startAt = ChannelEntry.baudFromList(filterTypes);

					// limit is set before observing because updateEntries reports it with every
					// delivery.
					limit = 300;

                    MainActivity.getInstance().getChannelRepository()
                        .pageChannels(filterTypes, startAt, limit)
                        .observe(fragment.getViewLifecycleOwner(), data -> {
                            if (current == loadGeneration) {
                                updateEntries((List) data);
                            }
                        });
                }
                else {
                    limit = 0;
                    MainActivity.getInstance().getChannelRepository().lookupChannels(filterTypes)
                        .observe(fragment.getViewLifecycleOwner(), data -> {
                            if (current == loadGeneration) {
                                updateEntries((List) data);
                            }
                        });
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }

//
// #------------------------------------------#
// | ENTRY ITEM ROW AND GENERATOR METHODS	  |
// #------------------------------------------#
//
	// Fills the cells of a row from the entry at that position, following
	// the visibility, width and colour of the header row's cells.
    public void bindRow(RowHolder holder, int row) {
        // A position past the end binds as an empty row. Its clicks do nothing and its cells are
        // cleared.
        ChannelEntry entry = ((row < entries.size()) ? (ChannelEntry)entries.get(row) : null);
		final ChannelEntry clicked = entry;
        holder.itemView.setOnClickListener(v -> onItemClick(clicked, v));
        holder.itemView.setOnLongClickListener(v -> onItemLongClick(clicked, v));
        final boolean selected = entry != null && entry.equals(fragment.getSelectedChannel());

        if (selected) {
	        // Binding a selected row enables the new-session item; nothing here disables it again.
	        fragment.setMenuItemEnabled(menu, R.id.menu_new_session, true);
        }
	    applyRowStripe(holder, row, selected);

        // Cells are matched to header cells by index, so the header needs at least as many
        // children as the row. onCreateViewHolder builds rows from the header's own child count.
        final int cells = holder.getTableRow().getChildCount();
        for (int index = 0; index < cells; index += 1) {
			TextView cell = (TextView)holder.getTableRow().getChildAt(index);
            int cellWidth = cell.getWidth();

            // Without a header row, the cell keeps whatever visibility, width and text it already
            // had.
            if (headerRow != null) {
				View headerCell = headerRow.getChildAt(index);
                int headerWidth = headerCell.getWidth();

                // If both of these somehow don't match, it's generally very bad for displaying
                if (cell.getVisibility() != headerCell.getVisibility()) {
                    cell.setVisibility(headerCell.getVisibility());
                }
                if (cellWidth != headerWidth) {
                    cell.setWidth(headerWidth);
                }

                if (entry != null) {
                    int id = headerCell.getId();

				    // Use the header cell's text colour
				    cell.setTextColor(((TextView) headerCell).getCurrentTextColor());

				    // Reset the typeface to normal
				    cell.setTypeface(null, Typeface.NORMAL);

				    if (id == R.id.LABEL_COLUMN) {
                        cell.setText(entry.callsign);
                    } else
                    if (id == R.id.CALLSIGN_COLUMN) {
                        cell.setText(entry.callsign);
                    } else
                    if (id == R.id.FREQUENCY_COLUMN) {
					    cell.setText(entry.frequencyText());
                    } else
                    if (id == R.id.MODE_COLUMN) {
					    cell.setText(entry.modeText(cell.getContext()));
                    } else
		            if (id == R.id.SERVICE_COLUMN) {
                        cell.setText(entry.serviceCode);
                    } else
				    if (id == R.id.SOURCE_COLUMN) {
					    cell.setText(entry.gridSquare);
				    } else
                    if (id == R.id.DESCRIPTION_COLUMN) {
                        // descriptionRes gives a string resource id, so setText looks the
                        // text up from resources.
                        cell.setText(entry.descriptionRes());
                    } else
                    if (id == R.id.DISTANCE_COLUMN) {
                        // Hard-code distance display for 0 here
					    if (entry.distance == 0) {
                            // For example, a threshold of 5 shows "< 5". Locale.US keeps the
                            // digits ASCII whatever the device locale is.
                            cell.setText(String.format(Locale.US, "< %d", threshold));
                        } else {
                            cell.setText(String.format(Locale.US, "%d", entry.distance));
                        }
                    } else
                    if (id == R.id.AZIMUTH_COLUMN) {
                        // No azimuth is shown when the distance is 0
                        if (entry.distance == 0) {
                            cell.setText("-");
                        } else {
                            cell.setText(String.format(Locale.US, "%d", entry.bearing));
                        }
                    }
                } else {
                    cell.setText(null);
                }
            }
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        TableRow newRow = new TableRow(context);
        TextView cell;
        Drawable divider;

		divider = AppCompatResources.getDrawable(context, R.drawable.channels_row_divider);

        newRow.setDividerDrawable(divider);
		newRow.setShowDividers(TableLayout.SHOW_DIVIDER_MIDDLE);

        // Create one cell for each column of the header row
        headerRow = (TableRow)(parent.getRootView().findViewById(R.id.channelTitleRow));

        if (headerRow != null) {
			int cells = headerRow.getChildCount();

            for (int i = 0; i < cells; i++) {
				// The four-argument constructor, available from API 21, applies the style
				// directly. Older versions inflate a cell layout instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					cell = new TextView(context, null, 0, R.style.AppTheme_FormLabel);
				} else {
					LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
					cell =  (TextView)(inflater.inflate(R.layout.table_cell_textview, null));
				}
	
			    newRow.addView(cell);
			}
        }

        return new RowHolder(newRow);
    }

    public void setQuery(String value) {
		// Rows are not rebound here, so the "< n" text changes only when rows are bound again.
		query = value; threshold = CoordinateUtils.gridResolution(query);
    }

	// Sorts by the selected column, then by label (the callsign); the whole order is
	// reversed when descending is selected.
	void sortEntries() {
		if (entries != null) {
		    // Sort settings are read on every comparison, so they must not change during the sort.
		    // Descending also reverses the label tie-break.
		    Collections.sort(entries,
					(ChannelEntry a, ChannelEntry b) -> {
                        int compare = compareByField(a, b, MainActivity.getInstance().getDatabaseViewModel().getSortColumn());
                        // Entries equal in the selected column are ordered by label
                        if (compare == 0) {
                            compare = compareByField(a, b, R.id.LABEL_COLUMN);
                        }
                        if (!MainActivity.getInstance().getDatabaseViewModel().isAscending()) {
                            // descending
                            return(-compare);
                        } else {
                            // ascending
                            return(compare);
                        }
                    }
			    );

            // Any entry may have moved, so refresh the whole list
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (entries != null) {
            return(entries.size());
        } else {
			return(0);
		}
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((RowHolder)holder, position);
    }
}
