package com.prisavia.woad;

/**
 * Pairs a channel with its session.
 */

public class SessionChannelPair {
    /**
     * The session for the channel.
     */
    public SessionConfig session = null;
    /**
     * The channel.
     */
    public ChannelEntry channel = null;

}
