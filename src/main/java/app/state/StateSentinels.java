/*
 * Holds three shared SentinelState instances labelled NULL, UNINITIALIZED and DONE, created once
 * when the class loads.
 */
package app.state;

import symbol.SentinelState;

public abstract class StateSentinels {
    public static final SentinelState NULL_STATE = new SentinelState("NULL");
    public static final SentinelState UNINITIALIZED_STATE = new SentinelState("UNINITIALIZED");
    public static final SentinelState DONE_STATE = new SentinelState("DONE");
}
