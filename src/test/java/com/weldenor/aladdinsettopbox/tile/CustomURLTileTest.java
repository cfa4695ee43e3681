/*
 * Checks how custom URL tiles are built from a JSON array: once from the value the application
 * loads from the gateway, and once by feeding TileFactory a hand-written array. The first test
 * checks each tile's id, name, colours and icon source. The second checks which entries are
 * dropped and which default colour fills a missing one.
 */
package com.weldenor.aladdinsettopbox.tile;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.gridlayouttiles.tileengine.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Custom URL tiles built from the gateway's custom-tiles value.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomURLTileTest {

    @Test
    public void gatewayCustomTilesBecomeTilesWithTheirNamesColoursAndIcons() throws Exception {
        final AladdinApplication app = (AladdinApplication) RuntimeEnvironment.getApplication();
        // The application loads its custom tiles asynchronously; two tiles means the list is
        // complete.
        Wait.until(() -> app.getCustomTiles().size() == 2);
        List<Tile> tiles = app.getCustomTiles();

        CustomURLTile tvGuide = (CustomURLTile) tiles.get(0);
        assertEquals("tile-tvguide", tvGuide.getId());
        assertEquals("TV guide", tvGuide.name.getText().toString());
        assertEquals(Color.parseColor("#1565C0"), tvGuide.backgroundColor);
        assertEquals(Color.WHITE, tvGuide.name.getCurrentTextColor());
        ImageView icon = (ImageView) tvGuide.getRootView().findViewById(R.id.tile_icon);
        // The first tile's icon names a drawable, so it is built from that resource rather than
        // from image data.
        assertEquals(R.drawable.icon_tv, shadowOf(icon.getDrawable()).getCreatedFromResId());

        CustomURLTile news = (CustomURLTile) tiles.get(1);
        assertEquals("News", news.name.getText().toString());
        assertEquals(Color.parseColor("#2E7D32"), news.backgroundColor);
        // "icon_news" is no drawable, so the base64 PNG is the icon.
        BitmapDrawable newsIcon = (BitmapDrawable) ((ImageView) news.getRootView().findViewById(R.id.tile_icon)).getDrawable();
        assertEquals(16, newsIcon.getBitmap().getWidth());
    }

    @Test
    public void entriesThatAreNoObjectOrHaveNoIdAreSkippedAndMissingColoursAreTheStandardOnes() {
        // Four entries: a bare string, an object without an id, a full entry, and one with only an
        // id; the first two are skipped, so two tiles remain, in input order.
        String value = "[\"tile-x\", {\"name\": {\"en\": \"No id\"}, \"background_color\": \"#000000\", \"text_color\": \"#FFFFFF\"},"
                + " {\"id\": \"tile-weather\", \"name\": {\"en\": \"Weather\"}, \"url\": \"http://127.0.0.1:8088/pages/weather\","
                + " \"background_color\": \"#FF8800\", \"text_color\": \"#000000\"}, {\"id\": \"tile-plain\"}]";

        List<CustomURLTile> tiles = TileFactory.getCustomTilesFromJSON(RuntimeEnvironment.getApplication(), value);

        assertEquals(2, tiles.size());
        assertEquals("tile-weather", tiles.get(0).getId());
        // The id-only entry had no background_color, so it takes the tile_background resource
        // colour.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.tile_background), tiles.get(1).backgroundColor);
    }
}
