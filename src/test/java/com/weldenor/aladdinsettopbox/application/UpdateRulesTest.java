/*
 * Checks the two helpers an update relies on. Utils.compareVersion is expected to return 1, -1 or
 * 0 as the first version is newer, older or equal. FileUtils.checkMD5 is expected to compare a
 * file's digest with a hex string, in either letter case.
 */
package com.weldenor.aladdinsettopbox.application;

import com.weldenor.aladdincore.utils.FileUtils;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules a box update rests on: which version is newer, and whether a download has the given MD5.
 */
public class UpdateRulesTest {

    @Test
    public void versionsCompareByNumberPerPart() {
        // 1.10 beats 1.9 only if parts compare as numbers, 10 against 9, not as text. The asserts
        // also expect a missing part to count as zero (1 equals 1.0) and the dash suffix in
        // 1.0-rc2 to be ignored.
        assertEquals(1, Utils.compareVersion("1.10", "1.9"));
        assertEquals(-1, Utils.compareVersion("1.0", "1.0.1"));
        assertEquals(0, Utils.compareVersion("1", "1.0"));
        assertEquals(0, Utils.compareVersion("1.0-rc2", "1.0"));
        assertEquals(1, Utils.compareVersion("2", "1.99.9"));
    }

    @Test
    public void md5MatchesInEitherCaseAndOnlyTheFilesOwn() throws Exception {
        File file = File.createTempFile("update", ".zip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("PK update package\n".getBytes("UTF-8"));
        }
        // The same digest in upper case must also match, while changing its last hex digit must
        // make checkMD5 return false.
        assertTrue(FileUtils.checkMD5("64cf41439a051b8fb99a102b82cfda06", file));
        assertTrue(FileUtils.checkMD5("64CF41439A051B8FB99A102B82CFDA06", file));
        assertFalse(FileUtils.checkMD5("64cf41439a051b8fb99a102b82cfda07", file));
        file.delete();
    }
}
