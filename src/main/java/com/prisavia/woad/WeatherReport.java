package com.prisavia.woad;

import java.util.Calendar;
import java.util.Date;

/**
 * <p>Class to hold a weather report for a station.
 * </p><p>
 * The weather report contains only the weather code and the values
 * that summarize the report.
 *</p>
 */

@SuppressWarnings("WeakerAccess")
public class WeatherReport
{
    // Internal private fields.
    private Calendar timestamp;
    /**
     * The code starts as the "not applicable" drawable, and isValid stays false until setCode
     * supplies another value.
     */
    private Integer code;
    private Double average;
    /**
     * The initial low and initial high keep the first non-null value they receive. The average,
     * low, peak and final values keep the last one.
     */
    private Double initialLow;
    private Double initialHigh;
    private Double finalValue;
    private Double peakValue;
    private Double lowValue;

    /**
     * <p>Constructs a new, empty {@link WeatherReport} class instance.
     * </p>
     */

    public WeatherReport()
    {
        timestamp = null;
        code = R.drawable.baseline_not_interested_24;
        average = null;
        initialLow = null;
        initialHigh = null;
        finalValue = null;
        peakValue = null;
        lowValue = null;
    }

    /**
     * <p>Returns true if the timestamp on this entry is after the timestamp
     * provided.
     * </p>
     *
     * @param c timestamp to be compared against the timestamp on this entry
     * @return true if the timestamp on this entry is after the timestamp provided
     */

    boolean isAfter(final Calendar c)
    {
        // Returns false when no timestamp is set. Calendar.after also returns false for a null
        // argument.
        return (timestamp != null) && timestamp.after(c);
    }

    /**
     * <p>Gets the saved weather report timestamp as a Date.
     * </p>
     *
     * @return the timestamp of this sample or null if not set
     */

    Date getDate()
    {
        if (timestamp != null)
            return timestamp.getTime();

        return null;
    }

    /**
     * <p>Gets the hour from the saved timestamp.
     * </p>
     *
     * @return the hour (hour of day) from the saved timestamp or zero if not set
     */

    int getHour()
    {
        // Zero is returned both when no timestamp is set and at midnight, so this value alone
        // cannot tell the two apart.
        if (timestamp != null)
            return timestamp.get(Calendar.HOUR_OF_DAY);

        return 0;
    }

    /**
     * <p>Retrieves the saved weather code for this report.
     * </p>
     *
     * @return the weather code of this report, or the default value if not set
     */

    Integer getCode()
    {
        return code;
    }

    /**
     * <p>Retrieves the saved initial low value for this report.
     * </p>
     *
     * @return the initial low value of this report or null if not set
     */

    Double getInitialLow()
    {
        return initialLow;
    }

    /**
     * <p>Retrieves the saved initial high value for this report.
     * </p>
     *
     * @return the initial high value of this report or null if not set
     */

    Double getInitialHigh()
    {
        return initialHigh;
    }

    /**
     * <p>Retrieves the saved average value for this report.
     * </p>
     *
     * @return the average of this report or null if not set
     */

    Double getAverage()
    {
        return average;
    }

    /**
     * <p>Retrieves the saved low value for this report.
     * </p>
     *
     * @return the low value of this report or null if not set
     */

    Double getLowValue()
    {
        return lowValue;
    }

    /**
     * <p>Retrieves the saved peak value for this report.
     * </p>
     *
     * @return the peak value of this report or null if not set
     */

    Double getPeakValue()
    {
        return peakValue;
    }

    /**
     * <p>Retrieves the saved final value for this report.
     * </p>
     *
     * @return the final value of this report or null if not set
     */

    Double getFinalValue()
    {
        return finalValue;
    }

    /**
     * <p>Indicates whether this weather report is valid or not.
     * </p><p>
     * A valid weather report has both a timestamp and a weather code that is
     * something other than the default "not applicable" code.
     * </p>
     *
     * @return true if this weather report is valid, false if not.
     */

    public boolean isValid()
    {
        // Both conditions are needed: a report with a code but no timestamp is not valid.
        return (timestamp != null) && (code != R.drawable.baseline_not_interested_24);
    }

    /**
     * <p>Saves the supplied timestamp on this weather report
     * </p>
     * @param when weather report timestamp
     */

    void setTimestamp(final Calendar when)
    {
        // when must not be null, because the clone would throw a NullPointerException.
        timestamp = (Calendar)when.clone();
    }

    /**
     * <p>Saves the supplied weather code on this weather report
     * </p>
     * @param code sampled weather code
     */

    void setCode(final Integer code)
    {
        // code must not be null, since the comparison unboxes it. Passing the placeholder never
        // overwrites a code that is already set.
        if (code != R.drawable.baseline_not_interested_24)
            this.code = code;
    }

    /**
     * <p>Saves the supplied initial low value on this weather report.
     * </p>
     *
     * @param value sampled initial low value
     */

    void setInitialLow(final Double value)
    {
        // The first non-null value wins. For example, 3.0 followed by 1.0 keeps 3.0.
        if ((value != null) && (initialLow == null))
            initialLow = value;
    }

    /**
     * <p>Saves the supplied initial high value on this weather report.
     * </p>
     *
     * @param value sampled initial high value
     */

    void setInitialHigh(final Double value)
    {
        // The first non-null value wins, and later values are ignored.
        if ((value != null) && (initialHigh == null))
            initialHigh = value;
    }

    /**
     * <p>Saves the supplied average value on this weather report.
     * </p>
     *
     * @param value sampled average value
     */

    void setAverage(final Double value)
    {
        // The last non-null value wins, and null leaves the current value unchanged.
        if (value != null)
            average = value;
    }

    /**
     * <p>Saves the supplied low value on this weather report.
     * </p>
     *
     * @param value sampled low value
     */

    void setLowValue(final Double value)
    {
        if (value != null)
            lowValue = value;
    }

    /**
     * <p>Saves the supplied peak value on this weather report.
     * </p>
     *
     * @param value sampled peak value
     */

    void setPeakValue(final Double value)
    {
        if (value != null)
            peakValue = value;
    }

    /**
     * <p>Saves the supplied final value on this weather report.
     * </p>
     *
     * @param value sampled final value
     */

    void setFinalValue(final Double value)
    {
        if (value != null)
            finalValue = value;
    }

} // end class WeatherReport
