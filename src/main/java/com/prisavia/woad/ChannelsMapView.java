package com.prisavia.woad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import com.prisavia.common.CoordinateUtils;
import com.prisavia.common.RadianCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * An osmdroid map showing one marker per channel plus a marker for the stored position. It keeps a
 * reference to its fragment so the map and list selections stay in sync.
 */
public class ChannelsMapView extends MapView {
    // the fragment containing this map
    private ChannelsFragment fragment = null;

    // the currently highlighted channel
    private ChannelEntry highlightedChannel = null;

    // the active search radius
    private int searchRadius = 0;

    // counts channel loads so results from an earlier query are ignored
    private int loadGeneration = 0;

    public ChannelsMapView(Context context, AttributeSet attrs) {
        super(context, null, null, attrs);
    }

    // add a marker for a channel to the map
    private void addChannelMarker(Context context, ChannelEntry channel) {
        if (channel != null) {
            RadianCoordinate coordinate;
            // convert the channel's grid square to latitude/longitude
            coordinate = CoordinateUtils.gridToLatLon(channel.gridSquare);

            // create the marker
            Marker marker = new Marker(this);

            // set the initial location, anchor point, and initial
            // image for the marker
            marker.setPosition(new GeoPoint(coordinate.getLatitudeDegrees(),
                    coordinate.getLongitudeDegrees()));
            marker.setAnchor(0.5f, 0.5f);

            marker.setInfoWindow(new ChannelMarkerItem(channel,
                    R.layout.dialog_marker_channel,
                    this));

            marker.setTitle(channel.callsign);

            // construct the inner HTML for the description
            String description = buildChannelDescription(context, channel,
                    coordinate.getLatitudeDegrees(),
                    coordinate.getLongitudeDegrees());
            marker.setSnippet(description);
            // tag the marker as a channel marker
            marker.setId("channel");
            // set the channel icon
            if (context != null) {
                Drawable icon = ResourcesCompat.getDrawable(
                        context.getResources(),
                        R.drawable.marker_channel,
                        null
                );
                if (icon != null) {
                    marker.setIcon(icon);
                }
            }
            // Only markers tagged "channel" as above are removed on reload or searched when
            // highlighting, so the position marker is never touched by those passes.
            getOverlays().add(marker);
        }
    }

    /*
        Construct and return the inner HTML markup text that
        is used for the popup description
     */
    private static String buildChannelDescription(Context context,
                                                  ChannelEntry entry,
                                                  double latitude,
                                                  double longitude) {
        // The initial capacity only sizes the buffer; it grows as needed.
        StringBuilder markup = new StringBuilder(10);
        markup.append(entry.baseCallsign);
        markup.append("<br>");
        // Without a context, the description holds only the base callsign line.
        if (context != null) {
            markup.append(context.getString(R.string.GridSquare));
            markup.append(": ");
            markup.append(entry.gridSquare);
            markup.append("<br>");
            markup.append(context.getString(entry.modeLabelRes()));
            markup.append(": ");
            markup.append(entry.frequencyText());
            markup.append("<br>");
            markup.append(context.getString(R.string.Distance));
            markup.append(": ");
            markup.append(entry.distance);
            markup.append("<br>");
            markup.append(context.getString(R.string.Bearing));
            markup.append(": ");
            markup.append(entry.bearing);
            markup.append("<br>");
            CoordinateUtils.appendLatitudeDegMin(markup, latitude, context);
            markup.append(", ");
            CoordinateUtils.appendLongitudeDegMin(markup, longitude, context);
            markup.append("<br>");
            markup.append(context.getString(R.string.Description));
            markup.append(": ");
            markup.append(context.getString(entry.descriptionRes()));
            markup.append("<br>");
            markup.append(context.getString(entry.rateLabelRes()));
            markup.append(": ");
            markup.append(entry.modeText(context));
            markup.append("<br>");
            markup.append(context.getString(R.string.OperatingHours));
            markup.append(": ");
            markup.append(entry.operatingHours);
            markup.append("<br>");
        }
        return markup.toString();
    }

    private static String buildPositionDescription(SharedPreferences prefs,
                                                   Context context,
                                                   double latitude,
                                                   double longitude) {
        StringBuilder markup = new StringBuilder(10);
        markup.append(prefs.getString("callsign",""));
        markup.append("<br>");
        CoordinateUtils.appendLatitudeDegMin(markup, latitude, context);
        markup.append(", ");
        CoordinateUtils.appendLongitudeDegMin(markup, longitude, context);
        markup.append("<br>");
        markup.append(prefs.getString("grid_square", ""));
        markup.append("<br>");
        return markup.toString();
    }

    // replace the channel markers with markers for the given channels
    private void updateChannelMarkers(List<ChannelEntry> channels) {
        // Old channel markers are removed before new ones are added, so repeated loads don't stack
        // duplicates. The highlight is reapplied afterwards because the markers are new objects.
        removeChannelMarkers();
        for (ChannelEntry entry : channels) {
            // Without a fragment, the old markers are still removed but none are added.
            if (fragment != null)
                addChannelMarker(fragment.getContext(), entry);
        }
        if (highlightedChannel != null) {
            setHighlightedChannelExternal(highlightedChannel);
        }
    }

    // remove the channel markers from the map
    private void removeChannelMarkers() {
        // collect the channel markers and note whether one of them
        // has its info window shown
        ArrayList<Marker> markers = new ArrayList<>(2);
        boolean foundSelected = false;
        final int size = getOverlays().size();
        // Markers are gathered first and removed in one call afterwards, so the overlay list is
        // not modified while it is being indexed.
        for (int i = 0; i < size; i++) {
            Overlay overlay = getOverlays().get(i);
            if (overlay != null && overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                if (marker.getId() != null
                        && marker.getId().equals("channel")) {
                    if (marker.isInfoWindowShown()) {
                        foundSelected = true;
                    }
                    markers.add(marker);
                }
            }
        }
        // remove all of the markers
        if (!markers.isEmpty()) {
            // if we found a shown info window, close the info windows first
            if (foundSelected) {
                InfoWindow.closeAllInfoWindowsOn(this);
            }
            getOverlays().removeAll(markers);
        }
    }

    // load the channels for the given modes and show them as markers
    public void loadChannels(List<Integer> modes) {
        // With no message store, nothing is queried and the current markers stay as they are.
        if (MainActivity.getInstance().getChannelRepository() != null) {
            final int generation = ++loadGeneration;
            try {
                // modes 0 and 3 are queried within a search radius
                if (modes.contains(0) || modes.contains(3)) {
                    final int baudRate = ChannelEntry.baudFromList(modes);
                    searchRadius = 300;
                    MainActivity.getInstance().getChannelRepository()
                            .pageChannels(modes, baudRate, searchRadius)
                            .observe(fragment.getViewLifecycleOwner(), data -> {
                                if (generation == loadGeneration)
                                    updateChannelMarkers((List<ChannelEntry>) data);
                            });
                } else {
                    searchRadius = 0;
                    MainActivity.getInstance().getChannelRepository()
                            .lookupChannels(modes)
                            .observe(fragment.getViewLifecycleOwner(), data -> {
                                if (generation == loadGeneration)
                                    updateChannelMarkers((List<ChannelEntry>) data);
                            });
                }

            } catch (IllegalStateException ignored) {
                // ignored
            }
        }
    }

    // add a marker for the current GPS position
    public void addPositionMarker(SharedPreferences preferences, Context context) {
        if (preferences == null || context == null)
            return;

        IMapController mapController = getController();
        Drawable icon = ResourcesCompat.getDrawable(
                context.getResources(),
                R.drawable.marker_position,
                null
        );
        Marker marker = new Marker(this);
        // Coordinates are stored as the raw long bits of a double. With no stored position, both
        // values decode to 0.0, so the marker sits at 0, 0.
        double latitude = Double.longBitsToDouble(preferences.getLong("position_report_latitude",
                Double.doubleToRawLongBits(0.0f)));
        double longitude = Double.longBitsToDouble(preferences.getLong("position_report_longitude",
                Double.doubleToRawLongBits(0.0f)));
        if (mapController != null)
            mapController.setCenter(new GeoPoint(latitude, longitude));
        marker.setPosition(new GeoPoint(latitude, longitude));
        // center the grid marker on the point
        marker.setAnchor(0.5f, 0.5f);
        // build the description for the dialog
        String description = buildPositionDescription(preferences, context, latitude, longitude);
        marker.setSnippet(description);
        // add the icon
        if (icon != null) {
            marker.setIcon(icon);
        }
        // then add the marker to the overlay
        getOverlays().add(marker);
    }

    // open a new session for a channel
    void openChannelSession(ChannelEntry channel) {
        if (fragment != null) {
            fragment.openChannelSession(channel);
        }
    }

    // set up the map
    public void setupMap(ChannelsFragment parent, ChannelEntry highlighted) {
        IConfigurationProvider configuration = Configuration.getInstance();
        IMapController mapController = getController();

        // save the fragment for callbacks
        fragment = parent;

        // save the highlighted channel
        highlightedChannel = highlighted;

        // set the tile source
        setTileSource(TileSourceFactory.MAPNIK);

        // always set north-up
        setMapOrientation(0.0f);

        // to allow pinch zoom and two-fingered tilting
        setMultiTouchControls(true);

        // set starting zoom level
        if (mapController != null) {
            mapController.setZoom(8.0);
        }

        // pass the app's package name to the map configuration
        if (configuration != null) {
            configuration.setUserAgentValue("com.prisavia.woad");
        }
    }

    // method to update the highlighted channel to match the channel
    // selected in the list fragment
    public void setHighlightedChannelExternal(ChannelEntry channel) {
        highlightedChannel = channel;
        final int size = getOverlays().size();
        for (int i = 0; i < size; i++) {
            Overlay overlay = getOverlays().get(i);
            if (overlay != null && overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                if (marker.getId() != null
                        && marker.getId().equals("channel")) {
                    InfoWindow binder = marker.getInfoWindow();
                    if (binder instanceof ChannelMarkerItem) {
                        final ChannelMarkerItem item = (ChannelMarkerItem) binder;
                        // Matching uses ChannelEntry.equals. A null channel matches nothing under
                        // the usual equals contract, so in that case nothing is highlighted or
                        // centered.
                        if (item.getChannel().equals(channel)) {
                            // center at channel location
                            IMapController controller = getController();
                            // When this marker's window is already shown it is left as is;
                            // otherwise the open windows are closed before this one is shown.
                            if (!marker.isInfoWindowShown()) {
                                InfoWindow.closeAllInfoWindowsOn(this);
                                marker.showInfoWindow();
                            }
                            if (controller != null) {
                                controller.setCenter(marker.getPosition());
                            }
                            // Stops at the first matching marker.
                            return;
                        }
                    }
                }
            }
        }
    }

    // method to update the list fragment to match the highlighted
    // channel in the map fragment
    public void setHighlightedChannelInternal(ChannelEntry channel) {
        highlightedChannel = channel;
        if (fragment != null) {
            // Passing true tells the fragment the change came from the map, so it won't call back
            // into setHighlightedChannelExternal.
            fragment.setSelectedChannel(channel, true);
        }
    }
}
