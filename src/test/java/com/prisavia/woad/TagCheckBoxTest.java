package com.prisavia.woad;

import static org.junit.Assert.assertEquals;

import com.prisavia.common.CheckBoxTriState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The tag list's check box: a tag on some of the selected messages (-1) goes to all of them on a
 * tap, and taps then take it off and put it back, never to "some" again.
 */
@RunWith(RobolectricTestRunner.class)
public class TagCheckBoxTest {
    @Test
    public void partlyTaggedGoesToAllThenTogglesOffAndOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBoxTriState box = new CheckBoxTriState(activity);
        box.setState(-1);
        box.cycleState();
        assertEquals(1, box.getState());
        box.cycleState();
        assertEquals(0, box.getState());
        box.cycleState();
        assertEquals(1, box.getState());
    }
}
