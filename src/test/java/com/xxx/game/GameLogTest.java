/*
 * Checks GameLog's file logging against Robolectric's external storage. With storage mounted, each
 * save appends to the named file, and reopening it continues the file instead of truncating it.
 * With storage removed, no file is created.
 */
package com.xxx.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameLogTest {
    @Test
    public void logAppendsToTheFileUnderExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(Environment.getExternalStorageDirectory(), "game.log");

        GameLog.initLog("game.log");
        GameLog.saveLog("first ");
        GameLog.saveLog("second");
        // Both saves are in the file before closeLog, so each write reaches the file without
        // waiting for close.
        assertEquals("first second", Files.readString(log.toPath()));
        GameLog.closeLog();

        GameLog.initLog("game.log");
        GameLog.saveLog(" third");
        GameLog.closeLog();
        assertEquals("first second third", Files.readString(log.toPath()));
    }

    @Test
    public void withoutStorageNothingIsOpenedOrWritten() {
        GameLog.fos = null; // as when the app starts
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        GameLog.initLog("unmounted.log");
        GameLog.saveLog("lost");
        GameLog.closeLog();
        // The file must not exist, so initLog created nothing while storage was not mounted.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "unmounted.log").exists());
    }
}
