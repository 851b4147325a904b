/*
 * Builds the tabbed menu pages and two full-screen text pages as static forms. run marks the load
 * as failed (loadState -1) when AppManager reports the named page as not loaded. buildTabs reads
 * each title and subtitle string, keeps only the non-null entries of titles as tabs, and gives
 * each tab a Form. When there is more than one tab, each Form is narrowed to leave room for left
 * and right arrow icons. Every Form it creates puts secondIndex on anchor 1, and each tab Form
 * also puts firstIndex on anchor 0.
 */
import javax.microedition.lcdui.Image;

public final class MenuBuilder implements Runnable {
    static Form currentPage;
    static Form[] pageButtons;
    static String pageName;
    static int pageIndex;
    static int loadState;
    static int selection;
    public static int menuIndex;
    static String[] pageTitles;
    static Form backButton;
    static Form helpButton;
    static Image leftIcon;
    static Image rightIcon;
    static int itemHeight;
    static int[][] colorTable;
    static int tabCount;
    static int linkItem;

    public final void run() {
        // Any page that is not loaded sets loadState to -1; a loaded page leaves loadState as it
        // was.
        if (!AppManager.isLoaded(pageName)) {
            loadState = -1;
        }
    }

    /**
     * titles must be no longer than titleIds and the other id arrays, because a title's position
     * indexes the heading and subtitle arrays.
     */
    public static void buildTabs(int[] titleIds, int[] iconIds, int[] subtitleIds, int[] subIconIds,
                                 String[] titles, int firstIndex, int secondIndex) {
        int count = titleIds.length;
        String[] titleStrings = new String[count];
        Image[] titleImages = new Image[count];
        String[] subtitleStrings = new String[count];
        Image[] subtitleImages = new Image[count];

        for (int i = 0; i < count; i++) {
            titleStrings[i] = AppUtil.getText(titleIds[i]);
            titleImages[i] = AppUtil.loadImage(iconIds[i]);
            subtitleStrings[i] = AppUtil.getText(subtitleIds[i]);
            subtitleImages[i] = AppUtil.loadImage(subIconIds[i]);
        }

        String[] pages = titles;
        String[] subs = subtitleStrings;
        String[] heads = titleStrings;

        pageTitles = pages;
        tabCount = 0;
        // Null entries in titles are skipped; {"A", null, "B"} gives tabCount 2, pageTitles {"A",
        // "B"}, and forms built from positions 0 and 2.
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) tabCount++;
        }

        itemHeight = 34;
        int iconWidth = 0;
        if (tabCount > 1) {
            leftIcon = AppUtil.loadImage(196609);
            rightIcon = AppUtil.loadImage(196610);
            // The width reserved for the two arrow icons plus 10 is taken off each tab's width
            // below.
            iconWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        pageTitles = new String[tabCount];
        pageButtons = new Form[tabCount];

        int pageIdx = 0;
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null) {
                pageTitles[pageIdx] = pages[i];
                String title = null;
                if (heads[i] != null) title = heads[i];
                String subtitle = null;
                // A non-null subtitle gets separator 2 appended before it is placed in the form.
                if (subs[i] != null) subtitle = subs[i] + AppUtil.getSeparator(2);

                Form page = AppManager.createForm();
                page.setGrid(1, 2, 0);
                page.setHeader(title, null, 1);
                page.addItem(0, 1, subtitle, 0);
                page.sizes[0] = itemHeight;
                page.sizes[1] = 5;
                page.setSize(AppUtil.getScreenWidth() - iconWidth, AppUtil.getScreenHeight(), false);
                // The link command (firstIndex) on the left soft key, back (secondIndex) on the right.
                page.anchors[0] = linkItem = firstIndex;
                page.anchors[1] = secondIndex;

                pageButtons[pageIdx++] = page;
            }
        }

        String backLabel = AppUtil.getText(100);

        // The help and back pages use the full screen width and share the header from text 100;
        // each has only anchor 1 set.
        helpButton = AppManager.createForm();
        helpButton.setGrid(1, 1, 0);
        helpButton.setHeader(backLabel, null, 1);
        helpButton.addItem(0, 1, AppUtil.getText(65725), 0);
        helpButton.sizes[0] = 1;
        helpButton.anchors[1] = secondIndex;
        helpButton.setSize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight(), false);

        backButton = AppManager.createForm();
        backButton.setGrid(1, 1, 0);
        backButton.setHeader(backLabel, null, 1);
        backButton.addItem(0, 1, AppUtil.getText(65726), 0);
        backButton.sizes[0] = 1;
        backButton.anchors[1] = secondIndex;
        backButton.setSize(AppUtil.getScreenWidth(), AppUtil.getScreenHeight(), false);
    }
}
