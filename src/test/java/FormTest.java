/*
 * Unit tests of Form's focus movement, choice cycling and soft-key handling, with no device
 * started. Each test builds a form with form(n), adds items, and feeds input through key(), which
 * returns what the form's next update reports: a pair such as {1, action} for a fired or changed
 * item, {0, command} for a matched soft key, or null when nothing happened.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FormTest {
    private static Form form(int n) {
        Form f = new Form();
        f.setGrid(0, n, 0);
        return f;
    }

    /**
     * handleInput only records the event; the result appears from update(1), so both calls are
     * needed for each step.
     */
    private static int[] key(Form f, int key, int type) {
        f.handleInput(key, type);
        return f.update(1);
    }

    @Test
    public void focusSkipsUnselectable() {
        Form f = form(4);
        f.addItem(0, 0, "a", 10);
        f.addItem(1, 1, "text", 0);
        f.addItem(2, 0, "b", 12);
        f.addItem(3, 0, "taken", 13);
        // State 1 makes item 3 unfocusable. From item 0, '8' passes over the text item 1 to item
        // 2. From item 2, '8' passes over item 3 and wraps to item 0.
        f.itemStates[3] = 1;
        f.setFocus(0);
        assertNull(key(f, '8', 0));
        assertEquals(2, f.selectedItem);
        assertArrayEquals(new int[] {1, 12}, key(f, '5', 0));
        key(f, '8', 0);
        assertEquals(0, f.selectedItem);
    }

    @Test
    public void choiceChangeReturnsAction() {
        Form f = form(1);
        f.addItem(0, 5, "c", 7);
        f.choiceValues = new int[1];
        f.choiceSizes = new int[] {3};
        f.setFocus(0);
        // Item type 5 cycles through choiceSizes[0] = 3 values. '4' steps back from value 0 and
        // wraps to 2, and the change reports the item's action 7.
        assertArrayEquals(new int[] {1, 7}, key(f, '4', 0));
        assertEquals(2, f.choiceValues[0]);
    }

    @Test
    public void softKeyReturnsCommand() {
        Form f = form(1);
        f.anchors = new int[] {3, 5};
        // Soft key 5 is in anchors and comes back as {0, 5}. Key 9 matches no anchor and gives
        // null.
        assertArrayEquals(new int[] {0, 5}, key(f, 5, 3));
        assertNull(key(f, 9, 3));
    }

    @Test
    public void selectSoftKeyFires() {
        Form f = form(1);
        f.addItem(0, 0, "a", 10);
        f.anchors = new int[] {3, 5};
        f.setFocus(0);
        AppUtil.registerGraphic(3, 31, null, 1);
        // With graphic 3 registered, soft key 3 fires the focused item and reports its action 10.
        assertArrayEquals(new int[] {1, 10}, key(f, 3, 3));
    }
}
