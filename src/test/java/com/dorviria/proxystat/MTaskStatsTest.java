/*
 * Checks that each of the three byte counters of the shared stats object grows only by positive
 * amounts: of 100, -5 and 0, only the 100 is added.
 */
package com.dorviria.proxystat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MTaskStatsTest {

    @Test
    public void nonPositiveByteCountsAreIgnored() {
        MTaskStats stats = MTaskStats.getInstance();
        // The singleton may already hold counts from other tests, so the checks are made against
        // these starting values.
        long upload = stats.getUploadBytes(), http = stats.getHttpDownloadBytes(), p2p = stats.getP2PDownloadBytes();
        for (long bytes : new long[]{100, -5, 0}) {
            stats.addUploadBytes(bytes);
            stats.addHttpDownloadBytes(bytes);
            stats.addP2PDownloadBytes(bytes);
        }
        assertEquals(upload + 100, stats.getUploadBytes());
        assertEquals(http + 100, stats.getHttpDownloadBytes());
        assertEquals(p2p + 100, stats.getP2PDownloadBytes());
    }
}
