/*
 * Draws map tiles from an osmdroid tile provider onto the map canvas and recolors each tile with
 * an Android color-matrix filter. A theme is a 21-entry filter array indexed by zoom level.
 * selectColorFilter picks the theme and an entry in it, and draw replaces that entry with the one
 * for the current zoom on every frame when the map's tile source name begins with "Mapnik". On
 * each frame, draw turns the screen rectangle into Mercator pixels and drawTiles stores the
 * projection and runs the tile looper. handleTile then fetches each tile, falls back to a gridded
 * placeholder, and passes it to drawTileWithFilter, which moves it to its screen position. The
 * overlay also handles osmdroid's options-menu callbacks for switching the tile source and the
 * data connection.
 */
package gmin.app.reservations.tiles.free.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.TileLooper;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.IOverlayMenuProvider;
import org.osmdroid.views.overlay.Overlay;

/**
 * The scratch rectangles, points and the pj field are shared by every draw, so draw calls must not
 * overlap.
 */
public class ThemedTilesOverlay extends Overlay implements IOverlayMenuProvider {

    public final static int MENU_ID_FIRST = getSafeMenuId();
    /**
     * First id of a consecutive block with one id for each tile source that TileSourceFactory
     * knows when the class loads; onOptionsItemSelected maps offset k within the block back to
     * source k.
     */
    public final static int MENU_ID_TILE_SOURCES = getSafeMenuIdSequence(TileSourceFactory.getTileSources().size());
    /**
     * Reserved after the tile-source block; onOptionsItemSelected tests it only when the range
     * test fails.
     */
    public final static int MENU_ID_DATA_CONNECTION = getSafeMenuId();
    public static final int[] DEFAULT_LEVELS = new int[] { 1, 2, 3, 4, 5};

    /**
     * Source of tile drawables and their cache; the constructor requires it to be non-null and
     * onDetach detaches it.
     */
    protected final MapTileProviderBase tileProvider;
    protected final Paint paint = new Paint();
    /**
     * Reused for every tile: handleTile fills it in Mercator pixels and drawTileWithFilter shifts
     * it in place to screen pixels.
     */
    private final Rect tileScreenRect = new Rect();
    private final Point tileScreenOrigin = new Point();
    /**
     * Visible area in Mercator pixels, rebuilt by each draw call and handed to the tile looper.
     */
    private final Rect viewportRect = new Rect();

    /**
     * Projection of the frame being drawn; drawTiles sets it before looping and drawTileWithFilter
     * reads it, so tiles can only be drawn from inside drawTiles.
     */
    private Projection pj;
    private Point mercatorUpperLeft = new Point();
    private Point mercatorLowerRight = new Point();
    /**
     * Receives the screen position of a tile's top-left corner in drawTileWithFilter.
     */
    private Point pixelPoint = new Point();

    // ===========================================================
    // Fields
    // ===========================================================

    private boolean optionsMenuEnabled = true;

    /**
     * Gridded tile shown while a real tile is missing or its bitmap is no longer valid; built on
     * first need and reused after that.
     */
    private BitmapDrawable placeholderDrawable = null;
    /**
     * A value of 0 stops createPlaceholderDrawable from building a placeholder, so missing tiles
     * are left undrawn unless one was already built.
     */
    private int placeholderBackgroundColor = Color.rgb(216, 208, 208); // Light
                                                                      // Gray
    private int placeholderLineColor = Color.rgb(200, 192, 192); // Light/Medium
                                                                 // Gray

    private int extraTileCapacity = 0;

    private Context context;

    /** Layer de filtrage sélectionné (dépend du mode et du zoom). */
    private ColorFilter activeFilter = null;

    /** Mode de couleur sélectionné (1 à 4, sinon filtres par défaut). */
    private int filterMode = 1;

    // Matrices de couleur 4x5 (R, G, B, A)
    final float[] brightenMatrix =
            {1.1f, 0, 0, 0, 0,
            0, 1.1f, 0, 0, 0,
            0, 0, 1.1f, 0, 0,
            0, 0, 0, 0, 254 };

    /**
     * Each row gives one output channel as a·R + b·G + c·B + d·A + e, clamped to 0..255. Here R' =
     * 1.64R − 232, so 200 becomes 96 and any channel of 141 or less becomes 0. Alpha is 0.55R −
     * 0.31G + 0.55B + 254, so it is 254 for black and 255 once that sum is positive.
     */
    final float[] lightishMamMatrix =
            {
            1.64f,  0f,     0f,     0f, -232f,
            0f,     1.64f,  0f,     0f, -232f,
            0f,     0f,     1.64f,  0f, -232f,
            0.55f,  -0.31f, 0.55f,  0f,  254f };

    /**
     * R' = 1.78R − 292, so only channels above 164 stay non-zero. Alpha = R − 0.3G + B + 127, so a
     * mid gray of 128 gives about 345, clamped to 255, while pure black gets 127.
     */
    final float[] lightMamMatrix =
              {1.78f, 0f, 0f, 0f, -292f,
            0f, 1.78f, 0f, 0f, -292f,
            0f, 0f, 1.78f, 0f, -292f,
            1f, -0.3f, 1f, 0f, 127f };

    /**
     * Inverts lightness: white gives R' = 25.5 − 102 − 306 + 370 = −12.5, which clamps to 0, with
     * G' 0 and B' 13. Black gives 370 on every channel, which clamps to 255. The last row keeps
     * the source alpha.
     */
    final float[] yoo =
              {0.1f, -0.4f, -1.2f, 0f, 370f,
            -0.5f, 0.1f, -1.1f, 0f, 370f,
            -1.1f, -0.4f, 0.1f, 0f, 370f,
            0f, 0f, 0f, 1f, 0f };

    /**
     * White (255, 255, 255) gives R' = 357 − 244.8 − 545.7 + 225 ≈ −208, which clamps to 0, G' ≈
     * 81 and B' ≈ 98. Alpha is 0.66·765 + 254, which clamps to 255.
     */
    final float[] saturatedYoo =
              {
            1.4f,   -0.96f, -2.14f,  0f,  225f,
            0.1f,   1.54f,  0.1f,    0f, -363f,
            -0.68f, 0.1f,   2.1f,    0f, -290f,
            0.66f, 0.66f, 0.66f,    0f,    254f };

    /**
     * R' = 1.26R − 143, so 200 becomes 109. Alpha adds 0.23 of each channel to 254, so only black
     * keeps 254.
     */
    final float[] sepiaComestart =
              {
            1.26f, 0f, 0f, 0f, -143f,
            0f, 1.26f, 0f, 0f, -143f,
            0f, 0f, 1.26f, 0f, -143f,
            0.23f, 0.23f, 0.23f, 0f, 254f };

    /**
     * Alpha is 0.15R + 0.34G + 0.39B + 127, so black pixels become about half transparent at 127.
     */
    final float[] sepiaBigcomestart =
              {
            1.72f, 0f, 0f, 0f, -225f,
            0f, 1.72f, 0f, 0f, -225f,
            0f, 0f, 1.72f, 0f, -225f,
            0.15f, 0.34f, 0.39f, 0f, 127f };

    final float[] pastelYooDark =
              {
            0.1f, -0.4f, -1.2f, 0f, 370f,
            -0.5f, 0.1f, -1.1f, 0f, 370f,
            -1.1f, -0.4f, 0.1f, 0f, 370f,
            0f, 0f, 0f, 1f, 0f };

    final float[] saturatedYooSepia =
              {
            1.4f, -0.96f, -2.14f, 0f, 225f,
            0.14f, 1.54f, 0.14f, 0f, -372f,
            -0.68f, 0.14f, 2.1f, 0f, -288f,
            0.26f, 0.61f, 0.21f, 0f, 254f };

    // Contraste
    final float[] endtimeMamcontrastMatrix =
              {
            2.14f, 0f, 0f, 0f, -243f,
            0f, 2.08f, 0f, 0f, -243f,
            0f, 0f, 2.14f, 0f, -243f,
            0.22f, 0.15f, 0.22f, 0f, 254f };

    /**
     * Alpha is 0.49R + 254, so it stays 254 only where red is 0 to 2. Each channel is scaled by
     * roughly 2.9 and lowered by 450, which zeroes inputs below roughly 155.
     */
    final float[] endtimeMamdarkerMatrix =
              {
            2.86f, 0f, 0f, 0f, -450f,
            -0.1f, 2.96f, 0f, 0f, -450f,
            0f, 0f, 2.96f, 0f, -452f,
            0.49f, 0f, 0f, 0f, 254f };

    final float[] modernYoo =
              {0.1f, -0.4f, -1.2f, 0f, 370f,
            -0.5f, 0.1f, -1.1f, 0f, 370f,
            -1.1f, -0.4f, 0.1f, 0f, 370f,
            0f, 0f, 0f, 1f, 0f };

    /**
     * Alpha = −1.98R + 1.43G + 0.49B + 254, so pure red (255, 0, 0) gives −505 + 254, clamped to
     * 0, and becomes fully transparent.
     */
    final float[] endtimeMamdarkerMatrix2 =
              {2.62f, -0.96f, -3.48f, 0f, 339f,
            0.3f, 1.54f, 0.16f, 0f, -414f,
            -1.84f, 0.14f, 3.76f, 0f, -414f,
            -1.98f, 1.43f, 0.49f, 0f, 254f };

    /**
     * R' = 1.78R − 190, so channels of 106 or less become 0 and 200 becomes 166.
     */
    final float[] endtimeMamgrisMatrix =
              {
            1.78f, 0f, 0f, 0f, -190f,
            0f, 1.78f, 0f, 0f, -190f,
            0f, 0f, 1.78f, 0f, -190f,
            0.1f, 0.1f, 0.1f, 0f, 254f };

    /**
     * R' = 2.7R − 407, so only inputs between about 151 and 245 land strictly inside 0..255, which
     * gives very high contrast.
     */
    final float[] scatteredLightOSMMatrix =
              {
            2.7f, 0f, 0f, 0f, -407f,
            0f, 2.7f, 0f, 0f, -407f,
            0f, 0f, 2.7f, 0f, -407f,
            0.1f, 0.1f, 0.1f, 0f, 254f };

    final float[] koyoo =
              {0.1f, -0.4f, -1.2f, 0f, 370f,
            -0.5f, 0.1f, -1.1f, 0f, 370f,
            -1.1f, -0.4f, 0.1f, 0f, 370f,
            0f, 0f, 0f, 1f, 0f };

    final float[] coMamMatrix =
              {
            2.42f, -0.96f, -3.48f, 0f, 230f,
            0.28f, 1.7f, 0f, 0f, -376f,
            -1.82f, 0.66f, 3.4f, 0f, -408f,
            -0.07f, 0.15f, 0.15f, 0f, 254f };

    /**
     * Each channel copies itself with a zero offset, so pixels pass through unchanged.
     */
    final float[] identityMatrix =
              {1f, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f };

    /**
     * Black (0, 0, 0) gives channels of −88, clamped to 0, and alpha 127. Alpha rises by 0.39 for
     * each unit of R, G and B.
     */
    final float[] glowMamMatrix =
              {
            1.02f, 0f, 0f, 0f, -88f,
            0f, 1.02f, 0f, 0f, -88f,
            0f, 0f, 1.02f, 0f, -88f,
            0.39f, 0.39f, 0.39f, 0f, 127f };

    /**
     * White gives R' = (0.2 − 0.2 − 1)·255 + 205 = −50, which clamps to 0, and black gives 205 on
     * every channel, so light and dark swap. Alpha passes through.
     */
    final float[] flatMamMatrix =
              {0.2f, -0.2f, -1f, 0f, 205f,
            -0.3f, 0.2f, -0.9f, 0f, 205f,
            -0.9f, -0.2f, 0.2f, 0f, 205f,
            0f, 0f, 0f, 1f, 0f };

    /**
     * Alpha is −0.58R + 1.3G + 1.3B + 127, so red raises transparency while green and blue lower
     * it.
     */
    final float[] retroMamMatrix =
              {
            1.66f, 0.14f, -1.96f, 0f, -177f,
            0.14f, 1.6f, 0.14f, 0f, -400f,
            -1.92f, 0.14f, 2.22f, 0f, -50f,
            -0.58f, 1.3f, 1.3f, 0f, 127f };

    final float[] tototoMamMatrix =
              {1f, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f };

    /**
     * R' = 1.26R − 48, so 200 becomes 204 and channels of 38 or less become 0. Alpha is fixed at
     * 254.
     */
    final float[] fogMamMatrix =
              {
            1.26f, 0f, 0f, 0f, -48f,
            0f, 1.26f, 0f, 0f, -48f,
            0f, 0f, 1.26f, 0f, -48f,
            0f, 0f, 0f, 0f, 254f };


    final float[] saturatedKOYOOMatrix =
              {0.2f, -0.2f, -1f, 0f, 205f,
            -0.3f, 0.2f, -0.9f, 0f, 205f,
            -0.9f, -0.2f, 0.2f, 0f, 205f,
            0f, 0f, 0f, 1f, 0f };

    final float[] inverseMamMatrix =
              {
            1.84f, -0.2f, -3.58f, 0f, 103f,
            0.3f, 1.54f, 0.16f, 0f, -412f,
            -2f, 0.32f, 3.66f, 0f, -390f,
            -1.98f, 1.39f, 0.47f, 0f, 254f };

    /**
     * Differs from inverseMamMatrix only in the first red coefficient, 0.08 instead of 1.84, so
     * output red barely depends on source red.
     */
    final float[] saturatedOKAMIMatrix =
              {
            0.08f, -0.2f, -3.58f, 0f, 103f,
            0.3f, 1.54f, 0.16f, 0f, -412f,
            -2f, 0.32f, 3.66f, 0f, -390f,
            -1.98f, 1.39f, 0.47f, 0f, 254f };

    /**
     * Built from brightenMatrix: each color channel is scaled by 1.1, so (100, 150, 200) becomes
     * (110, 165, 220), and alpha is fixed at 254 whatever the source alpha.
     */
    final ColorMatrixColorFilter defaultFilter = new ColorMatrixColorFilter(brightenMatrix);
    final ColorMatrixColorFilter lightishMamFilter = new ColorMatrixColorFilter(lightishMamMatrix);
    final ColorMatrixColorFilter sepiaComestartFilter = new ColorMatrixColorFilter(sepiaComestart);
    final ColorMatrixColorFilter lightMamFilter = new ColorMatrixColorFilter(lightMamMatrix);
    final ColorMatrixColorFilter sepiaBigcomestartFilter = new ColorMatrixColorFilter(sepiaBigcomestart);
    final ColorMatrixColorFilter yooFilter = new ColorMatrixColorFilter(yoo);
    final ColorMatrixColorFilter pastelYooDarkFilter = new ColorMatrixColorFilter(pastelYooDark);
    final ColorMatrixColorFilter saturatedYooFilter = new ColorMatrixColorFilter(saturatedYoo);
    final ColorMatrixColorFilter saturatedYooSepiaFilter = new ColorMatrixColorFilter(saturatedYooSepia);
    final ColorMatrixColorFilter endtimeMamcontrastFilter = new ColorMatrixColorFilter(endtimeMamcontrastMatrix);
    final ColorMatrixColorFilter endtimeMamgrisFilter = new ColorMatrixColorFilter(endtimeMamgrisMatrix);
    final ColorMatrixColorFilter endtimeMamdarkerFilter = new ColorMatrixColorFilter(endtimeMamdarkerMatrix);
    final ColorMatrixColorFilter scatteredLightOSMFilter = new ColorMatrixColorFilter(scatteredLightOSMMatrix);
    final ColorMatrixColorFilter modernYooFilter = new ColorMatrixColorFilter(modernYoo);
    final ColorMatrixColorFilter koyooFilter = new ColorMatrixColorFilter(koyoo);
    final ColorMatrixColorFilter endtimeMamdarker2Filter = new ColorMatrixColorFilter(endtimeMamdarkerMatrix2);
    final ColorMatrixColorFilter coMamFilter = new ColorMatrixColorFilter(coMamMatrix);
    final ColorMatrixColorFilter identityFilter = new ColorMatrixColorFilter(identityMatrix);
    final ColorMatrixColorFilter glowMamFilter = new ColorMatrixColorFilter(glowMamMatrix);
    final ColorMatrixColorFilter flatMamFilter = new ColorMatrixColorFilter(flatMamMatrix);
    final ColorMatrixColorFilter retroMamFilter = new ColorMatrixColorFilter(retroMamMatrix);
    final ColorMatrixColorFilter tototoMamFilter = new ColorMatrixColorFilter(tototoMamMatrix);
    final ColorMatrixColorFilter fogMamFilter = new ColorMatrixColorFilter(fogMamMatrix);
    final ColorMatrixColorFilter saturatedKOYOOFilter = new ColorMatrixColorFilter(saturatedKOYOOMatrix);
    final ColorMatrixColorFilter inverseMamFilter = new ColorMatrixColorFilter(inverseMamMatrix);
    final ColorMatrixColorFilter saturatedOKAMIFilter = new ColorMatrixColorFilter(saturatedOKAMIMatrix);

    /**
     * The theme in use, never null once constructed. Any array assigned here needs at least 21
     * entries, because draw indexes it with the zoom level.
     */
    ColorMatrixColorFilter[] activeFilters = null;

    // Tableaux de filtres : un filtre par niveau de zoom (0 à 20)
    final ColorMatrixColorFilter[] modeDefaultFilters = {
        defaultFilter,defaultFilter,defaultFilter,defaultFilter,defaultFilter,
        defaultFilter,defaultFilter,defaultFilter,defaultFilter,defaultFilter,
        defaultFilter,defaultFilter,defaultFilter,defaultFilter,defaultFilter,
        defaultFilter,defaultFilter,defaultFilter,defaultFilter,defaultFilter,
        defaultFilter
    };

    /**
     * Used before Android P for mode 1: indices 0–12 use lightishMam and 13–20 use sepiaComestart,
     * so the look changes when zooming from 12 to 13.
     */
    final ColorMatrixColorFilter[] modeOneLegacyFilters = {
            lightishMamFilter,lightishMamFilter,lightishMamFilter,lightishMamFilter,lightishMamFilter,
            lightishMamFilter,lightishMamFilter,lightishMamFilter,lightishMamFilter,lightishMamFilter,
            lightishMamFilter,lightishMamFilter,lightishMamFilter,sepiaComestartFilter,sepiaComestartFilter,
            sepiaComestartFilter,sepiaComestartFilter,sepiaComestartFilter,sepiaComestartFilter,sepiaComestartFilter,
            sepiaComestartFilter
    };

    /**
     * Indices 0–12 use lightMam and 13–20 use sepiaBigcomestart.
     */
    final ColorMatrixColorFilter[] modeTwoLegacyFilters = {
            lightMamFilter,lightMamFilter,lightMamFilter,lightMamFilter,lightMamFilter,
            lightMamFilter,lightMamFilter,lightMamFilter,lightMamFilter,lightMamFilter,
            lightMamFilter,lightMamFilter,lightMamFilter,sepiaBigcomestartFilter,sepiaBigcomestartFilter,
            sepiaBigcomestartFilter,sepiaBigcomestartFilter,sepiaBigcomestartFilter,sepiaBigcomestartFilter,sepiaBigcomestartFilter,
            sepiaBigcomestartFilter
    };

    /**
     * Indices 0–12 use yoo and 13–20 use pastelYooDark.
     */
    final ColorMatrixColorFilter[] modeThreeLegacyFilters = {
            yooFilter,yooFilter,yooFilter,yooFilter,yooFilter,
            yooFilter,yooFilter,yooFilter,yooFilter,yooFilter,
            yooFilter,yooFilter,yooFilter,pastelYooDarkFilter,pastelYooDarkFilter,
            pastelYooDarkFilter,pastelYooDarkFilter,pastelYooDarkFilter,pastelYooDarkFilter,pastelYooDarkFilter,
            pastelYooDarkFilter
    };

    /**
     * Switches one level earlier than modes 1 to 3: saturatedYoo for 0–11 and saturatedYooSepia
     * from 12.
     */
    final ColorMatrixColorFilter[] modeFourLegacyFilters = {
            saturatedYooFilter,saturatedYooFilter,saturatedYooFilter,saturatedYooFilter,saturatedYooFilter,
            saturatedYooFilter,saturatedYooFilter,saturatedYooFilter,saturatedYooFilter,saturatedYooFilter,
            saturatedYooFilter,saturatedYooFilter,saturatedYooSepiaFilter,saturatedYooSepiaFilter,saturatedYooSepiaFilter,
            saturatedYooSepiaFilter,saturatedYooSepiaFilter,saturatedYooSepiaFilter,saturatedYooSepiaFilter,saturatedYooSepiaFilter,
            saturatedYooSepiaFilter
    };

    /**
     * Mode 1 on Android P and later: endtimeMamcontrast for 0–12 and endtimeMamgris from 13.
     */
    final ColorMatrixColorFilter[] modeOneFilters = {
            endtimeMamcontrastFilter,endtimeMamcontrastFilter,endtimeMamcontrastFilter,endtimeMamcontrastFilter,endtimeMamcontrastFilter,
            endtimeMamcontrastFilter,endtimeMamcontrastFilter,endtimeMamcontrastFilter,endtimeMamcontrastFilter,endtimeMamcontrastFilter,
            endtimeMamcontrastFilter,endtimeMamcontrastFilter,endtimeMamcontrastFilter,endtimeMamgrisFilter,endtimeMamgrisFilter,
            endtimeMamgrisFilter,endtimeMamgrisFilter,endtimeMamgrisFilter,endtimeMamgrisFilter,endtimeMamgrisFilter,
            endtimeMamgrisFilter
    };

    /**
     * endtimeMamdarker for 0–12 and scatteredLightOSM from 13.
     */
    final ColorMatrixColorFilter[] modeTwoFilters = {
            endtimeMamdarkerFilter,endtimeMamdarkerFilter,endtimeMamdarkerFilter,endtimeMamdarkerFilter,endtimeMamdarkerFilter,
            endtimeMamdarkerFilter,endtimeMamdarkerFilter,endtimeMamdarkerFilter,endtimeMamdarkerFilter,endtimeMamdarkerFilter,
            endtimeMamdarkerFilter,endtimeMamdarkerFilter,endtimeMamdarkerFilter,scatteredLightOSMFilter,scatteredLightOSMFilter,
            scatteredLightOSMFilter,scatteredLightOSMFilter,scatteredLightOSMFilter,scatteredLightOSMFilter,scatteredLightOSMFilter,
            scatteredLightOSMFilter
    };

    /**
     * modernYoo for 0–12 and koyoo from 13.
     */
    final ColorMatrixColorFilter[] modeThreeFilters = {
            modernYooFilter,modernYooFilter,modernYooFilter,modernYooFilter,modernYooFilter,
            modernYooFilter,modernYooFilter,modernYooFilter,modernYooFilter,modernYooFilter,
            modernYooFilter,modernYooFilter,modernYooFilter,koyooFilter,koyooFilter,
            koyooFilter,koyooFilter,koyooFilter,koyooFilter,koyooFilter,
            koyooFilter
    };

    /**
     * endtimeMamdarker2 for 0–11 and coMam from 12.
     */
    final ColorMatrixColorFilter[] modeFourFilters = {
            endtimeMamdarker2Filter,endtimeMamdarker2Filter,endtimeMamdarker2Filter,endtimeMamdarker2Filter,endtimeMamdarker2Filter,
            endtimeMamdarker2Filter,endtimeMamdarker2Filter,endtimeMamdarker2Filter,endtimeMamdarker2Filter,endtimeMamdarker2Filter,
            endtimeMamdarker2Filter,endtimeMamdarker2Filter,coMamFilter,coMamFilter,coMamFilter,
            coMamFilter,coMamFilter,coMamFilter,coMamFilter,coMamFilter,
            coMamFilter
    };

    /**
     * The identity filter at all 21 levels, so tiles look unfiltered at every zoom.
     */
    final ColorMatrixColorFilter[] goldFilters = {
            identityFilter,identityFilter,identityFilter,identityFilter,identityFilter,
            identityFilter,identityFilter,identityFilter,identityFilter,identityFilter,
            identityFilter,identityFilter,identityFilter,identityFilter,identityFilter,
            identityFilter,identityFilter,identityFilter,identityFilter,identityFilter,
            identityFilter
    };

    final ColorMatrixColorFilter[] nightFilters = {
            glowMamFilter,glowMamFilter,glowMamFilter,glowMamFilter,glowMamFilter,
            glowMamFilter,glowMamFilter,glowMamFilter,glowMamFilter,glowMamFilter,
            glowMamFilter,glowMamFilter,glowMamFilter,glowMamFilter,glowMamFilter,
            glowMamFilter,glowMamFilter,glowMamFilter,glowMamFilter,glowMamFilter,
            glowMamFilter
    };

    final ColorMatrixColorFilter[] vintageFilters = {
            flatMamFilter,flatMamFilter,flatMamFilter,flatMamFilter,flatMamFilter,
            flatMamFilter,flatMamFilter,flatMamFilter,flatMamFilter,flatMamFilter,
            flatMamFilter,flatMamFilter,flatMamFilter,flatMamFilter,flatMamFilter,
            flatMamFilter,flatMamFilter,flatMamFilter,flatMamFilter,flatMamFilter,
            flatMamFilter
    };

    final ColorMatrixColorFilter[] neutralFilters = {
            retroMamFilter,retroMamFilter,retroMamFilter,retroMamFilter,retroMamFilter,
            retroMamFilter,retroMamFilter,retroMamFilter,retroMamFilter,retroMamFilter,
            retroMamFilter,retroMamFilter,retroMamFilter,retroMamFilter,retroMamFilter,
            retroMamFilter,retroMamFilter,retroMamFilter,retroMamFilter,retroMamFilter,
            retroMamFilter
    };

    final ColorMatrixColorFilter[] fogFilters = {
            tototoMamFilter,tototoMamFilter,tototoMamFilter,tototoMamFilter,tototoMamFilter,
            tototoMamFilter,tototoMamFilter,tototoMamFilter,tototoMamFilter,tototoMamFilter,
            tototoMamFilter,tototoMamFilter,tototoMamFilter,tototoMamFilter,tototoMamFilter,
            tototoMamFilter,tototoMamFilter,tototoMamFilter,tototoMamFilter,tototoMamFilter,
            tototoMamFilter
    };

    final ColorMatrixColorFilter[] nightCoolFilters = {
            fogMamFilter,fogMamFilter,fogMamFilter,fogMamFilter,fogMamFilter,
            fogMamFilter,fogMamFilter,fogMamFilter,fogMamFilter,fogMamFilter,
            fogMamFilter,fogMamFilter,fogMamFilter,fogMamFilter,fogMamFilter,
            fogMamFilter,fogMamFilter,fogMamFilter,fogMamFilter,fogMamFilter,
            fogMamFilter
    };

    final ColorMatrixColorFilter[] invertedFilters = {
            saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,
            saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,
            saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,
            saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,saturatedKOYOOFilter,
            saturatedKOYOOFilter
    };

    /**
     * inverseMam for 0–11 and saturatedOKAMI from 12.
     */
    final ColorMatrixColorFilter[] invertedWarmFilters = {
            inverseMamFilter,inverseMamFilter,inverseMamFilter,inverseMamFilter,inverseMamFilter,
            inverseMamFilter,inverseMamFilter,inverseMamFilter,inverseMamFilter,inverseMamFilter,
            inverseMamFilter,inverseMamFilter,saturatedOKAMIFilter,saturatedOKAMIFilter,saturatedOKAMIFilter,
            saturatedOKAMIFilter,saturatedOKAMIFilter,saturatedOKAMIFilter,saturatedOKAMIFilter,saturatedOKAMIFilter,
            saturatedOKAMIFilter
    };


    // ===========================================================
    // Constructors
    // ===========================================================
    /**
     * Creates an overlay with the given tile provider.
     * @param pTileProvider The tile provider.
     */
    public ThemedTilesOverlay(final MapTileProviderBase pTileProvider, Context ctx) {
        super(ctx);
        context = ctx;

        // Rejects a null provider before any field relies on it.
        if (pTileProvider == null) {
            throw new IllegalArgumentException(
                    "You must pass a valid tile provider to the tiles overlay.");
        }
        this.tileProvider = pTileProvider;

        // Initialisation du tableau de filtres selon la version d'Android
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P) {
           // Below Android P the legacy matrices are used; from P on, the newer set is used.
           activeFilters = modeOneLegacyFilters;
        } else {
            activeFilters = modeOneFilters;
        }

        // Filtre initial : mode1, zoom 10
        activeFilter =  activeFilters[10];
    }

    /**
     * Builds a tile-sized bitmap filled with the background color and crossed by grid lines, then
     * caches it in placeholderDrawable. Returns null when the background color is 0 and nothing
     * was built, or when building failed. While the cache stays null, each call tries to build
     * again.
     */
    private Drawable createPlaceholderDrawable() {
        if (placeholderDrawable == null && placeholderBackgroundColor != 0) {
            try {
                // Used when the provider has no tile source.
                int tileSizePixels = 256;

                if (tileProvider.getTileSource() != null) {
                    tileSizePixels = tileProvider.getTileSource().getTileSizePixels();
                }

                final Bitmap bitmap = Bitmap.createBitmap(tileSizePixels, tileSizePixels,
                        Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                final Paint paint = new Paint();

                canvas.drawColor(placeholderBackgroundColor);
                paint.setColor(placeholderLineColor);
                paint.setStrokeWidth(0f);
                // The grid step is a sixteenth of the tile: at 256 px, lines are drawn every 16 px
                // at 0, 16, …, 240, sixteen in each direction.
                int divisions = tileSizePixels / 16;
                for (int i = 0; i < tileSizePixels; i += divisions) {
                    canvas.drawLine(0, i, tileSizePixels, i, paint);
                    canvas.drawLine(i, 0, i, tileSizePixels, paint);
                }

                placeholderDrawable = new BitmapDrawable(bitmap);
            } catch (OutOfMemoryError | NullPointerException error) {
                // On failure nothing is cached and the method returns null.
                System.gc();
            }
        }

        return placeholderDrawable;
    }

    /**
     * Stores modeColorCode in filterMode, but only theme code 1 changes the filters. Color codes 1
     * to 4 pick a pair of sets by Android version, and any other code picks the brighten set.
     * intensityIndex must lie in 0..20. For Mapnik sources, draw replaces the chosen entry with
     * the one for the current zoom on the next frame, so the index only lasts for other sources.
     */
    public void selectColorFilter(int modeThemeCode, int modeColorCode, int intensityIndex) {
        filterMode    = modeColorCode;

        if (modeThemeCode == 1){
            switch (modeColorCode) {
                case 1:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        activeFilters = modeOneLegacyFilters;
                    } else {
                        activeFilters = modeOneFilters;
                    }
                    break;
                case 2:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        activeFilters = modeTwoLegacyFilters;
                    } else {
                        activeFilters = modeTwoFilters;
                    }
                    break;
                case 3:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        activeFilters = modeThreeLegacyFilters;
                    } else {
                        activeFilters = modeThreeFilters;
                    }
                    break;
                case 4:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        activeFilters = modeFourLegacyFilters;
                    } else {
                        activeFilters = modeFourFilters;
                    }
                    break;
                default:
                    activeFilters = modeDefaultFilters;
                    break;
            }

            // Example: theme 1, color 4 and index 12 on Android P or later select coMamFilter.
            activeFilter = activeFilters[intensityIndex];
        }
    }

    /**
     * Applies the current filter to the tile, moves tileRect from Mercator pixels to screen pixels
     * and draws the tile there. tileRect is changed in place. pj must already have been set by
     * drawTiles.
     */
    protected void drawTileWithFilter(final Canvas canvas, Drawable currentMapTile, Rect tileRect) {
        // Reset de l'état du drawable avant de changer le filtre
        currentMapTile.setColorFilter(null);
        currentMapTile.setColorFilter(activeFilter);
        pj.toPixelsFromMercator(tileRect.left, tileRect.top, pixelPoint);
        // offsetTo moves only the corner and keeps the size. For example, a 256 px tile at
        // Mercator (1280, 768) that projects to screen (40, −20) is drawn from (40, −20) to (296,
        // 236).
        tileRect.offsetTo(pixelPoint.x, pixelPoint.y);
        currentMapTile.setBounds(tileRect);
        currentMapTile.draw(canvas);
    }

     /**
      * The projection must be stored before the looper starts, because every handleTile call
      * reaches drawTileWithFilter, which reads pj.
      */
     public void drawTiles(final Canvas canvas, final Projection pProjection, final int pZoomLevel, final int pTileSizePx, final Rect pViewPort) {
        pj = pProjection;
        tileLooper.loop(canvas, pZoomLevel, pTileSizePx, pViewPort);
    }

    @Override
    protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        // The shadow pass draws nothing.
        if (shadow) {
            return;
        }

        // This local projection hides the pj field, which is set only inside drawTiles.
        final Projection pj = mapView.getProjection();

        // Get the area we are drawing to
        final Rect screenRect = pj.getScreenRect();

        // Translate the Screen rect to the current Mercator coordinates
        pj.toMercatorPixels(screenRect.left, screenRect.top, mercatorUpperLeft);
        pj.toMercatorPixels(screenRect.right, screenRect.bottom, mercatorLowerRight);

        // Create the Mercator Rect for the Screen
        viewportRect.set(mercatorUpperLeft.x, mercatorUpperLeft.y, mercatorLowerRight.x,
                mercatorLowerRight.y);

        // Si le fond est OSM Mapnik, appliquer le filtre selon le niveau de zoom
        boolean isOSMMapnikSouce = mapView.getTileProvider().getTileSource().name().startsWith("Mapnik");
        // Mapnik sources take the entry for the current zoom from the active theme on each frame;
        // for example, zoom 14 in mode 1 on Android P or later gives endtimeMamgrisFilter. Other
        // sources keep the filter last chosen. The zoom must be 0..20 to index the array.
        if (isOSMMapnikSouce) {
            activeFilter = activeFilters[pj.getZoomLevel()];
        }

        // Tile size comes from TileSystem's global setting, not from the provider's tile source.
        drawTiles(canvas, pj, pj.getZoomLevel(), TileSystem.getTileSize(), viewportRect);
    }

    /**
     * Callbacks run by TileLooper.loop over the visible tile range: the cache is sized first, then
     * handleTile runs once for each tile.
     */
    private final TileLooper tileLooper = new TileLooper() {

        @Override
        public void initialiseLoop(final int pColumnCount, final int pRowCount) {
            // The +1s make the corner range inclusive: x from 3 to 6 and y from 10 to 12 give 4 ×
            // 3 = 12 tiles, and the cache is asked to hold that many plus extraTileCapacity.
            final int numberOfTiles = ((mLowerRight.y - mUpperLeft.y) + 1)
                    * ((mLowerRight.x - mUpperLeft.x) + 1);
            tileProvider.ensureCapacity(numberOfTiles + extraTileCapacity);
        }

        @Override
        public void handleTile(final Canvas pCanvas, final int pTileSizePx, final MapTile pTile,
                               final int pX, final int pY) {
            // Null while the tile is not yet available.
            Drawable currentMapTile = tileProvider.getMapTile(pTile);
            ReusableBitmapDrawable reusableBitmapDrawable = null;
            // Only reusable drawables need the usage bracket and the validity check below.
            if (currentMapTile instanceof ReusableBitmapDrawable) {
                reusableBitmapDrawable = (ReusableBitmapDrawable) currentMapTile;
            }
            // Tuile de remplacement tant que la tuile n'est pas disponible
            if (currentMapTile == null) {
                currentMapTile = createPlaceholderDrawable();
            }
            if (currentMapTile != null) {
                // Tile index times tile size gives the Mercator-pixel origin: tile (5, 3) at 256
                // px starts at (1280, 768).
                tileScreenOrigin.set(pX * pTileSizePx, pY * pTileSizePx);
                tileScreenRect.set(tileScreenOrigin.x, tileScreenOrigin.y, tileScreenOrigin.x
                                + pTileSizePx,
                        tileScreenOrigin.y + pTileSizePx);

                if (reusableBitmapDrawable != null) {
                    // Marks the drawable as in use while it is drawn; the finally block releases
                    // it even if drawing throws.
                    reusableBitmapDrawable.beginUsingDrawable();
                }
                try {
                    // A plain drawable is drawn as it is. A reusable one is drawn only while its
                    // bitmap is valid; otherwise the placeholder is drawn in its place.
                    if (reusableBitmapDrawable == null
                            || reusableBitmapDrawable.isBitmapValid()) {
                        drawTileWithFilter(pCanvas, currentMapTile, tileScreenRect);
                    } else {
                        currentMapTile = createPlaceholderDrawable();
                        drawTileWithFilter(pCanvas, currentMapTile, tileScreenRect);
                    }
                } finally {
                    if (reusableBitmapDrawable != null) {
                        reusableBitmapDrawable.finishUsingDrawable();
                    }
                }
            }
        }

        // No work is needed after the last tile.
        @Override
        public void finaliseLoop() {
        }

    };

    /**
     * Adds no items and returns true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu pMenu, int pMenuIdOffset, MapView pMapView) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu, int pMenuIdOffset, MapView pMapView) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem, int pMenuIdOffset, MapView pMapView) {
        // Subtracting the offset turns the item id back into this overlay's own id. For example,
        // an id two past MENU_ID_TILE_SOURCES selects the third registered tile source.
        final int menuID = pItem.getItemId() - pMenuIdOffset;
        if ((menuID >= MENU_ID_TILE_SOURCES)
                && (menuID < (MENU_ID_TILE_SOURCES + TileSourceFactory.getTileSources().size()))) {
            pMapView.setTileSource(TileSourceFactory.getTileSources().get(
                    menuID - MENU_ID_TILE_SOURCES));
            return true;
        } else if (menuID == MENU_ID_DATA_CONNECTION) {
            // Flips the map's current data-connection setting.
            pMapView.setUseDataConnection(!pMapView.useDataConnection());
            return true;
        }
        // False marks the item as not handled by this overlay.
        return false;
    }

    @Override
    public boolean isOptionsMenuEnabled() {
        return this.optionsMenuEnabled;
    }

    @Override
    public void onDetach(MapView mapView) {
        // Detaches the tile provider when the overlay is removed from the map.
        this.tileProvider.detach();
    }

    @Override
    public void setOptionsMenuEnabled(boolean pOptionsMenuEnabled) {
        this.optionsMenuEnabled = pOptionsMenuEnabled;
    }

}
