// Stand-in for the Paper API (see README): the map a filled map shows.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {
    private MapView view;

    public MapView getMapView() { return view; }
    public void setMapView(MapView view) { this.view = view; }

    @Override
    protected boolean extrasEqual(ItemMeta other) { return ((MapMeta) other).view == view; }
}
