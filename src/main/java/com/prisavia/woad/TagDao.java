/*
 * Declares the Room operations on the tag table: insert returning the new row id, delete, update,
 * a single-row lookup by Tag text, and a LiveData list sorted by Tag.
 */
package com.prisavia.woad;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

@Dao
public interface TagDao {

  @Insert
  Long insert(LabeledValue tag);

  @Delete
  void delete(LabeledValue tag);

  @Update
  void update(LabeledValue tag);

  @Query("SELECT * FROM tag WHERE Tag = :tag LIMIT 1")
  LabeledValue findByTag(String tag);

  @Query("SELECT * FROM tag ORDER BY tag.Tag")
  LiveData getAll();

}
