package gmin.app.reservations.tiles.free.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * The maps' tile source: osmdroid's OpenStreetMap "Mapnik" source (its name keeps the per-zoom
 * colour filter of ThemedTilesOverlay and the "Mapnik" tile cache folder), with the zoom range the
 * map screens allow. Zoom 1 is also the theme code under which selectColorFilter applies a filter
 * (MapItemLocationAct passes getMinZoomLevel there).
 */
public class DefaultTileConfig implements TileSourceProvider
{
	private static final int MIN_ZOOM = 1;
	/** Mapnik's own maximum, and within the 21 per-zoom filter entries of ThemedTilesOverlay. */
	private static final int MAX_ZOOM = 18;

	@Override
	public OnlineTileSourceBase getTileSource()
	{
		return TileSourceFactory.MAPNIK;
	}

	@Override
	public int getMinZoomLevel()
	{
		return Math.max(MIN_ZOOM, TileSourceFactory.MAPNIK.getMinimumZoomLevel());
	}

	@Override
	public int getMaxZoomLevel()
	{
		return Math.min(MAX_ZOOM, TileSourceFactory.MAPNIK.getMaximumZoomLevel());
	}

	@Override
	public int getTileSizePixels()
	{
		return TileSourceFactory.MAPNIK.getTileSizePixels();
	}
}
