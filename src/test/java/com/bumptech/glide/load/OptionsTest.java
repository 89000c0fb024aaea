package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;

public class OptionsTest {

    private static final Option<String> MODE = Option.memory("mode", "plain");
    private static final Option<Integer> SIZE = Option.memory("size");
    private static final Option<Integer> QUALITY = Option.disk("quality", 90,
            (keyBytes, value, digest) -> { digest.update(keyBytes); digest.update(value.byteValue()); });

    private static byte[] digest(Options options) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        options.updateDiskCacheKey(digest);
        return digest.digest();
    }

    @Test
    public void getFallsBackToDefaultsAndEqualityFollowsKeysAndValues() {
        Options options = new Options();
        assertEquals("plain", options.get(MODE));
        assertNull(options.get(SIZE));
        options.set(MODE, "bold").set(SIZE, 4);
        assertEquals("bold", options.get(MODE));
        assertEquals(Integer.valueOf(4), options.get(SIZE));

        // An option is known by its key alone.
        Options same = new Options().set(Option.memory("mode", "other"), "bold").set(SIZE, 4);
        assertEquals(options, same);
        assertEquals(options.hashCode(), same.hashCode());
        assertNotEquals(options, new Options().set(MODE, "bold"));

        Options merged = new Options().set(MODE, "plain");
        merged.putAll(options);
        assertEquals(options, merged);
    }

    @Test
    public void digestTakesOnlyValuesWhoseOptionHasAnUpdater() throws Exception {
        byte[] empty = digest(new Options());
        assertEquals(Arrays.toString(empty), Arrays.toString(digest(new Options().set(MODE, "bold"))));
        byte[] q80 = digest(new Options().set(QUALITY, 80));
        assertFalse(Arrays.equals(empty, q80));
        assertFalse(Arrays.equals(q80, digest(new Options().set(QUALITY, 70))));
    }
}
