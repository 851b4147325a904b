import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Build-time generator: reads src/data/flow.txt and writes, into the folder given,
 * /res/65536 (the screen flow read by Scene, with the form records DCHook parses),
 * /res/655366 (the soft-key registry, DCHook.loadResources' 11-byte records) and
 * /res/196611 (the link tabs read by ScreenHandler.setupScreen). The file's format is described
 * at its top.
 */
public class FlowGen {
    static Map<Integer, int[]> nodes = new LinkedHashMap<>();   // key -> {kind, a, b, c}
    /**
     * Filled by the first pass so that auto-keys skip every declared node key, even one declared
     * further down the file.
     */
    static Set<Integer> keys = new HashSet<>();
    /**
     * Auto-keys count down from 252, the highest key an action or soft-key byte may hold, because
     * 253..255 stand for back, next and none.
     */
    static int nextAuto = 252;
    static Map<Integer, Integer> autoNodes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/data/flow.txt"));
        for (String l : lines) {
            String[] w = words(l);
            if (w.length > 1 && w[0].equals("node")) keys.add(Integer.parseInt(w[1]));
        }
        int start = -1;
        List<int[]> screens = new ArrayList<>();       // id, type, next, back, key
        Map<Integer, ByteArrayOutputStream> forms = new LinkedHashMap<>();
        ByteArrayOutputStream keysOut = new ByteArrayOutputStream(), tabs = new ByteArrayOutputStream();
        int tabCount = 0;
        DataOutputStream form = null;
        ByteArrayOutputStream items = null;
        int[] itemCount = null;
        for (String l : lines) {
            String[] w = words(l);
            if (w.length == 0) continue;
            switch (w[0]) {
                // target may create an auto-node for @S here, before any node line.
                case "start": start = target(w[1]); break;
                case "screen": {
                    // Defaults: type 0, and next, back and key -1.
                    int[] s = {num(w[1]), 0, -1, -1, -1};
                    for (int i = 2; i + 1 < w.length; i += 2) {
                        // type and key are plain numbers, while next and back go through target so
                        // they can be stay, next, back or @S.
                        int v = w[i].equals("type") ? num(w[i + 1]) : w[i].equals("key") ? num(w[i + 1]) : target(w[i + 1]);
                        s[List.of("type", "next", "back", "key").indexOf(w[i]) + 1] = v;
                    }
                    screens.add(s);
                    break;
                }
                case "form": {
                    // header: item count, layout, flags, style, title id, 5 bytes, align, then
                    // left key and target, right key and target (255: no target)
                    Map<String, String> o = new HashMap<>(Map.of("layout", "1", "flags", "3", "style", "0", "title", "-1", "align", "1"));
                    String[] left = {"-", "-"}, right = {"-", "-"};
                    for (int i = 2; i < w.length; i++) {
                        // left and right each take two words, a key number and a target.
                        if (w[i].equals("left")) { left = new String[]{w[i + 1], w[i + 2]}; i += 2; }
                        else if (w[i].equals("right")) { right = new String[]{w[i + 1], w[i + 2]}; i += 2; }
                        else { o.put(w[i], w[i + 1]); i++; }
                    }
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    // A later form with the same id replaces the earlier one.
                    forms.put(num(w[1]), b);
                    // Item lines go to the most recent form. An item line before any form line has
                    // no stream and fails.
                    form = new DataOutputStream(b);
                    itemCount = new int[1];
                    items = new ByteArrayOutputStream();
                    form.writeByte(num(o.get("layout")));
                    form.writeByte(num(o.get("flags")));
                    form.writeByte(num(o.get("style")));
                    form.writeInt(num(o.get("title")));
                    form.write(new byte[5]);
                    form.writeByte(num(o.get("align")));
                    form.writeByte(num(left[0]));
                    form.writeByte(keyTarget(left[1]));
                    form.writeByte(num(right[0]));
                    form.writeByte(keyTarget(right[1]));
                    // Items are kept apart from the header because their count is known only at
                    // the end, and it is written first.
                    formItems.put(num(w[1]), new Object[]{items, itemCount});
                    break;
                }
                case "item": case "text": case "choice": case "range": case "slot": {
                    DataOutputStream d = new DataOutputStream(items);
                    itemCount[0]++;
                    int arrow = Arrays.asList(w).indexOf("->");
                    int action = arrow < 0 ? -1 : target(w[arrow + 1]);
                    // writeByte keeps the low byte, so stay, next and back (-1, -2, -3) become
                    // 255, 254 and 253. Larger keys would clash with them.
                    if (action > 252) throw new IllegalStateException("item action must be a key up to 252: " + l);
                    switch (w[0]) {
                        // Record sizes: item 21 bytes, text 10, range 28, slot 27, and choice 31 +
                        // 9 per option.
                        case "item": d.writeByte(0); d.writeInt(num(w[1])); d.write(new byte[15]); d.writeByte(action); break;
                        case "text": d.writeByte(4); d.writeInt(num(w[1])); d.write(new byte[5]); break;
                        case "choice": {
                            String[] opt = w[2].split(",");
                            d.writeByte(1); d.writeInt(num(w[1])); d.write(new byte[20]); d.writeByte(opt.length);
                            for (String x : opt) d.writeInt(num(x));
                            d.write(new byte[opt.length * 5]); d.writeByte(action);
                            break;
                        }
                        case "range": d.writeByte(2); d.writeInt(num(w[1])); d.write(new byte[20]);
                            d.writeByte(num(w[2])); d.writeByte(num(w[3])); d.writeByte(action); break;
                        // This also handles slot, the only item word left.
                        default: d.writeByte(3); d.write(new byte[26]);
                    }
                    break;
                }
                case "node": {
                    int key = num(w[1]);
                    int[] n;
                    switch (w[2]) {
                        case "screen": n = new int[]{0, num(w[3]), 0, 0}; break;
                        case "action": n = new int[]{1, target(w[4]), 0, 0}; break;
                        case "cond": {
                            int q = Arrays.asList(w).indexOf("?");
                            // A word between cond and ? is the condition id, otherwise the node's
                            // own key is used. The then and else targets follow at q+1 and q+3.
                            n = new int[]{2, q == 4 ? num(w[3]) : key, target(w[q + 1]), target(w[q + 3])};
                            break;
                        }
                        case "event": {
                            int a = Arrays.asList(w).indexOf("->");
                            // A word between event and -> is the event id, otherwise the node's
                            // own key is used.
                            n = new int[]{3, a == 4 ? num(w[3]) : key, target(w[a + 1]), 0};
                            break;
                        }
                        default: throw new IllegalStateException(l);
                    }
                    nodes.put(key, n);
                    break;
                }
                case "softkey": {   // command id, text id, type: source 0, no image
                    DataOutputStream d = new DataOutputStream(keysOut);
                    // 1 + 4 + 1 + 4 + 1 = 11 bytes, the registry's record size.
                    d.writeByte(num(w[1])); d.writeInt(num(w[2])); d.writeByte(0); d.writeInt(-1); d.writeByte(num(w[3]));
                    break;
                }
                case "tab": {       // one column: subtitle, title, sub-icon, icon (the order they are read)
                    DataOutputStream d = new DataOutputStream(tabs);
                    // Each tab is four ints, 16 bytes.
                    for (int i = 1; i <= 4; i++) d.writeInt(num(w[i]));
                    tabCount++;
                    break;
                }
                default: throw new IllegalStateException("unknown line: " + l);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // Layout: start, screen count, 18-byte screens, form blob length and blob, form offset
        // table, then 17-byte nodes.
        d.writeInt(start);
        d.writeShort(screens.size());
        for (int[] s : screens) {
            // The flag is true only when a form shares the screen's id.
            d.writeInt(s[0]); d.writeByte(s[1]); d.writeBoolean(forms.containsKey(s[0]));
            d.writeInt(s[2]); d.writeInt(s[3]); d.writeInt(s[4]);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        Map<Integer, Integer> offsets = new LinkedHashMap<>();
        for (Map.Entry<Integer, ByteArrayOutputStream> e : forms.entrySet()) {
            Object[] it = formItems.get(e.getKey());
            byte[] head = e.getValue().toByteArray();
            // Offsets are relative to the blob start, which points at the item count byte.
            offsets.put(e.getKey(), data.size());
            // Only the low 8 bits of the count are written, so a form holds at most 255 items.
            data.write(((int[]) it[1])[0]);
            data.write(head);
            data.write(((ByteArrayOutputStream) it[0]).toByteArray());
        }
        d.writeInt(data.size());
        data.writeTo(d);
        d.writeShort(offsets.size());
        for (Map.Entry<Integer, Integer> e : offsets.entrySet()) { d.writeInt(e.getKey()); d.writeInt(e.getValue()); }
        // Written last, so auto-nodes created by any earlier @S are included.
        d.writeShort(nodes.size());
        for (Map.Entry<Integer, int[]> e : nodes.entrySet()) {
            int[] n = e.getValue();
            d.writeInt(e.getKey()); d.writeByte(n[0]); d.writeInt(n[1]); d.writeInt(n[2]); d.writeInt(n[3]);
        }
        File dir = new File(args[0]);
        dir.mkdirs();
        Files.write(new File(dir, "65536").toPath(), out.toByteArray());
        Files.write(new File(dir, "655366").toPath(), keysOut.toByteArray());
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // The tab count is one byte.
        t.write(tabCount);
        tabs.writeTo(t);
        Files.write(new File(dir, "196611").toPath(), t.toByteArray());
    }

    static Map<Integer, Object[]> formItems = new HashMap<>();

    static String[] words(String l) {
        // '#' starts a comment anywhere on a line.
        int c = l.indexOf('#');
        if (c >= 0) l = l.substring(0, c);
        l = l.trim();
        return l.isEmpty() ? new String[0] : l.split("\\s+");
    }

    static int num(String s) {
        return s.equals("-") ? -1 : Integer.parseInt(s);
    }

    /** A node key, stay (-1), next (-2), back (-3), or @S: a node going to screen S. */
    static int target(String s) {
        switch (s) {
            case "stay": case "-": return -1;
            case "next": return -2;
            case "back": return -3;
        }
        if (s.startsWith("@")) {
            int screen = Integer.parseInt(s.substring(1));
            Integer k = autoNodes.get(screen);
            // All references to one screen share a single auto-node.
            if (k == null) {
                while (keys.contains(nextAuto)) nextAuto--;
                k = nextAuto--;
                autoNodes.put(screen, k);
                nodes.put(k, new int[]{0, screen, 0, 0});
            }
            return k;
        }
        return Integer.parseInt(s);
    }

    /** A soft key's target byte: 255 none, 253 back, 254 next. */
    static int keyTarget(String s) {
        int t = target(s);
        if (t > 252) throw new IllegalStateException("soft-key target must be a key up to 252: " + s);
        // The mask turns -1, -2 and -3 into 255, 254 and 253.
        return t & 255;
    }
}
