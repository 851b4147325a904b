/*
 * Checks AppUtil against the headless device: records written through its cache and read back from
 * the stores, language switching through the entry table, and the mapping of key codes to action
 * keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlatformTest {
    @Test
    public void recordRoundTrip() {
        Device.start();
        AppUtil.writeRecord("t1", new byte[] { 7, -1, 3 }, 1);
        AppUtil.writeRecord("t2", new byte[] { 9 }, 0);
        AppUtil.clearRecords(); // writes the deferred one and drops the cache: reads go to the stores
        assertArrayEquals(new byte[] { 7, -1, 3 }, AppUtil.readRecord("t1"));
        assertArrayEquals(new byte[] { 9 }, AppUtil.readRecord("t2"));
        // Writing null with flag 1 removes the record, so after the cache is dropped the read
        // returns null.
        AppUtil.writeRecord("t1", null, 1);
        AppUtil.clearRecords();
        assertNull(AppUtil.readRecord("t1"));
    }

    @Test
    public void languageSwitchChangesText() {
        String[][] e = AppUtil.getEntries();
        int en = -1, de = -1;
        // Index 1 of each entry holds the language code. An index stays -1 if its code is absent.
        for (int i = 0; i < e.length; i++) {
            if (e[i][1].equals("en")) en = i;
            if (e[i][1].equals("de")) de = i;
        }
        AppUtil.applySetting(de); // as DCHook.setLanguage does
        assertEquals(de, AppUtil.getStoredMode());
        assertEquals("Zeit", AppUtil.getText(3));
        AppUtil.applySetting(en);
        assertEquals(en, AppUtil.getStoredMode());
        assertEquals("Time", AppUtil.getText(3));
        // format puts the array's strings into text 93, here "X".
        assertEquals("More from X", AppUtil.format(AppUtil.getText(93), new String[] { "X" }));
        AppUtil.launchEntry("de"); // as the language list does
        assertEquals("Zeit", AppUtil.getText(3));
    }

    @Test
    public void keyMapping() {
        // The negative codes map to the digit keys '2', '8', '4', '6' and '5', while digit keys
        // map to themselves.
        int[] keys = { -1, -2, -3, -4, -5, '0', '5', '9' };
        int[] want = { '2', '8', '4', '6', '5', '0', '5', '9' };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(want[i], AppUtil.keyToAction(keys[i]));
        }
    }
}
