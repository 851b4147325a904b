/**
 * Holds fixed numeric tables as public static arrays that are filled when the class is
 * initialized. spriteRects is the only table computed in code: a static block fills a 24 by 8 grid
 * of 12-pixel cells, then overwrites the entries after the grid with fixed rows. In each
 * levelConfigs row, slots 45 onward hold either -1 or values from 1 to 215, which is the index
 * range of spriteRects. Every table is a plain array, so any caller can change its contents at run
 * time. The final modifier on spriteRects, costs and bonuses fixes only the array reference, not
 * the contents.
 */
public final class GameTables {

    // Two rows of 29 values each
    public static int[][] unitStats = new int[][] {
            {1100, // 0x0
                    400, // 0x1
                    100, // 0x2
                    1, // 0x3
                    1, // 0x4
                    1000, // 0x5
                    200, // 0x6
                    600, // 0x7
                    100, // 0x8
                    50, // 0x9
                    60, // 0xa
                    70, // 0xb
                    80, // 0xc
                    90, // 0xd
                    100, // 0xe
                    0, // 0xf
                    0, // 0x10
                    0, // 0x11
                    0, // 0x12
                    100, // 0x13
                    100, // 0x14
                    100, // 0x15
                    1500, // 0x16
                    100, // 0x17
                    100, // 0x18
                    100, // 0x19
                    1000, // 0x1a
                    100, // 0x1b
                    1000}, // 0x1c
            {1200, // 0x0
                    200, // 0x1
                    200, // 0x2
                    1, // 0x3
                    0, // 0x4
                    1000, // 0x5
                    200, // 0x6
                    1000, // 0x7
                    200, // 0x8
                    50, // 0x9
                    60, // 0xa
                    70, // 0xb
                    80, // 0xc
                    90, // 0xd
                    100, // 0xe
                    0, // 0xf
                    0, // 0x10
                    0, // 0x11
                    0, // 0x12
                    300, // 0x13
                    300, // 0x14
                    300, // 0x15
                    1000, // 0x16
                    300, // 0x17
                    300, // 0x18
                    300, // 0x19
                    1000, // 0x1a
                    300, // 0x1b
                    1000}}; // 0x1c
    // 216 sprite rectangles: entry 0 is empty, entries 1-192 form a 24x8 grid
    // of 12-pixel cells, the rest are fixed rectangles
    public static final int[][] spriteRects = new int[216][4];
    static {
        // The array starts as all zeros; entry 0 gets -1 in all four slots, which sets it apart
        // from every grid cell, whose values are all zero or more.
        spriteRects[0][0] = -1;
        spriteRects[0][1] = -1;
        spriteRects[0][2] = -1;
        spriteRects[0][3] = -1;
        for (int row = 0; row < 8; ++row) {
            for (int col = 0; col < 24; ++col) {
                // Cells are numbered row by row from 1, which leaves index 0 free: row 2, column 3
                // gives 1 + 3 + 48 = 52, and the last cell, row 7 column 23, gives 192, so 193 is
                // the first fixed entry.
                int idx = 1 + col + row * 24;
                // Slots 0 and 1 hold the cell's left and top in pixels, and slots 2 and 3 hold the
                // left and top of the next cell along, so entry 52 holds 36, 24, 48, 36.
                spriteRects[idx][0] = col * 12;
                spriteRects[idx][1] = row * 12;
                spriteRects[idx][2] = (col + 1) * 12;
                spriteRects[idx][3] = (row + 1) * 12;
            }
        }
        // These rows replace the zero-filled arrays made by new int[216][4]. Entries 193 to 198
        // all end in 40, 15 and differ only in the first pair, which steps by 100 across and by 50
        // down.
        spriteRects[193] = new int[] { 0, 0, 40, 15 };
        spriteRects[194] = new int[] { 100, 0, 40, 15 };
        spriteRects[195] = new int[] { 200, 0, 40, 15 };
        spriteRects[196] = new int[] { 0, 50, 40, 15 };
        spriteRects[197] = new int[] { 100, 50, 40, 15 };
        spriteRects[198] = new int[] { 200, 50, 40, 15 };
        // From here to 215, every entry has its third value above its first and its fourth above
        // its second, and all values are multiples of 12, the same shape as the grid cells' edge
        // pairs.
        spriteRects[199] = new int[] { 108, 12, 156, 24 };
        spriteRects[200] = new int[] { 0, 0, 72, 12 };
        spriteRects[201] = new int[] { 72, 0, 144, 12 };
        spriteRects[202] = new int[] { 12, 36, 96, 60 };
        spriteRects[203] = new int[] { 120, 24, 180, 60 };
        spriteRects[204] = new int[] { 60, 84, 156, 96 };
        spriteRects[205] = new int[] { 216, 12, 228, 72 };
        spriteRects[206] = new int[] { 192, 84, 240, 96 };
        spriteRects[207] = new int[] { 252, 12, 264, 24 };
        spriteRects[208] = new int[] { 132, 36, 204, 72 };
        spriteRects[209] = new int[] { 0, 0, 96, 12 };
        spriteRects[210] = new int[] { 108, 0, 204, 12 };
        spriteRects[211] = new int[] { 24, 24, 108, 48 };
        spriteRects[212] = new int[] { 60, 60, 144, 84 };
        spriteRects[213] = new int[] { 132, 24, 204, 48 };
        spriteRects[214] = new int[] { 216, 60, 252, 84 };
        spriteRects[215] = new int[] { 228, 0, 252, 24 };
    }
    // Four rows of 65 values each
    public static int[][] levelConfigs = new int[][] {
            {3, 60000, 12000, 10000, 8000, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, -1, -1, 3, 3, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 193, 194, 197,
                    -1, -1, 12, 75, 76, 101, 102, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {3, 60000, 12000, 10000, 8000, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, 3, 3, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 193, 194, 198, 197,
                    195, 204, 33, 35, 58, 60, 84, 108, -1, -1, -1, -1, -1, -1, -1, -1},
            {3, 60000, 12000, 10000, 8000, 0, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    -1, 2, 3, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 193, 194, 198, 197,
                    195, 12, 75, 76, 101, 102, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
            {3, 60000, 12000, 10000, 8000, 0, 1, 0, 0, 1, 1, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                    2, 2, 2, 2, 2, 2, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 193, 194, 196, 197, 207, 213,
                    214, 145, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1} };
    /**
     * Ten values, each below 16777216, so each fits in 24 bits.
     */
    public static int[] colors = new int[] { 9013725, 7519414, 15716624, 16382194, 14537879, 15798015, 12685972,
            6405980, 13298248, 14434334 };
    /**
     * Six rows of six values; the first, third and fifth columns are the same in every row, the
     * fourth rises from 35 to 96, and the sixth is -5 for the first three rows and -6 for the last
     * three.
     */
    public static int[][] upgradeTable = new int[][] { {1200, 2302873, 3, 35, -2, -5}, {1200, 10036003, 3, 50, -2, -5},
            {1200, 10066211, 3, 60, -2, -5}, {1200, 2332963, 3, 80, -2, -6}, {1200, 1006863, 3, 86, -2, -6},
            {1200, 921931, 3, 96, -2, -6} };
    /**
     * In decimal these are 3000, 9000, 14000, 20000, 35000 and 50000, in rising order.
     */
    public static int[] thresholds = new int[] { 0xbb8, 0x2328, 0x36b0, 0x4e20, 0x88b8, 0xc350 };
    /**
     * In decimal these are 7000, 12000 and 20000.
     */
    public static final int[] costs = new int[] { 0x1b58, 0x2ee0, 0x4e20 };
    /**
     * In decimal these are 1000, 2000 and 5000.
     */
    public static final int[] bonuses = new int[] { 0x3e8, 0x7d0, 0x1388 };

    static {
        // These local tables are built but never used
        int[] levelTiming = { 0, 60, 200, 400, 800, 1000, 3000, 5000, 8000, 10000 };
        int[][] bonusRows = { {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30} };
        // Locals in a static block go out of scope when the block ends, so no other code can reach
        // these arrays.
        int[] item_bonus_pool = { 0x1388, 0x4e20, 0xc350, 0x186a0 };
    }
}
