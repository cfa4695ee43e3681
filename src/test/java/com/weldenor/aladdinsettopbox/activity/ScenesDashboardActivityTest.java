package com.weldenor.aladdinsettopbox.activity;

import com.weldenor.aladdinsettopbox.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Scenes dashboard opened before the gateway's scenes have loaded (MENU, Scenes right after
 * the start) waits for them instead of failing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenesDashboardActivityTest {

    @Test
    public void showsTheScenesOnceTheyHaveLoaded() throws Exception {
        final ScenesDashboardActivity scenes = Robolectric.buildActivity(ScenesDashboardActivity.class).setup().get();
        Wait.until(() -> scenes.manager.getTiles().size() == 3);
    }
}
