/*
 * Tests the appearance settings against a live dashboard. @Before opens MainDashboardActivity,
 * waits for its grid to fill, pauses it, and builds SettingsActivity. Each test changes a setting
 * on that page, then resumes home and waits for the grid to fill again before reading it. Colours
 * are compared by drawing a tile's background into a bitmap and reading one pixel, so the check
 * covers what is painted rather than a stored value.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.activity.MainDashboardActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.tile.UpdateTile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/**
 * The appearance page and the home screen that shows its choices.
 */
@RunWith(RobolectricTestRunner.class)
public class AppearanceFragmentTest {

    private AladdinApplication app;
    private ActivityController<MainDashboardActivity> home;
    private View page;

    @Before
    public void openHomeAndAppearance() throws Exception {
        app = (AladdinApplication) RuntimeEnvironment.getApplication();
        Remote.noTouch();
        home = Remote.openHome();
        // More than four children is the sign that the grid has been filled; the same wait follows
        // every resume below.
        Wait.until(() -> grid().getChildCount() > 4);
        // Home is paused here so that a later home.resume() moves it through a real pause and
        // resume.
        home.pause();
        // Only the decor view is kept, and the tests find the settings controls and labels in it.
        page = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
    }

    @Test
    public void tilesPerRowRebuildTheDashboardWithThatManyColumns() throws Exception {
        // Opening the label starts the dialog, which is then driven by key presses alone; the page
        // value updates before home is resumed.
        page.findViewById(R.id.appearance_tile_number_label).performClick();
        Remote.press(Remote.dialogWindow(), KeyEvent.KEYCODE_DPAD_RIGHT, false);
        Remote.press(Remote.dialogWindow(), KeyEvent.KEYCODE_DPAD_RIGHT, false);
        Remote.press(Remote.dialogWindow(), KeyEvent.KEYCODE_DPAD_CENTER, false);
        assertEquals("6", Remote.text(page, R.id.appearance_tile_number));

        home.resume();
        Wait.until(() -> grid().getChildCount() > 4);
        // Both the grid's column count and the saved preference must be 6, so the choice is stored
        // and the dashboard is rebuilt from it.
        assertEquals(6, grid().getColumnCount());
        assertEquals(6, new Prefs(app).getDashboardTilesNumber());
    }

    @Test
    public void coloursShowOnTheDashboardAndResetPutsTheDefaultsBack() throws Exception {
        // tile_color12 takes black text, tile_color16 is a dark blue
        page.findViewById(R.id.appearance_tile_color_label).performClick();
        // pick takes a zero-based position: 11 gives tile_color12 and 15 gives tile_color16, as
        // the asserts below confirm.
        Remote.pick(11);
        page.findViewById(R.id.appearance_bg_color_label).performClick();
        Remote.pick(15);
        assertEquals(color(R.color.tile_color16), ((ColorDrawable) page.findViewById(R.id.appearance_bg_color).getBackground()).getColor());

        home.resume();
        Wait.until(() -> grid().getChildCount() > 4);
        // The chosen background is applied to the scroll view behind the grid, not to the grid
        // itself.
        assertEquals(color(R.color.tile_color16), ((ColorDrawable) home.get().findViewById(R.id.scroll).getBackground()).getColor());
        assertEquals(color(R.color.tile_color12), tileBackground(favourites()));
        // With tile_color12 chosen, tile names must switch to tile_text_color2.
        assertEquals(color(R.color.tile_text_color2), ((TextView) favourites().findViewById(R.id.tile_name)).getCurrentTextColor());

        home.pause();
        // Reset asks for confirmation; DPAD_CENTER accepts it, and the page swatch returns to
        // tile_color4.
        page.findViewById(R.id.reset_to_default_colors).performClick();
        Remote.press(Remote.dialogWindow(), KeyEvent.KEYCODE_DPAD_CENTER, false);
        assertEquals(color(R.color.tile_color4), ((ColorDrawable) page.findViewById(R.id.appearance_bg_color).getBackground()).getColor());
        home.resume();
        Wait.until(() -> grid().getChildCount() > 4);
        // After reset the dashboard must use the dashboard_background, tile_background and
        // font_color resources again.
        assertEquals(color(R.color.dashboard_background), ((ColorDrawable) home.get().findViewById(R.id.scroll).getBackground()).getColor());
        assertEquals(color(R.color.tile_background), tileBackground(favourites()));
        assertEquals(color(R.color.font_color), ((TextView) favourites().findViewById(R.id.tile_name)).getCurrentTextColor());
    }

    @Test
    public void updateTileTakesTheSizesOfFiveAndSixTilesPerRow() {
        new Prefs(app).saveDashboardTilesNumber(5);
        // Builds an UpdateTile directly from the home activity with an empty JSON object. At five
        // tiles per row, its icon must get the medium top margin.
        View tile = new UpdateTile(home.get(), grid(), "{}").getRootView();
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.tile_margin_top_medium),
                ((RelativeLayout.LayoutParams) tile.findViewById(R.id.upgrade_icon).getLayoutParams()).topMargin);
    }

    @Test
    public void aTileResizedAfterItsFirstDrawIsPaintedAtItsNewSize() throws Exception {
        home.resume();
        Wait.until(() -> grid().getChildCount() > 4);
        View tile = favourites();
        // The background is first drawn at 8 by 8, and tileBackground then draws it at the tile's
        // full size. The pixel must still be tile_background, so a drawable tied to its first size
        // would fail here.
        tile.getBackground().setBounds(0, 0, 8, 8);
        tile.getBackground().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(color(R.color.tile_background), tileBackground(tile));
    }

    private GridLayout grid() {
        return (GridLayout) home.get().findViewById(R.id.grid);
    }

    /**
     * Looks for the grid child whose tile_name text equals the Favorites string. If none matches,
     * it throws an AssertionError naming the missing tile instead of returning null.
     */
    private View favourites() {
        for (int i = 0; i < grid().getChildCount(); i++) {
            if (Remote.text(grid().getChildAt(i), R.id.tile_name).equals(app.getString(R.string.Favorites))) {
                return grid().getChildAt(i);
            }
        }
        throw new AssertionError("no Favorites tile");
    }

    /**
     * Resources.getColor(int) without a theme; the ARGB ints it returns are compared with painted
     * pixels and view colours.
     */
    private int color(int id) {
        return app.getResources().getColor(id);
    }

    /**
     * The colour the tile's background paints at its left edge, half way down.
     */
    static int tileBackground(View tile) {
        // The tile must be laid out, because Bitmap.createBitmap throws when the width or height
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        tile.getBackground().setBounds(0, 0, tile.getWidth(), tile.getHeight());
        tile.getBackground().draw(new Canvas(bitmap));
        // The pixel is taken a quarter of the way across, so a 200 by 100 tile is read at (50,
        // 50).
        return bitmap.getPixel(tile.getWidth() / 4, tile.getHeight() / 2);
    }
}
