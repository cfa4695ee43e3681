/*
 * Opens the home screen before each test, then follows two tile menus into the screens they start
 * and checks the result. The colour test long-presses a tile and builds the tile settings activity
 * from the intent the menu started. It picks two colours, then checks both the stored theme and
 * the tiles redrawn after home resumes. The welcome test walks the customize pages, sampling
 * bullet alphas at set delays. The helpers look tiles up by their shown name in the current grid.
 */
package com.weldenor.aladdinsettopbox.settings;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.Remote;
import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.activity.MainDashboardActivity;
import com.weldenor.aladdinsettopbox.activity.WelcomeActivity;
import com.weldenor.aladdinsettopbox.application.AladdinApplication;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdincore.model.TileTheme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the home screen's tile menus open: a tile's colours, the welcome pages.
 */
@RunWith(RobolectricTestRunner.class)
public class TileMenuTest {

    private AladdinApplication app;
    /**
     * The controller is kept so a test can pause and resume the home activity around another
     * screen.
     */
    private ActivityController<MainDashboardActivity> home;

    @Before
    public void openHome() throws Exception {
        app = (AladdinApplication) RuntimeEnvironment.getApplication();
        Remote.noTouch();
        home = Remote.openHome();
        // More than four tiles in the grid is taken to mean the home screen has loaded.
        Wait.until(() -> grid().getChildCount() > 4);
    }

    @Test
    public void changeColourStoresThatTilesColoursWhichOnlyThatTileShows() throws Exception {
        // the home screen's loads settle before it is left
        Wait.run(1000);
        tile(R.string.Favorites).performLongClick();
        Remote.pick(app.getString(R.string.ChangeColor));
        // The menu starts its page by intent; the test builds that activity from the same intent
        // so it receives the TileId extra.
        Intent started = shadowOf(app).getNextStartedActivity();
        View page = Robolectric.buildActivity(TileSettingsActivity.class, started).setup().get().getWindow().getDecorView();
        // The home activity is paused, as it would be while the tile settings page is in front.
        home.pause();
        page.findViewById(R.id.appearance_tile_color_label).performClick();
        // Per the assertions below, position 12 gives tile_color13 and position 4 gives
        // tile_color5.
        Remote.pick(12);
        page.findViewById(R.id.appearance_icon_text_color_label).performClick();
        Remote.pick(4);

        // The stored theme is looked up by the same TileId extra the page was started with.
        TileTheme theme = new TileTheme(new Prefs(app).getTileTheme(started.getStringExtra("TileId")));
        assertEquals(color(R.color.tile_color13), theme.getBackgroundColor());
        assertEquals(color(R.color.tile_color5), theme.getForegroundColor());
        // Resuming home reloads the grid, so the wait is repeated before tiles are read again.
        home.resume();
        Wait.until(() -> grid().getChildCount() > 4);
        assertEquals(color(R.color.tile_color13), AppearanceFragmentTest.tileBackground(tile(R.string.Favorites)));
        assertEquals(color(R.color.tile_color5), ((TextView) tile(R.string.Favorites).findViewById(R.id.tile_name)).getCurrentTextColor());
        // Media was never changed, so it keeps the standard font colour and has no stored theme
        // under Nav-Media.
        assertEquals(color(R.color.font_color), ((TextView) tile(R.string.Media).findViewById(R.id.tile_name)).getCurrentTextColor());
        assertNull(new Prefs(app).getTileTheme("Nav-Media"));
    }

    @Test
    public void welcomePagesShowTheirBulletsOneByOneAndTheLastPageCloses() throws Exception {
        tile(R.string.Welcome).performClick();
        Remote.pick(app.getString(R.string.WelcomeCustomizeMenuOption));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        View screen = welcome.getWindow().getDecorView();
        assertEquals(app.getString(R.string.WelcomeCustomizeTitle), Remote.text(screen, R.id.title));
        // Bullets appear one at a time: after 600 the first is shown, and after 5000 more the
        // second is shown too.
        Wait.run(600);
        assertEquals("1 0", shownBullets(screen));
        Wait.run(5000);
        assertEquals("1 1", shownBullets(screen));

        Remote.press(screen, KeyEvent.KEYCODE_DPAD_CENTER, false);
        // The key press only queues the fragment change; running pending transactions makes the
        // next page's views readable now.
        welcome.getFragmentManager().executePendingTransactions();
        assertEquals(app.getString(R.string.WelcomeCustomizeMenuIntro), ((TextView) points(screen).getChildAt(0)).getText().toString());
        Wait.run(600);
        assertEquals("1 0", shownBullets(screen));
        // On this page the next button reveals the remaining bullet; pressing it again on the last
        // page finishes the activity.
        screen.findViewById(R.id.next_btn).performClick();
        Wait.run(600);
        assertEquals("1 1", shownBullets(screen));
        screen.findViewById(R.id.next_btn).performClick();
        assertTrue(welcome.isFinishing());
    }

    private ViewGroup grid() {
        return (ViewGroup) home.get().findViewById(R.id.grid);
    }

    /**
     * Scans the current grid for the first tile whose name text equals the given string and fails
     * the test if none matches; grid() is read on each pass, so tiles redrawn after a resume are
     * found.
     */
    private View tile(int name) {
        for (int i = 0; i < grid().getChildCount(); i++) {
            if (Remote.text(grid().getChildAt(i), R.id.tile_name).equals(app.getString(name))) {
                return grid().getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + app.getString(name));
    }

    private static ViewGroup points(View screen) {
        return (ViewGroup) screen.findViewById(R.id.points);
    }

    /**
     * The alpha of each bullet of the page, rounded: "1 0" is the first shown.
     */
    private static String shownBullets(View screen) {
        // Alphas are rounded, so 1.0 and 0.2 give "1 0"; a half-faded 0.5 already counts as 1,
        // because Math.round rounds halves up.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < points(screen).getChildCount(); i++) {
            s.append(i > 0 ? " " : "").append(Math.round(points(screen).getChildAt(i).getAlpha()));
        }
        return s.toString();
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }
}
