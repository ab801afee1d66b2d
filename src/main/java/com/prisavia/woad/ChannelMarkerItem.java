package com.prisavia.woad;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Item for a channel marker on the channels map screen.
*/
public class ChannelMarkerItem extends MarkerInfoWindow {

    /**
     * Fixed at construction. Each opening highlights this channel and each tap opens it.
     */
    private final ChannelEntry channel;

    public ChannelMarkerItem(ChannelEntry channel, int layoutResId, ChannelsMapView map) {
        super(layoutResId, map);
        this.channel = channel;
    }

    @Override
    public void onOpen(Object item) {
        super.onOpen(item);
        // Called after super.onOpen, so the base holder has bound the item before the map is
        // touched.
        InfoWindow.closeAllInfoWindowsOn(getMapView());
        //
        // Register a listener to open the channel session when the marker content is tapped.
        //
        if (this.mView instanceof ViewGroup) {
            int childCount = ((ViewGroup) this.mView).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View view1 = ((ViewGroup) this.mView).getChildAt(i);
                if (view1 instanceof LinearLayout && this.mMapView instanceof ChannelsMapView) {
                    ChannelsMapView mapView = (ChannelsMapView) this.mMapView;
                    mapView.setHighlightedChannelInternal(channel);

                    // The listener replaces any earlier one on this view, so repeated openings do not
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
