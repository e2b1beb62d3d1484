package gmin.app.reservations.tiles.free.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Supplies a tile source and its properties.
 */
public interface TileSourceProvider
{
	/**
	 * @return the tile source.
	 */
	OnlineTileSourceBase getTileSource();

	/**
	 * @return the min zoom level of the tile source.
	 */
	int getMinZoomLevel();

	/**
	 * @return the max zoom level of the tile source.
	 */
	int getMaxZoomLevel();

	/**
	 * @return the tile size in pixels of the tile source.
	 */ 
	int getTileSizePixels();

}
