import javax.microedition.lcdui.Image;

public final class MenuManager {
    private int state;
    private int nextState;
    private Menu menu;
    private ShadowFont altFrame;
    private static int frameCounter2;
    private String[] labels;
    private String title;
    private String message;
    private String hint;
    private String footerText;
    private String timeUpText;
    private String labelText;
    private String detailText;
    private String hintText;
    private String newRecordPrefix;
    private String recordPrefix;
    private String titlePrefix;
    private String loseText;
    private String statusText;
    public static boolean debugMode;
    private int cols;
    private int bonusTimer;
    private int frameTimer;
    private int animStep;
    public static int difficulty;
    public static int currentLevel;
    private static int stage;
    private static int[] bestScores2 = new int[5];
    private static int[][] bonusUnlocked = new int[5][2];
    private static int[][] heatMap;
    private int bonus2;
    private static int[] defaultStates = {589824, -1, -1, -1, -1};
    private boolean bonusStage;
    private static int totalScore;
    private int bonus;
    private int kills;
    private Image iconA;
    private Image iconB;
    private Image iconC;
    private Image fillImage;
    private Image emptyImage;
    private ShadowFont frameStyle;
    private String caption;
    private int animState;
    private int filledSlots;

    private void buildMenu() {
        // The default state gets a two-row menu (hint and best score). Any other state gets up to
        // six rows: three tallies, the total, an optional best-score row and the slot row.
        boolean isDefaultState = (this.animState == defaultStates[difficulty]);
        this.menu = new Menu();
        this.menu.configure(1, (isDefaultState ? 2 : 6), 3);
        this.menu.setFonts(this.frameStyle, this.frameStyle, this.frameStyle);
        this.menu.setTitle(this.labels[0], (Image) null, 3);

        if (isDefaultState) {
            this.menu.setTextRow(0, 1, this.hint, (Image[]) null, 0);
            this.menu.setTextRow(1, 1, new StringBuffer().append(this.footerText).append(" ").append(bestScores2[difficulty]).toString(), (Image[]) null, 0);
        } else {
            // Each tally row first gets the tallest of the three icons, so all three rows are laid
            // out at one height. The real icons go back into the same arrays after the rows are
            // set.
            Image tallest = iconA;
            if (iconB.getHeight() > iconA.getHeight()) {
                tallest = iconB;
            }
            if (iconC.getHeight() > tallest.getHeight()) {
                tallest = iconC;
            }

            int[] columnWidths = {-1, -1, 100};
            int[] columnAligns = {2, 2, 6};

            Image[] iconsA = {tallest, null, null};
            Image[] iconsB = {tallest, null, null};
            Image[] iconsC = {tallest, null, null};

            // Each tally shows its count and its points. Bonus is worth 500, kills 250 and bonus2
            // 1000, so a bonus of 3 reads "x3" and "1500".
            String[] stars = {null, new StringBuffer().append("x").append(bonus).toString(), Integer.toString(bonus * 500)};
            String[] displays2 = {null, new StringBuffer().append("x").append(kills).toString(), Integer.toString(kills * 250)};
            String[] displays3 = {null, new StringBuffer().append("x").append(bonus2).toString(), Integer.toString(bonus2 * 1000)};

            menu.setColumnRow(0, columnWidths, columnAligns, stars, iconsA);
            menu.setColumnRow(1, columnWidths, columnAligns, displays2, iconsB);
            menu.setColumnRow(2, columnWidths, columnAligns, displays3, iconsC);

            this.menu.setTextRow(3, 1, new StringBuffer().append(this.labels[5]).append(Integer.toString(totalScore)).toString(), (Image[]) null, 0);

            // The two outer 50-wide columns stay blank. Only the three middle slots hold images.
            int[] frameWidths = new int[]{50, -1, -1, -1, 50};
            int[] sizes = {0, 3, 3, 3, 0};
            Image[] images = new Image[]{null, this.emptyImage, this.emptyImage, this.emptyImage, null};
            // filledSlots must stay within 0..3. At 4 it overwrites the blank right column, and
            // above 4 the index runs past the array.
            for (int k = 0; k < this.filledSlots; ++k) {
                images[k + 1] = this.fillImage;
            }

            // The best-score row is added only when a best score exists and bonusUnlocked holds
            // the current level and the previous stage. It pushes the slot row down from row 4 to
            // row 5.
            if (bestScores2[difficulty] <= 0 || (bonusUnlocked[difficulty][0] != currentLevel) || bonusUnlocked[difficulty][1] != stage - 1) {
                menu.setColumnRow(4, frameWidths, sizes, null, images);
            } else {
                menu.setTextRow(4, 1, new StringBuffer().append(this.footerText).append(" ").append(Integer.toString(bestScores2[difficulty])).toString(), (Image[]) null, 0);
                menu.setColumnRow(5, frameWidths, sizes, null, images);
            }

            iconsA[0] = iconA;
            iconsB[0] = iconB;
            iconsC[0] = iconC;
        }
        int width, height;
        // The width is 80% of the screen, so 240 becomes 192. The height bound is the screen less
        // both margins, times 9/10, so 320 with a margin of 10 gives 270.
        int menuWidth = ((width = Screen.getWidth()) << 3) / 10;
        int menuHeight = (height = Screen.getHeight()) - (Screen.getMargin() << 1);
        menuHeight = menuHeight * 9 / 10;
        int indexOffset = this.menu.measureHeight(menuWidth, menuHeight);
        // The menu takes its measured height, not the bound.
        this.menu.setSize(menuWidth, indexOffset);
    }

    private void dispatchAction() {
        // one-based level number for display, taken before the switch
        int levelNumber = stage + 1;
        switch (nextState) {
            case 0:
                this.clearText();
                break;
            case 6:
                // Bonus stages get no summary menu.
                if (!this.bonusStage) {
                    this.buildMenu();
                }
                break;
            case 7:
                this.showText(this.title);
                break;
            case 8:
                this.showText(this.message);
                break;
            case 1: {
                if (debugMode) {
                    this.showText(new StringBuffer().append(this.timeUpText).append(frameCounter2).toString());
                    break;
                }
                // This reads as the one-based stage over the level's stage count, so stage 2 of a
                // 10-stage level reads "3/10".
                this.showText((new StringBuffer().append(this.detailText).append(levelNumber).append("/").append(levels[currentLevel].length).append(this.bonusStage ? "" : new StringBuffer().append("\\n").append(this.labelText).append(heatMap[currentLevel][stage]).toString()).append("\\n").append(this.caption).toString()));
                break;
            }
            case 2: {
                this.showText(this.hintText);
                break;
            }
            case 3: {
                if (debugMode) {
                    String string = new StringBuffer().append(this.newRecordPrefix).append(totalScore).toString();
                    // In debug mode frameCounter2 holds the best total. Only a strictly higher
                    // total replaces it and is saved, so a tie keeps the old record text.
                    if (totalScore <= frameCounter2) {
                        string = new StringBuffer().append(this.recordPrefix).append(totalScore).append(this.labelText).append(frameCounter2).toString();
                    } else {
                        frameCounter2 = totalScore;
                        saveProgress();
                    }
                    this.showText(new StringBuffer().append(this.titlePrefix).append(string).toString());
                    break;
                }
                this.showText(this.loseText);
                break;
            }
            case 4: {
                loadLevel(true);
                // levelNumber was taken before loadLevel ran, so it shows the stage from before
                // the load.
                this.showText(new StringBuffer().append(this.detailText).append(levelNumber).append("/").append(levels[currentLevel].length).append(this.bonusStage ? "" : new StringBuffer().append(this.labelText).append(heatMap[currentLevel][stage]).toString()).append("\\n").append(this.caption).toString());
                break;
            }
            case 5: {
                this.showText(this.statusText);
                break;
            }
            case 9: {
                if ((this.bonusStage) || (this.animState == defaultStates[difficulty])) {
                    break;
                }
                String string = new StringBuffer().append(this.newRecordPrefix).append(totalScore).toString();
                // This indexes stage - 1, so stage must be at least 1 here. A strictly higher
                // total overwrites the stored score and saves it.
                if (totalScore <= heatMap[currentLevel][stage - 1] || this.animState == defaultStates[difficulty]) {
                    string = new StringBuffer().append(this.recordPrefix).append(totalScore).append(this.labelText).append(heatMap[currentLevel][stage - 1]).toString();
                } else {
                    heatMap[currentLevel][stage - 1] = totalScore;
                    saveProgress();
                }
                this.showText(string);
            }
        }
        // The pending transition is consumed once. -1 means nothing is pending, and input is reset
        // for the new state.
        state = nextState;
        nextState = -1;
        resetInput();
    }
}
