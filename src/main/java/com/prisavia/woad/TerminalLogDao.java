/*
 * Terminal log access keyed by terminal id, with live and blocking reads.
 */
package com.prisavia.woad;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface TerminalLogDao {
    LiveData<List<TerminalLogEntry>> observeByTerminalId(long sessionId);

    List<TerminalLogEntry> getByTerminalId(long sessionId);

    Long insert(TerminalLogEntry entry);

    void deleteByTerminalId(long sessionId);

}
