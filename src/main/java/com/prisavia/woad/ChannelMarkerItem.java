package com.prisavia.woad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Item for a channel marker on the channels map screen.
*/
public class ChannelMarkerItem extends MapOverlayItems.MapItemHolder {

    /**
     * Fixed at construction. Each bind highlights this channel and each tap opens it.
     */
    private final ChannelEntry channel;

    public ChannelMarkerItem(ChannelEntry channel, int position, ChannelsMapView map) {
        super(position, map);
        this.channel = channel;
    }

    @Override
    public void bind(Object item) {
        super.bind(item);
        // Called after super.bind, so the base holder has bound the item before the map is
        // touched.
        MapOverlayItems.MapItemBinder.closeAllOn(getMapView());
        //
        // Register a listener to open the channel session when the marker content is tapped.
        //
        if (this.contentView instanceof ViewGroup) {
            int childCount = ((ViewGroup) this.contentView).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view1 = ((ViewGroup) this.contentView).getChildAt(i);
                if (view1 instanceof LinearLayout && this.mapView instanceof ChannelsMapView) {
                    ChannelsMapView mapView = (ChannelsMapView) this.mapView;
                    mapView.setHighlightedChannelInternal(channel);

                    // The listener replaces any earlier one on this view, so repeated binds do not
                    // stack.
                    view1.setOnClickListener(v -> onChannelClicked(mapView, v));
                    break;
                }
            }
        }
    }

    /**
     * Respond to the marker being tapped.
     * @param mapView the map view of the marker that was tapped
     * @param view the tapped view
     */
    private void onChannelClicked(ChannelsMapView mapView, View view) {
        mapView.openChannelSession(channel);
    }

    /**
     * @return the channel for this marker
     */
    public ChannelEntry getChannel() { return channel; }
}
