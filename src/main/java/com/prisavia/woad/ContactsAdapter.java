/*
 * Feeds the contacts list. It observes the contact repository's LiveData, sorts each delivered
 * list in place by the sort column and direction held in MainActivity's contact list state, and
 * binds each contact into a TableRow whose cells mirror the on-screen header row. Cell count,
 * width, visibility and content are all taken from the header's children, so the header layout
 * decides the columns. Selection is a single id in the shared state: the first tap selects a row,
 * and a tap on the selected row or a long press opens it in a ContactFragment.
 */
package com.prisavia.woad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prisavia.common.StripedViewHolder;

import java.util.Collections;
import java.util.List;

public class ContactsAdapter extends StripedViewHolder {

    /**
     * Null until the first LiveData delivery, and getItemCount reports 0 until then; the delivered
     * list itself is the one sorted in place.
     */
    private List<ContactRecord> contacts;
    private final Menu menu;

    /**
     * Looked up in onCreateViewHolder and reused by bindContact, which RecyclerView only calls for
     * holders that onCreateViewHolder has already created.
     */
    private TableRow headerRow;
    private final MenuFragmentBase fragment;

    ContactsAdapter(ContactsFragment templateList, Menu menu) {
        super(templateList.getContext());
        fragment = templateList;
        this.menu = menu;
        contacts = null;
        headerRow = null;
    }

    /**
     * Columns are compared with case-sensitive String.compareTo, so "alpha" sorts after "Zulu". An
     * unrecognised column id treats every pair as equal, which leaves the order to the name
     * tie-break in sortContacts.
     */
    private static int compareByColumn(ContactRecord contact1, ContactRecord contact2, int column) {
        if (column == R.id.contact_column_name) {
            return contact1.name.compareTo(contact2.name);
        } else if (column == R.id.contact_column_callsign) {
            return contact1.callsigns.compareTo(contact2.callsigns);
        } else if (column == R.id.contact_column_address) {
            return contact1.addresses.compareTo(contact2.addresses);
        } else if (column == R.id.contact_column_note) {
            return contact1.notes.compareTo(contact2.notes);
        } else {
            return 0;
        }
    }

    private void updateContacts(List<ContactRecord> contactList) {
        contacts = contactList;
        sortContacts();
    }

    /**
     * Selection is keyed by record.priority. A first tap stores that value and redraws so the row
     * is striped; a second tap on the same row opens the contact. Rows that share a priority value
     * show as selected together.
     */
    private void onContactClick(ContactRecord record, View v) {
        if (record != null ) {
            long currentSelected = MainActivity.getInstance().getContactListState().getSelectedContactId();
            if (currentSelected == record.priority) {
                MainActivity.getInstance().pushFragment(new ContactFragment(record), null);
            } else {
                MainActivity.getInstance().getContactListState().setSelectedContactId(record.priority);
                notifyDataSetChanged();
            }
        }
    }

    void loadContacts() {
        if (MainActivity.getInstance().getContactRepository() != null) {
            try {
                // getViewLifecycleOwner throws IllegalStateException when the fragment has no
                // view. The exception is swallowed and no observer is added, so the list stays
                // empty until a later call succeeds.
                MainActivity.getInstance().getContactRepository()
                        .getContacts()
                        .observe(fragment.getViewLifecycleOwner(), this::updateContacts);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public RowHolder onCreateViewHolder(
            @NonNull ViewGroup parentView,
            int viewType) {

        // get the context
        Context context = parentView.getContext();

        // create the main row in the table
        TableRow tableRow = new TableRow(context);

        // get the divider for the table row
        Drawable divider = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.item_divider_horizontal);

        // assign the dividers
        tableRow.setDividerDrawable(divider);
        tableRow.setShowDividers(TableRow.SHOW_DIVIDER_MIDDLE);

        // add one text view for each column of the header row
        headerRow = parentView.getRootView().findViewById(R.id.column_titles);
        // Each row gets one cell per header child counted at this point. bindContact indexes the
        // header by cell position, so the header must still have at least that many children when
        // rows are bound.
        int columnCount = headerRow.getChildCount();
        for (int i = 0; i < columnCount; i++) {
            TextView nextTextView;
            // TextView doesn't support styling below API 21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                nextTextView = new TextView(context, null, 0, R.style.ListItem);
            } else {
                View nextTextRaw = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.contact_list_item, null);
                nextTextView = (TextView) nextTextRaw;
            }
            tableRow.addView(nextTextView);
        }

        // wrap the TableRow in a RowHolder
        return new RowHolder(tableRow);

    }

    public void bindContact (RowHolder holder, int position) {

        // get the contact record corresponding to the recycler list position
        ContactRecord record;
        // A position past the end of the list yields a null record: its cells are blanked and its
        // click handlers do nothing.
        if (position < contacts.size()) {
            record = contacts.get(position);
        } else {
            record = null;
        }

        // handle clicks to the item
        holder.itemView.setOnClickListener(contactView -> onContactClick(record, contactView)
        );
        holder.itemView.setOnLongClickListener(contactView -> {
            if (record != null) {
                MainActivity.getInstance().pushFragment(new ContactFragment(record), null);
            }
            return true;
        });

        // if this is the selected record, enable the record menu items
        boolean isStriped= false;
        // Binding the selected row enables the edit, delete and two compose menu items.
        if (record != null) {
            long currentSelected = MainActivity.getInstance().getContactListState().getSelectedContactId();
            if (currentSelected == record.priority) {
                isStriped = true;
                fragment.setMenuItemEnabled(menu, R.id.menu_item_edit, true);
                fragment.setMenuItemEnabled(menu, R.id.menu_item_delete, true);
                fragment.setMenuItemEnabled(menu, R.id.menu_item_compose_new, true);
                fragment.setMenuItemEnabled(menu, R.id.menu_item_compose_from_template, true);
            }
        }

        // set the background stripe of the row
        applyRowStripe(holder, position, isStriped);

        // autosize the text columns
        int autoCount = holder.getTableRow().getChildCount();
        for (int i = 0; i < autoCount; i++) {

            View headerRowChild = headerRow.getChildAt(i);
            TextView listItem = (TextView) holder.getTableRow().getChildAt(i);

            // Copying visibility and width from header cell i keeps each column aligned with its
            // title; a hidden header column hides the matching cell in every row.
            if (listItem.getVisibility() != headerRowChild.getVisibility()) {
                listItem.setVisibility(headerRowChild.getVisibility());
            }
            if (listItem.getWidth() != headerRowChild.getWidth()) {
                listItem.setWidth(headerRowChild.getWidth());
            }

            if (record != null) {
                int headerId = headerRowChild.getId();
                if (headerId == R.id.contact_column_name) {
                    listItem.setText(record.name);
                } else if (headerId == R.id.contact_column_callsign) {
                    listItem.setText(record.callsigns);
                } else if (headerId == R.id.contact_column_address) {
                    listItem.setText(record.addresses);
                } else if (headerId == R.id.contact_column_note) {
                    listItem.setText(record.notes);
                }
            } else {
                listItem.setText(null);
            }
        }

    }

    void sortContacts() {
        // Example: when sorting by callsign ascending, two contacts with equal callsigns fall back
        // to name order. When descending, the negation flips the tie-break too, so they come out
        // in reverse name order. The sort column and direction are re-read from the shared state
        // on every comparison.
        Collections.sort(contacts, (contact1, contact2) -> {
            int result = compareByColumn(
                    contact1,
                    contact2,
                    MainActivity.getInstance().getContactListState().getSortColumn());
            if (result == 0) {
                result = compareByColumn(
                        contact1,
                        contact2,
                        R.id.contact_column_name
                );
            }
            if (!MainActivity.getInstance().getContactListState().isAscending()) {
                return -result;
            } else {
                return result;
            }
        });
        // The whole data set is reported as changed because any row may have moved.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (contacts != null) {
            return contacts.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates RowHolder instances.
        bindContact((RowHolder) holder, position);
    }

}
