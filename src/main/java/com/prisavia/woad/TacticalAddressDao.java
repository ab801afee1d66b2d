/*
 * Declares insert, delete, update and full-list operations on ItemEntity rows, plus a LiveData
 * view of all rows.
 */
package com.prisavia.woad;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface TacticalAddressDao {

    void insert(ItemEntity message);

    void delete(ItemEntity message);

    List listAll();

    void update(ItemEntity message);

    LiveData getAll();  // This allows observing the data

}
