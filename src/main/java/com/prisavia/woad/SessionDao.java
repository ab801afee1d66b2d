/*
 * Declares the operations a store of SessionConfig records offers, with no implementation here.
 * Three methods return LiveData for callers to observe, and observeTerminals returns a raw
 * LiveData with no element type. The rest return lists, single records, boxed values or nothing
 * directly.
 */
package com.prisavia.woad;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface SessionDao {

    LiveData<List<SessionConfig>> observeAll();

    SessionConfig getById(int id);

    LiveData<SessionConfig> observeById(int id);

    /**
     * The boxed Integer return lets an implementation answer null where no id exists.
     */
    Integer findIdByName(String title);

    Long insert(SessionConfig sessionConfig);

    void delete(SessionConfig sessionConfig);

    void updateExtendedState(int sessionId, String extendedState);

    List<SessionConfig> getAll();

    void clear();

    void updateTimestamp(int id, SessionConfig.SessionState latestContact, long remoteAddress);

    void setPosition(int id, boolean trackStatus, float latitude, float longitude);

    Integer getIntValue(String key, int rowId);

    Boolean getFlag(String key);

    void saveHeader(SessionConfig.SessionState state);

    /**
     * Arguments are positional, and several share types, so call sites must keep this exact order.
     */
    void insertMessage(int accountType, String title, String address, int port, boolean autoconnect,
                       boolean automonitor, PreferenceMap features, String notes, String notify,
                       SessionConfig.MessageMode localUpdate);

    LiveData observeTerminals();
}
