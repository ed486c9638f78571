/*
 * Checks AudioCacheMap's eviction order, including after a write and read round trip, and checks
 * that merge keeps the map's own entries.
 */
package com.cymevo.djdangdutkoplooffline;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void dropsTheLeastRecentlyUsedItemAlsoAfterWriteAndRead() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setPath("a", "/a");
        map.setPath("b", "/b");
        // Touching a makes b the eldest, so adding c to the full map of two drops b.
        map.getItem("a");
        map.setPath("c", "/c");
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("a"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap read = new AudioCacheMap(2, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("/c", read.getPath("c"));
        // read restores the written order, a then c, so adding d evicts a.
        read.setPath("d", "/d");
        assertFalse(read.hasItem("a"));
        assertTrue(read.hasItem("c"));
    }

    @Test
    public void mergeTakesOnlyTheItemsItLacks() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("both", "/mine");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("both", "/theirs");
        other.setDownloaded("only", true);

        // both keeps /mine, while only, which this map lacks, comes over with its downloaded flag.
        map.merge(other);

        assertEquals("/mine", map.getPath("both"));
        assertTrue(map.isDownloaded("only"));
    }
}
