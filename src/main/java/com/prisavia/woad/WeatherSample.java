package com.prisavia.woad;

import java.util.Calendar;
import java.util.Date;

/**
 * <p>Class to hold a weather sample.
 * </p><p>
 * The sample keeps a timestamp, up to four weather codes and the total,
 * minimum, maximum and peak of the values supplied to it.
 *</p>
 */

public class WeatherSample
{
    // Internal private fields.
    private Calendar timestamp;
    /**
     * Slots 0 to 3 back the first to fourth code accessors. Each slot starts as the "no
     * information" drawable and takes at most one real code after that.
     */
    private final Integer[] codes;
    /**
     * total, minimum, maximum and peak stay null until a non-null value arrives, so null means "no
     * data" rather than zero.
     */
    private Double total;
    private Double minimum;
    private Double maximum;
    private Double peak;

    /**
     * <p>Constructs a new, empty {@link WeatherSample} object.
     * </p><p>
     * All fields are empty (zero or null) except for the weather codes where
     * the default setting is {@link R.drawable#baseline_not_interested_24} which is
     * shown when there is no displayable information.
     * </p>
     */

    public WeatherSample()
    {
        timestamp = null;
        // Every slot starts as the placeholder so that hasCodes is false for a new sample and
        // setIfUnset accepts the first real code.
        codes = new Integer[] {
                R.drawable.baseline_not_interested_24,
                R.drawable.baseline_not_interested_24,
                R.drawable.baseline_not_interested_24,
                R.drawable.baseline_not_interested_24
        };
        total = null;
        minimum = null;
        maximum = null;
        peak = null;
    }

    /**
     * <p>Utility method to update a weather code only while it is still unset.
     * </p>
     *
     * @param index the index in the weather code array
     * @param code the new weather code to be set
     */

    private void setIfUnset(final int index, final int code)
    {
        /*
            Weather codes can be updated once only but not reset
            to unknown or undefined.
         */

        if ((codes[index] == R.drawable.baseline_not_interested_24) &&
            (code != R.drawable.baseline_not_interested_24))
        {
            // The first real code wins. For example, setFirstCode(A) followed by setFirstCode(B)
            // leaves A, and passing the placeholder never changes a slot.
            codes[index] = code;
        }
    }

    /**
     * <p>Adds the supplied value to to be included in the report total.
     * </p>
     *
     * @param value to be included in the total of the sample report
     */

    void addTotal(final Double value)
    {
        // Null values are skipped. The first non-null value seeds the total, so adding 1.5, null
        // and 2.0 gives 3.5. If only nulls arrive, the total stays null.
        if (value != null)
            if (total == null)
                total = value;
            else
                total = total + value;
    }

    /**
     * <p>Evaluates the supplied value against the current maximum. If the supplied
     * value is greater than the current maximum, the maximum is updated.
     * </p>
     *
     * @param value is the value to be evaluated against the current maximum
     */

    void updateMaximum(final Double value)
    {
        // The first non-null value seeds the maximum. An equal value does not replace it.
        if (value != null)
            if ((maximum == null) || (value > maximum))
                maximum = value;
    }

    /**
     * <p>Evaluates the supplied value against the current minimum. If the supplied
     * value is less than the current minimum, the minimum is updated.
     * </p>
     *
     * @param value is the value to be evaluated against the current minimum
     */

    void updateMinimum(final Double value)
    {
        // The first non-null value seeds the minimum. An equal value does not replace it.
        if (value != null)
            if ((minimum == null) || (value < minimum))
                minimum = value;
    }

    /**
     * <p>Evaluates the supplied value against the current peak. If the supplied
     * value is greater than the current peak, the peak is updated.
     * </p>
     *
     * @param value is the value to be evaluated against the saved peak value
     */

    void updatePeak(final Double value)
    {
        // The peak uses the same strictly-greater rule as the maximum but is kept in its own
        // field.
        if (value != null)
            if ((peak == null) || (value > peak))
                peak = value;
    }

    /**
     * <p>Gets the saved sample timestamp.
     * </p>
     *
     * @return the timestamp of this sample or null if not set
     */

    Calendar getTimestamp()
    {
        // A clone is returned, so callers cannot change the stored timestamp through it.
        if (timestamp != null)
            return (Calendar)timestamp.clone();

        return null;
    }

    /**
     * <p>Gets the saved sample timestamp as a Date.
     * </p><p>
     * This is a convenience method that simply calls {@link Calendar#getTime()}
     * on the timestamp.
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
     * <p>Gets the saved 3rd code of this sample.
     * </p>
     *
     * @return the third weather code of this sample, which may be "not applicable".
     */

    int getThirdCode()
    {
        return codes[2];
    }

    /**
     * <p>Gets the saved 4th code of this sample.
     * </p>
     *
     * @return the fourth weather code of this sample, which may be "not applicable".
     */

    int getFourthCode()
    {
        return codes[3];
    }

    /**
     * <p>Gets the saved 2nd code of this sample.
     * </p>
     *
     * @return the second weather code of this sample, which may be "not applicable".
     */

    int getSecondCode()
    {
        return codes[1];
    }

    /**
     * <p>Gets the saved 1st code of this sample.
     * </p>
     *
     * @return the first weather code of this sample, which may be "not applicable".
     */

    int getFirstCode()
    {
        return codes[0];
    }

    /**
     * <p>Gets the saved total (sum) of this sample.
     * </p>
     *
     * @return the total or null if not set
     */

    Double getTotal()
    {
        return total;
    }

    /**
     * <p>Gets the maximum of this sample.
     * </p>
     *
     * @return the maximum or null if not set
     */

    Double getMaximum()
    {
        return maximum;
    }

    /**
     * <p>Gets the minimum of this sample.
     * </p>
     *
     * @return the minimum or null if not set
     */

    Double getMinimum()
    {
        return minimum;
    }

    /**
     * <p>Gets the peak of this sample.
     * </p>
     *
     * @return the peak or null if not set
     */

    Double getPeak()
    {
        return peak;
    }

    /**
     * <p>Indicates if a timestamp is present in this sample or not.
     * </p>
     *
     * @return true if a timestamp is present in this sample, false if not.
     */

    boolean hasTimestamp()
    {
        return (timestamp != null);
    }

    /**
     * <p>Returns true if any of the weather codes in this sample
     * are "known," meaning other than {@link R.drawable#baseline_not_interested_24}.
     * </p><p>
     * If any of the codes are known, at least one of the code images will
     * be visible.
     * <p>
     *
     * @return true if at least one of the weather codes in this sample is "known,"
     */

    public boolean hasCodes()
    {
        // True as soon as any one of the four slots holds something other than the placeholder.
        return (
            (codes[0] != R.drawable.baseline_not_interested_24) ||
            (codes[1] != R.drawable.baseline_not_interested_24) ||
            (codes[2] != R.drawable.baseline_not_interested_24) ||
            (codes[3] != R.drawable.baseline_not_interested_24)
        );
    }

    /**
     * <p>Saves the supplied timestamp to this sample.
     * </p>
     *
     * @param when to be saved as the timestamp for this sample
     */

    void setTimestamp(final Calendar when)
    {
        // A null argument is ignored, so an existing timestamp can never be cleared. The clone
        // keeps later changes by the caller out of this sample.
        if (when != null)
            timestamp = (Calendar)when.clone();
    }

    /**
     * <p>Saves the supplied weather code as the 3rd code of this sample, but only if
     * the 3rd code is not already set.
     * </p>
     *
     * @param code image id as a resource to be saved as the 3rd code for this sample
     */

    void setThirdCode(final int code)
    {
        setIfUnset(2, code);
    }

    /**
     * <p>Saves the supplied weather code as the 4th code of this sample, but only if
     * the 4th code is not already set.
     * </p>
     *
     * @param code image id as a resource to be saved as the 4th code for this sample
     */

    void setFourthCode(final int code)
    {
        setIfUnset(3, code);
    }

    /**
     * <p>Saves the supplied weather code as the 2nd code of this sample, but only if
     * the 2nd code is not already set.
     * </p>
     *
     * @param code image id as a resource to be saved as the 2nd code for this sample
     */

    void setSecondCode(final int code)
    {
        setIfUnset(1, code);
    }

    /**
     * <p>Saves the supplied weather code as the 1st code of this sample, but only if
     * the 1st code is not already set.
     * </p>
     *
     * @param code image id as a resource to be saved as the 1st code for this sample
     */

    void setFirstCode(final int code)
    {
        setIfUnset(0, code);
    }

} // end class WeatherSample
