package com.prisavia.woad;

/**
 * An empty abstract base with no members, so subclasses inherit nothing.
 */
public abstract class AbstractLogSink
{
} // end class AbstractLogSink
