/*
 * Checks LocalRecorder's file naming, its newest-first listing and the cleanup that
 * generateFilePath runs before returning a path. Test files are 1 MB each with modification times
 * a minute apart, and ShadowStatFs sets the free space the recorder sees.
 */
package com.seltavik.cctv.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** LocalRecorder：文件命名、新的在前的列表、空间管理。 */
@RunWith(RobolectricTestRunner.class)
public class LocalRecorderTest {
    final Context app = RuntimeEnvironment.getApplication();
    final LocalRecorder rec = new LocalRecorder(app);

    /** n 个 1 MB 录像，修改时间依次变新。 */
    List<File> files(int n) throws Exception {
        List<File> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // i is appended as one digit, so only n up to 10 gives the eight-digit date the
            // recorder's own names use.
            File f = new File(rec.getBaseDir(), "REC_2024010" + i + "_000000.mp4");
            try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(1 << 20); }
            f.setLastModified(1_700_000_000_000L + i * 60_000L);
            out.add(f);
        }
        return out;
    }

    /**
     * ShadowStatFs uses 4096-byte blocks, so mb * 256 free blocks equals mb MB; the total is 1 <<
     * 20 blocks.
     */
    void freeMb(int mb) { ShadowStatFs.registerStats(rec.getBaseDir(), 1 << 20, mb * 256, mb * 256); }

    @Test
    public void namesAndNewestFirstListing() throws Exception {
        freeMb(2000);
        List<File> f = files(3);
        File p = new File(rec.generateFilePath());
        assertEquals(rec.getBaseDir(), p.getParentFile());
        assertTrue(p.getName().matches("REC_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(List.of(f.get(2), f.get(1), f.get(0)), rec.listRecordings());
    }

    @Test
    public void deletesOldestFifthWhenLowOnSpaceOrOverCap() throws Exception {
        // Trace with 10 files. At 499 MB free, 10/5 = 2 of the oldest go, leaving f2..f9. Then 8
        // MB over a 7 MB cap removes 8/5 = 1, leaving f3..f9. With only f9 left and 100 MB free,
        // 1/5 = 0 is raised to 1, leaving none.
        List<File> f = files(10);
        freeMb(2000); // 充足、未设上限：不删
        rec.generateFilePath();
        assertEquals(10, rec.listRecordings().size());
        freeMb(499); // 少于 500 MB：删最旧的五分之一
        rec.generateFilePath();
        assertEquals(f.subList(2, 10), reversed(rec.listRecordings()));
        freeMb(2000);
        app.getSharedPreferences("cctv_prefs", Context.MODE_PRIVATE).edit().putLong("max_recording_mb", 7).commit();
        rec.generateFilePath(); // 8 MB 超过 7 MB 上限：8/5=1 个
        assertEquals(f.subList(3, 10), reversed(rec.listRecordings()));
        for (int i = 3; i < 9; i++) f.get(i).delete();
        freeMb(100); // 只剩 1 个也至少删 1 个
        rec.generateFilePath();
        assertEquals(0, rec.listRecordings().size());
    }

    /**
     * Turns the newest-first listing into oldest-first so it can be compared with subList.
     */
    static List<File> reversed(List<File> l) {
        List<File> r = new ArrayList<>(l);
        java.util.Collections.reverse(r);
        return r;
    }
}
