/*
 * Insert, delete, by-name lookup and full-list lookup of contact records, returning LiveData.
 */
package com.prisavia.woad;

import androidx.lifecycle.LiveData;

@SuppressWarnings("unused")
public interface ContactDao {

    void insert(ContactRecord contactRecord);

    LiveData getByName(String name);

    void delete(ContactRecord contactRecord);

    LiveData getAll();

}
