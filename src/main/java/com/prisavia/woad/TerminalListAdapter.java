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
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.StripedViewHolder;
import com.prisavia.service.ModemRegistry;

import protocol.SessionProtocol;

import java.util.Collections;
import java.util.List;

/* The RecyclerView adapter for the Terminal List Fragment. */

public class TerminalListAdapter extends StripedViewHolder {

	private final TerminalsFragment fragment;
	private final Menu menu;
	private @Nullable List<SessionConfig> terminals;
	private @Nullable TableRow headerRow;

	/* Create a new instance of TerminalListAdapter */

	TerminalListAdapter(TerminalsFragment fragment, Menu menu) {
		super(fragment.getContext());
		this.fragment = fragment;
		this.menu = menu;
		this.terminals = null;
		this.headerRow = null;
	}

	/* A comparison function used to sort by a particular column. */

	private static int compareByColumn(SessionConfig left, SessionConfig right, int resId) {
		// An unknown column returns 0, so the caller falls back to sorting by name.
		if (resId == R.id.terminal_label) {
			return left.name.compareTo(right.name);
		} else if (resId == R.id.terminal_status) {
			return left.state.compareTo(right.state);
		} else if (resId == R.id.terminal_protocol) {
			return left.protocol.compareTo(right.protocol);
			// note that we compare extra string to the extra string, not to the original
			// extra field
		} else if (resId == R.id.terminal_extra) {
			if (left.extraE == null || right.extraE == null) {
				return left.extraE == null ? (right.extraE == null ? 0 : -1) : 1;
			}
			return left.extraE.compareTo(right.extraE);
		} else if (resId == R.id.terminal_notes) {
			return left.notes.compareTo(right.notes);
		}
		return 0;
	}

	/* Save the list of terminals. This routine is called whenever the list changes
	 * and is used to sync up the recycler view. */

	private void setTerminals(List<SessionConfig> terms) {
		terminals = terms;
		// A list with exactly one terminal selects that terminal automatically.
		if (terminals.size() == 1) {
			MainActivity.getInstance().getSessionViewModel().setPendingSortColumn(terminals.get(0).rowId);
		}
		// sortTerminals also notifies the view, so the table redraws after every list change.
		sortTerminals();
	}

	/* Single click handler. This handler is executed whenever a terminal is
	 * selected. The first click causes the terminal to be marked as selected,
	 * and highlighted on the screen. A second click on a selected record opens the
	 * terminal view. */

	private void onTerminalClick(@Nullable SessionConfig session, View v) {
		if (session != null) {
			// A click on the already selected session opens it. Any other click moves the
			// selection and redraws every row to move the highlight.
			if (MainActivity.getInstance().getSessionViewModel().getPendingSortColumn() == session.rowId) {
				TerminalsFragment.openSession(session, true);
			} else {
				MainActivity.getInstance().getSessionViewModel().setPendingSortColumn(session.rowId);
				notifyDataSetChanged();
			}
		}
	}

	/* Show the state of the session, colored according to that state. */

	static void bindStatusText(TextView text, SessionConfig session, boolean selected) {
		text.setText(session.describeState(MainActivity.getInstance().getApplicationContext()));
		// A color of 0 means no color is set, which applies to states other than RUNNING, STOPPED
		// and STOPPING. Only RUNNING is shown in bold.
		int color = 0;
		int typeFace;
		if (session.state == SessionConfig.SessionState.RUNNING) {
			color = selected ? R.color.list_selected_running_color :
					R.color.list_running_color;
			typeFace = Typeface.BOLD;
		} else {
			if (session.state == SessionConfig.SessionState.STOPPED) {
				color = selected ? R.color.list_selected_stopped_color :
						R.color.list_stopped_color;
			} else if (session.state == SessionConfig.SessionState.STOPPING) {
				color = selected  ? R.color.list_selected_stopping_color :
						R.color.list_stopping_color;
			}
			typeFace = Typeface.NORMAL;
		}
		if (color != 0) {
			text.setTextColor(MainActivity.getInstance().getResources().getColor(color));
		}
		text.setTypeface(null, typeFace);
	}

	/* Observe the list of terminals, so the table is updated whenever the list
	 * changes. */

	public void observeTerminals() {
		SessionStore repo = MainActivity.getInstance().getSessionStore();
		if (repo != null && repo.getDatabase() != null) {
			try {
				// The list is observed only when a repository and database exist. An
				// IllegalStateException while registering is ignored, which leaves the table
				// empty.
				repo.getTerminals().observe(fragment.getViewLifecycleOwner(),
						tEntries -> setTerminals((List<SessionConfig>) tEntries));
			} catch (java.lang.IllegalStateException e) {
				// ignored
			}
		}
	}

	/* This method is called for each row about to be displayed. Look through the
	 * layout and the index/list of terminals and assign field values to the
	 * appropriate views. */

	public void bindRow(RowHolder holder, int idx) {
		// An index past the end of the list gives a null session. That row gets blank cells and
		// clicks do nothing.
		final SessionConfig session = idx < terminals.size() ? terminals.get(idx) : null;

		holder.itemView.setOnClickListener((v) -> onTerminalClick(session, v));
		// A long click selects and opens in one step. Returning true consumes the event.
		holder.itemView.setOnLongClickListener((v) -> {
			if (session != null) {
				MainActivity.getInstance().getSessionViewModel().setPendingSortColumn(session.rowId);
				TerminalsFragment.openSession(session, true);
			}
			return true;
		});
		final boolean isSelected = session != null &&
				session.rowId == MainActivity.getInstance().getSessionViewModel().getPendingSortColumn();
		
		/* First adjust the state of the menu based on the current selection. */

		if (isSelected) {
			// The menu is only adjusted while the selected row is being bound.
			TerminalFragment.updateMenu(fragment, session, menu);
			if (session.enabled) {
				fragment.setMenuItemEnabled(menu, R.id.open, true);
				fragment.setMenuItemEnabled(menu, R.id.duplicate, true);
			} else {
				fragment.setMenuItemEnabled(menu, R.id.open, false);
				fragment.setMenuItemEnabled(menu, R.id.duplicate, false);
			}
		}

		/* Adjust the row stripe based on if the row is currently selected or not.
		 * Next loop through the child views of the data row. For each cell,
		 * adjust the width to match the corresponding width in the title so they
		 * line up. Then set the text value. */
		applyRowStripe(holder, idx, isSelected);
		// Each cell takes the width and visibility of the header cell at the same index, so the
		// columns line up with the title. Nothing is set when no header row was found.
		final int numItems = holder.getTableRow().getChildCount();
		for (int index = 0; index < numItems; ++index) {
			final TextView row = (TextView)holder.getTableRow().getChildAt(index);
			final int w2  = row.getWidth();
			if (headerRow != null) {
				final View tView = headerRow.getChildAt(index);
				final int w1 = tView.getWidth();
				final int vis1 = tView.getVisibility();
				if (row.getVisibility() != vis1) {
					row.setVisibility(vis1);
				}
				if (w2 != w1) {
					row.setWidth(w1);
				}

				if (session == null) {
					row.setText(null);
				} else {
					final int id = tView.getId();
					// Color and typeface are reset on every bind because rows are reused.
					// bindStatusText then overrides them for the status column.
					row.setTextColor(((TextView) tView).getCurrentTextColor());
					row.setTypeface(null, Typeface.NORMAL);
					if (id == R.id.terminal_label) {
						row.setText(session.name);
					} else if (id == R.id.terminal_status) {
						bindStatusText(row, session, isSelected);
					} else if (id == R.id.terminal_protocol) {
						SessionProtocol handler = ModemRegistry.findAltHandler(session.protocol);
						if (handler != null) {
							row.setText(handler.getDisplayName(row.getContext()));
						} else {
							row.setText("");
						}
					} else if (id == R.id.terminal_extra) {
						/* refresh the description of the session settings */
						if (session.settings != null) {
							SessionProtocol handler = ModemRegistry.findAltHandler(session.protocol);
							if (handler != null) {
								// extraE is refreshed on each bind. Sorting by the extra column
								// uses this cached text.
								session.extraE = handler.describeSettings(session.settings, row.getContext());
							}
						}
						if (session.extraE != null) {
							row.setText(session.extraE);
						} else {
							row.setText("");
						}
					} else if (id == R.id.terminal_notes) {
						row.setText(session.notes);
					}
				}
			}
		}
	}

	/* Create the view that will display the elements. Add a table row and then
	 * add a series of TextView's, which will display the data. */

	 @SuppressWarnings("deprecation")
	 @Override
	 public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final Context context = parent.getContext();

		final TableRow row = new TableRow(context);
		row.setDividerDrawable(AppCompatResources.getDrawable(context, R.drawable.table_thin_divider));
		row.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);

		// The header row is looked up from the root view here and then used by bindRow. The data
		// row gets one cell per header column.
		headerRow = (TableRow)parent.getRootView().findViewById(R.id.title_row);
		if (headerRow != null) {
			final int columns = headerRow.getChildCount();
			for (int index = 0; index < columns; ++index) {
				final TextView tv;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// This four-argument TextView constructor exists only from Lollipop onwards.
					tv = new TextView(context, null, 0, R.style.TextTableCellStyle);
				} else {
					// older versions get the cell from a layout instead
					tv = (TextView)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.table_data_cell, null);
				}
				row.addView(tv);
			}
		}
		return new RowHolder(row);
	 }

	/* Sort the terminal records (List entries) according to the current sort
	 * column. Secondary sort is by terminal name. */

	@SuppressWarnings("java:S3402")
	void sortTerminals() {
		if (terminals != null) {
			// The sort column and direction are read on each comparison. Ties are broken by name,
			// and descending order reverses the tie-break too.
			Collections.sort(terminals, (left, right) -> {
				int compare = compareByColumn(left, right,
						MainActivity.getInstance().getSessionViewModel().getSortColumn());
				if (compare == 0) {
					compare = compareByColumn(left, right, R.id.terminal_label);
				}
				if (!MainActivity.getInstance().getSessionViewModel().isSortAscending()) {
					return -compare;
				} else {
					return compare;
				}
			});
			notifyDataSetChanged();
		}
	}

	/* Return the number of rows in the table. */

	@Override
	public int getItemCount() {
		// The list is null until the observer first delivers it.
		return terminals != null ? terminals.size() : 0;
	}

   /* Bind the nth row in the list to the view. */

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int idx) {
		bindRow((RowHolder)holder, idx);
	}
}
