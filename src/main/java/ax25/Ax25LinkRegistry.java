package ax25;

import app.modem.PhysicalLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The registry holds the link multiplexers, one per physical layer.
 */
@SuppressWarnings({"WeakerAccess", "CollectionAddedToSelf"})
public abstract class Ax25LinkRegistry {
    // A raw list of LinkMultiplexer instances, at most one per physical layer object.
    private final static List links = new ArrayList(1);

    @SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
    public static LinkMultiplexer obtain(Ax25Config parameters, PhysicalLayer layer) {
        LinkMultiplexer link = null;

        // check whether there is already a multiplexer using this physical layer
        for (Object o : links) {
            LinkMultiplexer multiplexer = (LinkMultiplexer) o;
            // Layers are matched by identity, not by equals().
            if (multiplexer.getPhysicalLayer() == layer) {
                // if it exists, we return it
                link = multiplexer;
                break;
            }
        }

        // if it doesn't, we create it, and register it
        if (link == null) {
            // The parameters matter only here; for an existing multiplexer they are ignored.
            link = LinkMultiplexer.create(parameters, layer);
            links.add(link);
        }

        return (link);
    }

    static void unregister(LinkMultiplexer multiplexer) {
        if (links != null) {
            // Removing an unregistered multiplexer has no effect. The next obtain() for its layer
            // creates a new one.
            links.remove(multiplexer);
        }
    }
}
