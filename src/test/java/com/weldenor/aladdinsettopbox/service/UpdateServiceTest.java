/*
 * Runs UpdateService against a local server. Each test writes an update file into the served
 * directory and saves a JSON update configuration in Prefs. It then starts the service with the
 * same JSON as its info extra and waits on Robolectric shadows. A gzipped image must end up
 * unpacked in the app cache, with a recovery command written and a reboot into recovery. A wrong
 * MD5 must instead lead to three downloads, no reboot and the configuration kept. The @After
 * method deletes the served and downloaded copies and the recovery flag files.
 */
package com.weldenor.aladdinsettopbox.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.weldenor.aladdinsettopbox.Wait;
import com.weldenor.aladdinsettopbox.application.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * UpdateService against the gateway stand-in, which serves the update files (it writes them to the
 * box's cache and /cache/recovery, as on the box).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    /**
     * Read from the GATEWAY_FILES environment variable, with a /tmp fallback. It must be the
     * directory the server actually serves, or the service downloads nothing.
     */
    private static final File SERVED = new File(System.getenv().getOrDefault("GATEWAY_FILES", "/tmp/gateway-files"));
    /**
     * The app's cache directory, where the downloaded file is expected under the same name as the
     * served one.
     */
    private static final File DOWNLOADS = new File("/data/data/com.weldenor.aladdinsettopbox/cache");
    private static final File RECOVERY = new File("/cache/recovery");
    private static final byte[] IMAGE = "rockchip image 1.1\n".getBytes();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A unique name per test, built from System.nanoTime, so runs never share a file. removeFiles
     * uses it in both directories.
     */
    private String name;

    @After
    public void removeFiles() {
        new File(SERVED, name).delete();
        new File(DOWNLOADS, name).delete();
        for (String flag : Arrays.asList("command", "last_flag", "last_locale")) {
            new File(RECOVERY, flag).delete();
        }
    }

    /**
     * The configuration is saved through Prefs before the service starts, because the tests later
     * read getUpdateConf to see whether the service cleared it. startCommand(0, 1) passes no flags
     * and start id 1.
     */
    private UpdateService start(String md5) {
        // With name box-42.img the url path ends in /files/box-42.img, which is the text the
        // second test searches for in the server log.
        String conf = "{\"version\": \"1.1\", \"url\": \"http://127.0.0.1:8088/files/" + name + "\", \"md5\": \"" + md5 + "\"}";
        new Prefs(app).setUpdateConf(conf);
        return Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class).putExtra("info", conf))
                .create().startCommand(0, 1).get();
    }

    @Test
    public void gunzipsTheImageChecksItAndRebootsIntoRecovery() throws Exception {
        name = "box-" + System.nanoTime() + ".img";
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(SERVED, name)))) {
            out.write(IMAGE);
        }
        start("ce7cbe5208438031eedff9fc2954aa35");
        final PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // A non-empty list of reboot reasons marks the point at which the service has finished its
        // work.
        Wait.until(() -> !shadowOf(power).getRebootReasons().isEmpty());

        assertEquals(Collections.singletonList("recovery"), shadowOf(power).getRebootReasons());
        File image = new File(DOWNLOADS, name);
        // The command file must hold exactly --update_rkimage= followed by the image's full cache
        // path and a newline.
        assertEquals("--update_rkimage=" + image + "\n", new String(Files.readAllBytes(new File(RECOVERY, "command").toPath())));
        assertEquals(new String(IMAGE), new String(Files.readAllBytes(image.toPath())));
        // A successful install clears the stored configuration, while the failure case below
        // expects it kept.
        assertNull(new Prefs(app).getUpdateConf());
    }

    @Test
    public void aWrongMd5IsDownloadedThreeTimesThenGivenUp() throws Exception {
        name = "box-" + System.nanoTime() + ".zip";
        Files.write(new File(SERVED, name).toPath(), "PK update package\n".getBytes());
        // The expected digest has its last hex digit changed, so no download can pass the check.
        final UpdateService service = start("64cf41439a051b8fb99a102b82cfda07");
        Wait.until(() -> shadowOf(service).isStoppedBySelf());

        // Counts GET lines for this file in the server log; the unique name keeps lines from
        // earlier runs out of the count.
        long downloads = Files.readAllLines(new File("/tmp/gateway-standin.log").toPath()).stream()
                .filter(line -> line.contains("GET /files/" + name)).count();
        // Three requests mean two retries after the first failed check, after which the service
        // stops itself without rebooting.
        assertEquals(3, downloads);
        assertEquals(0, shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
        assertNotNull(new Prefs(app).getUpdateConf());
    }
}
