/*
 * Wraps the address DAO of the app database. Reads come from a LiveData list fetched once in the
 * constructor, or synchronously through listAll. Each write is handed to a new single-thread
 * executor, so the DAO runs off the calling thread. Rename, the duplicate check, update and the
 * password change all search the LiveData's current value, so until that LiveData has delivered a
 * list they find nothing. Names are matched against each stored address after trimming it.
 */
package com.prisavia.woad;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.Executors;

public class ItemRepository {
    private final TacticalAddressDao dao;
    private final LiveData items;

    public ItemRepository(Application application) {
        dao = AppDatabase.getInstance(application).tacticalAddressDao();

        items = dao.getAll();
    }

    /**
     * Queries the DAO on the calling thread instead of going through the observed LiveData.
     */
    public List getItemsSync() {
        return dao.listAll();
    }

    public LiveData getItems() {
        return items;
    }

    /**
     * Only the stored address is trimmed; oldName is compared exactly as given. The first match is
     * copied, renamed and written through upsertAsync, so the item inside the LiveData list is
     * left unchanged. Returns false when no list is loaded yet or nothing matches.
     */
    public boolean renameItem(String oldName, String newName) {
        // Find the old item
        if (items.getValue() != null) {
            List<ItemEntity> entities = (List<ItemEntity>) items.getValue();
            for (ItemEntity item : entities) {
                if (item.address.trim().equals(oldName)) {
                    ItemEntity clone = new ItemEntity(item);

                    clone.address = newName;
                    upsertAsync(clone);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDuplicateName(String name, Long id) {
        // Check if another item with the same name is in our list
        if (items.getValue() != null) {
            List<ItemEntity> entities = (List<ItemEntity>) items.getValue();
            for (ItemEntity item : entities) {
                // The entry whose id is the given one is skipped, so an item being edited does not
                // count as its own duplicate. Both sides are trimmed here.
                if (item.id != id && item.address.trim().equals(name.trim())) {
                    return true;
                }
            }
        }
        return false;
    }
    /* **********************************************************************************************
     * DATABASE INTERACTION
     ********************************************************************************************** */
    public void insertAsync(ItemEntity item) {
        Executors.newSingleThreadExecutor().execute(() ->
                doInsert(item));
    }

    public void upsertAsync(ItemEntity item) {
        Executors.newSingleThreadExecutor().execute(() ->
                doUpsert(item));
    }

    /**
     * Takes over the id of the first item whose trimmed address equals item.address, writing it
     * into the passed object itself. If nothing matches, the update runs with the item's own id.
     */
    public void updateAsync(ItemEntity item) {
        // Look up an existing item by name only and take over its id.
        if (items.getValue() != null) {
            List<ItemEntity> entities = (List<ItemEntity>) items.getValue();
            for (ItemEntity current : entities)
                if (current.address.trim().equals(item.address)) {
                    item.id = current.id;
                    break;
                }
        }
        Executors.newSingleThreadExecutor().execute(() ->
                doUpdate(item));
    }

    /**
     * Stores the new password of the account with that address; an address that no item has is
     * left alone.
     */
    public void updatePassword(String address, String password) {
        if (items.getValue() != null)
            for (ItemEntity current : (List<ItemEntity>) items.getValue())
                if (current.address.trim().equals(address)) {
                    // The copy keeps the found item's id and address, so the name lookup in
                    // updateAsync lands on the same row.
                    ItemEntity changed = new ItemEntity(current);
                    changed.password = password;
                    updateAsync(changed);
                    return;
                }
    }

    public void deleteAsync(ItemEntity item) {
        Executors.newSingleThreadExecutor().execute(() ->
                doDelete(item));
    }

    private void doInsert(ItemEntity item) {
        dao.insert(item);
    }

    private void doUpsert(ItemEntity item) {
        // Writes through dao.insert, the same call that doInsert makes.
        dao.insert(item);
    }

    private void doUpdate(ItemEntity item) {
        dao.update(item);
    }

    private void doDelete(ItemEntity item) {
        dao.delete(item);
    }
}
