package com.prisavia.woad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class holds a single entry of a terminal session log.
 */
public class TerminalLogEntry  implements Parcelable
    {
    /**
     * The unique identifier of the row
     */
    public long id;

    /**
     * The id of the session
     */
    public long sessionId;

    /**
     * The body or text of the transmission
     */
    public String text;

    /**
     * The timestamp in milliseconds since January 1, 1970.
     */
    public long timestamp;

    /**
     * The flags of the entry; 0 is used for transmitted text.
     */
    public long flags;

    /**
     * text starts null and all numeric fields start at 0.
     */
    public TerminalLogEntry()
    {
    id=0;
    sessionId=0;
    text=null;
    timestamp =0;
    flags = 0;
    }

    /**
     * This constructor creates a log entry with the given values.
     *
     * @param id       The id of the session
     * @param text     The text of the message
     * @param timestamp The date of the message, in milliseconds
     *                  since January 1, 1970.
     * @param flags    The flags of the entry
     */
    public TerminalLogEntry(long id,
                            String text,
                            long timestamp,
                            long flags)
      {
      // The first argument is stored as sessionId, not id. id always starts at 0 here.
      this.id=0;
      this.sessionId = id;
      this.text=text;
      this.timestamp =timestamp;
      this.flags = flags;
      }

    /**
     * This describes the contents of the Parcel.
     *
     * @return 'bitmask'
     */
    @Override
    public int describeContents() { return 0; }

    /**
     * This writes the object directly to a Parcel
     *
     * @param dest    The destination Parcel
     * @param flags   Any special flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
        {
        // Field order here must match the Parcel constructor exactly: id, sessionId, timestamp,
        // flags, then text. Reordering either side corrupts every field that is read back.
        dest.writeLong(id);
        dest.writeLong(sessionId);
        dest.writeLong(timestamp);
        dest.writeLong(this.flags);
        dest.writeString(text);
        }

    /**
     * This defines the 'CREATOR' field as a Public Variable
     *
     * This is required by the Parcelable interface
     *
     */
    public static final Parcelable.Creator<TerminalLogEntry> CREATOR = new Creator<TerminalLogEntry>()
        {
        public TerminalLogEntry createFromParcel(Parcel in)
            {
            return new TerminalLogEntry(in);
            }

        public TerminalLogEntry[] newArray(int size)
            {
            return new TerminalLogEntry[size];
            }
        };

    /**
     * This constructor creates a TerminalLogEntry entry with the data from a Parcel
     *
     * @param source    The source Parcel
     */
    public TerminalLogEntry(Parcel source)
        {
        // Reads in the same order as writeToParcel. text may come back null, since writeString
        // accepts null.
        id = source.readLong();
        sessionId = source.readLong();
        timestamp = source.readLong();
        flags = source.readLong();
        text = source.readString();
        }
    }
