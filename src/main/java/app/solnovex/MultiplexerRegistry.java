package app.solnovex;

import ax25.Ax25Config;
import tnc.TncConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds one multiplexer per link.
 */
public abstract class MultiplexerRegistry {

    private static final List instances = new ArrayList(1);

    /*
     * Tries to match a multiplexer to an existing TNC.
     * If no match is found, creates a new one and adds it to the list.
     */
    public static SOLNOVEXChannelMultiplexer getOrCreate(final Ax25Config config, final TncConnection link) {

        SOLNOVEXChannelMultiplexer host = null;

        /* First, try to match against an existing multiplexer registry entry */
        for (SOLNOVEXChannelMultiplexer multiplexer : (List<SOLNOVEXChannelMultiplexer>) instances) {

            // Identity comparison: distinct link objects get separate multiplexers, even if they
            // are equal.
            if (multiplexer.getLink() == link) {

                host = multiplexer;
                break;
            }
        }

        if (host == null) {

            /* Create, add, and return updated host object */
            host = SOLNOVEXChannelMultiplexer.create(config, link);
            // create has already started the poll thread, so the instance is live when it is
            // added.
            instances.add(host);
        }

        return (host);
    }

    /*
     * Removes an entry from the registry when that entry
     * is no longer needed.  Called from multiplexer itself.
     */
    static void remove(SOLNOVEXChannelMultiplexer multiplexer) {

        if (instances != null) {

            instances.remove(multiplexer);
        }
    }
}
