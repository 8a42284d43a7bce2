import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuManager {
    private int cameraX;
    private int panY;
    private int timer;
    private int tickCount;
    private int selectedIndex = -1;
    private int state;
    private int counter;
    private static boolean initialized;
    private boolean redraw;
    private static Random random = new Random();
    private ShadowFont cursorSprite2;
    private ShadowFont altFrame;
    private boolean dirty;
    private String[] labels;
    private String label;
    private String message;
    private String hint;
    public static boolean completeCheat;

    private static final int[] keyCodes = {44, 45, 47, 46, 4};

    private Sprite[] tileSprites;

    private SpriteData audio;

    private Sprite cursor;

    private Sprite markerSprite;

    private static int[] backgroundColors = {49152, 171709, 16777215, 15814687, 16777215};
    private static int[] outlineColors = {49152, 10874879, 10598604, 15814687, 16777215};

    private Sprite arrowSprite;

    private int heroLevel;

    private int cols;

    private int cursorCol;

    private int centerRow;

    private int highlightMode;

    private int bonusTimer;

    private Vector effects = new Vector<>();

    private Vector bullets = new Vector<>();

    private int frameIndex;

    private static byte[][] tileMap;

    private Vector enemies = new Vector<>();

    public static int difficulty;

    private static int[] defaultStates = {589824, -1, -1, -1, -1};

    private boolean bonusStage;

    private Sprite bonusSprite;

    private int bonusTotal;

    private int targetRow;

    private int direction;

    private Vector bonusItems = new Vector<>();

    private int scoreLimit;

    private boolean frozen;

    private static int totalScore;

    private Image backImage;

    private Image barMiddle;

    private Image barEnd;

    private Image barStart;

    private Image barFill;

    private Image barCapRight;

    private Image barTile;

    private int levelWidth;

    private int levelHeight;

    private static final byte[] levelDurations;

    private boolean exitSeen;

    private static int mapWidth;

    private static int mapHeight;

    private Image boardImage;

    private int boardOriginX;

    private int boardOriginY;

    private int animState;

    private int flashX;

    private int flashY;

    private boolean buildPhase;

    private int drawCount;

    private Sprite[] itemSprites;

    private short[] depths;

    private short[] spriteSizes;

    private byte[] spriteFrames;

    private byte[] drawIndex;

    private byte[] spriteFlags;

    private boolean[] spriteFlagged;

    private static final int[][] pathPoints;

    private int animFrame;

    private boolean isSlow;

    private void paintBoard(Graphics currentGraphics) {
        int screenW = Platform.getScreenWidth();
        int screenH = Platform.getScreenHeight();
        int localX = 0;
        int localY = 0;
        // cameraX and panY act as fractions in thousandths of half the board: with mapWidth 20
        // (280 px) and cameraX 500, the offset is -500 * 280 / 2 / 500 = -140. Multiplying before
        // dividing keeps the precision.
        int localCameraX = -this.cameraX * (mapWidth * 14) / 2 / 500;
        int localCameraY = -this.panY * (mapHeight * 14) / 2 / 500;

        // --- 1. Calculate Scroll/Render Offsets ---

        int renderX, renderY;
        // Step 9 sorts and paints exactly drawCount queued entries, so it starts from zero each
        // frame or the previous frame's queue would be painted again.
        this.drawCount = 0;

        // --- 2. Draw Level Background ---
        currentGraphics.setColor(backgroundColors[difficulty]);
        currentGraphics.fillRect(0, 0, screenW, screenH);

        renderX = this.flashX;
        renderY = this.flashY;

        // Calculate viewable game area
        int gameViewableWidth = Platform.getScreenWidth() - 14;
        int gameViewableHeight = Platform.getScreenHeight() - this.getCutoffHeight() - 7;

        // Scrolling and clamping apply only when the board overflows the view, which leaves a 14
        // px margin across and the cutoff plus 7 px down; otherwise the board sits at the flash
        // offset alone.
        boolean isMapLarger = (mapWidth * 14 > gameViewableWidth) || (mapHeight * 14 > gameViewableHeight);

        if (isMapLarger) {
            // Vertical scrolling/clamping
            renderY += localCameraY;
            // Pin the top edge at 0 so no gap opens above; failing that, pin the bottom edge to
            // the screen bottom. The first test wins when the board is shorter than the screen.
            if (renderY > 0) {
                renderY = 0;
            } else if (renderY + boardImage.getHeight() < screenH) {
                renderY = screenH - boardImage.getHeight();
            }

            // Horizontal scrolling/clamping
            renderX += localCameraX;
            if (renderX > 0) {
                renderX = 0;
            } else if (renderX + boardImage.getWidth() < screenW) {
                renderX = screenW - boardImage.getWidth();
            }
        }

        // Final board draw positions
        localX = this.boardOriginX + renderX;
        localY = this.boardOriginY + renderY;

        // Draw the simple background image
        currentGraphics.drawImage(boardImage, renderX, renderY, Graphics.TOP | Graphics.LEFT);

        // --- 3. Draw Tiles ---
        int tileType = keyCodes[4];
        int drawX, col, row;

        // Iterate through columns (backwards loop)
        for (col = mapWidth; --col >= 0; ) {
            drawX = localX + col * 14;

            byte[] columnTiles = tileMap[col];

            for (row = 0; row < mapHeight; row++) {
                // Only tiles of type keyCodes[4] are drawn here
                if (columnTiles[row] == tileType) {
                    // Note: columnTiles[row] is used as the index for the sprite, which is an unusual pattern
                    Sprite tileSprite = tileSprites[columnTiles[row]];
                    tileSprite.setPosition(drawX, localY + row * 14);
                    tileSprite.paint(currentGraphics);
                }
            }
        }

        // Draw level border outline for specific difficulties
        if (difficulty == 2 || difficulty == 1) {
            currentGraphics.setColor(outlineColors[difficulty]);
            currentGraphics.drawRect(localX - 1, localY, levelWidth, levelHeight);
        }

        // Sub-tile movement offset of the first worm
        Effect enemy0 = (Effect) this.enemies.elementAt(0);
        int tickInterval = enemy0.moveProgress / 1000;

        Object segments = null;

        // --- 4. Draw Bonus Items (State-Dependent Drawings) ---
        if (this.bonusStage) {
            int bonusCount = this.bonusItems.size();

            while (--bonusCount >= 0) {
                Creature bonusItem = (Creature) this.bonusItems.elementAt(bonusCount);
                int bx = localX + bonusItem.col * 14;
                int by = localY + bonusItem.row * 14;

                switch (bonusItem.type) {
                    case 80:
                        switch (this.direction) {
                            case 0:
                                // During the build phase the item shows as a 2x2 cursor over its
                                // cell, the cell to the right, and the two cells above.
                                if (this.buildPhase) {
                                    // Draw a 2x2 square cursor
                                    this.cursor.setAnimation(difficulty, 0);
                                    this.cursor.setPosition(bx, by);
                                    this.cursor.paint(currentGraphics);
                                    this.cursor.setPosition(bx + 14, by);
                                    this.cursor.paint(currentGraphics);
                                    this.cursor.setPosition(bx + 14, by - 14);
                                    this.cursor.paint(currentGraphics);
                                    this.cursor.setPosition(bx, by - 14);
                                    this.cursor.paint(currentGraphics);
                                } else {
                                    addSpriteFlagged(bonusItem.sprite, bx + 14, by + 14);
                                }
                                break;
                            default:
                                addSpriteFlagged(bonusItem.sprite, bx + 14, by + 14);
                                break;
                        }
                        break;

                    case 81:
                        switch (this.direction) {
                            case 0:
                                // Draw a single environment tile
                                this.cursor.setAnimation(difficulty, 0);
                                this.cursor.setPosition(bx, by);
                                this.cursor.paint(currentGraphics);
                                break;
                        }
                        break;

                    case 90:
                        if (this.direction == 0) {
                            int bx2;

                            // targetRow -1 means no row is chosen; otherwise rows targetRow and
                            // targetRow - 1 are highlighted across the full map width.
                            if (this.targetRow > -1) {
                                // Draw a full horizontal line cursor
                                this.cursor.setAnimation(difficulty, 0);
                                for (bx2 = mapWidth; --bx2 >= 0; ) {
                                    this.cursor.setPosition(localX + bx2 * 14, localY + this.targetRow * 14);
                                    this.cursor.paint(currentGraphics);
                                    this.cursor.setPosition(localX + bx2 * 14, localY + (this.targetRow - 1) * 14);
                                    this.cursor.paint(currentGraphics);
                                }
                            }
                        }
                        break;

                    case 101:
                        // Draw single tile cursor
                        this.cursor.setAnimation(difficulty, 0);
                        this.cursor.setPosition(bx, by);
                        this.cursor.paint(currentGraphics);
                        break;
                }
            }
        }

        // --- 5. Draw Effects (Before Enemies) ---
        int bonusCount = this.effects.size();

        while (--bonusCount >= 0) {
            Creature effect = (Creature) this.effects.elementAt(bonusCount);
            // Position effect center based on tile coords + half tile size
            int ex = localX + effect.col * 14 + 7;
            int ey = localY + effect.row * 14 + 7;

            if (effect.type == 7) {
                addSpriteFlagged(this.arrowSprite, ex, ey);
            }

            // Layer 0 effects are queued here and layer 1 effects in step 8; the depth sort
            // decides the final order. The tile cursor is painted at once, so it lies beneath
            // every queued sprite.
            if (effect.layer == 0 && effect.visible) {
                if (this.highlightMode == 1 && effect.type == 11) {
                    this.cursor.setAnimation(difficulty, 0);
                    // Draw tile cursor behind the effect
                    this.cursor.setPosition(
                            localX + effect.col * 14,
                            localY + effect.row * 14);
                    this.cursor.paint(currentGraphics);
                }
                addSpriteFlagged(effect.sprite, ex, ey);
            }
        }

        // --- 6. Draw Enemies ---
        bonusCount = this.enemies.size();
        while (--bonusCount >= 0) {
            Effect enemy;
            Vector segmentsVector = (enemy = (Effect) this.enemies.elementAt(bonusCount)).segments;
            int enemySpeed = enemy.moveProgress / 1000;

            // While frozen, every segment is drawn exactly on its cell.
            if (this.frozen) {
                enemySpeed = 0;
            }
            int i = segmentsVector.size();

            // Draw segments backwards (from tail to head)
            while (--i >= 0) {
                Creature segment = (Creature) segmentsVector.elementAt(i);

                // Segments anchor at the cell's horizontal centre and bottom edge, 14 px down,
                // unlike effects, which anchor at the cell centre.
                int dx = localX + segment.col * 14 + 7;
                int dy = localY + segment.row * 14 + 14;

                // Adjust position based on previous segment's offset (for smooth movement)
                if (i > 0) {
                    Creature previousSegment = (Creature) segmentsVector.elementAt(i - 1);

                    if (previousSegment.col < segment.col) {
                        dx -= enemySpeed;
                    } else if (previousSegment.col > segment.col) {
                        dx += enemySpeed;
                    }

                    if (previousSegment.row < segment.row) {
                        dy -= enemySpeed;
                    } else if (previousSegment.row > segment.row) {
                        dy += enemySpeed;
                    }
                } else {
                    // First segment is offset along the worm's direction
                    switch (enemy.direction) {
                        case 0:
                            dy += enemySpeed;
                            break;
                        case 1:
                            dy -= enemySpeed;
                            break;
                        case 2:
                            dx -= enemySpeed;
                            break;
                        case 3:
                            dx += enemySpeed;
                            break;
                    }
                }

                // Draw based on segment type
                switch (segment.type) {
                    case 65:
                        if (enemy.tailState == -1) {
                            addSpriteFlagged(enemy.tailSprite, dx, dy);
                        }
                        break;
                    case 67:
                        addSpriteFlagged(enemy.headSprite, dx, dy);
                        break;
                    default: // Body
                        // bonusCount is the worm's index here, so offsetTable needs a row for
                        // every worm; segments past index 2 use column 13 and those nearer the
                        // head use column 31.
                        if (i > 2) {
                            addSprite(enemy.bodySprite, offsetTable[bonusCount][13], dx, dy);
                        } else {
                            addSprite(enemy.bodySprite, offsetTable[bonusCount][31], dx, dy);
                        }
                        break;
                }
            }

            // Refresh the shared offset from the first worm, then draw this worm's trail
            tickInterval = ((Effect) this.enemies.elementAt(0)).moveProgress / 1000;
            Vector arrowVector = enemy.trail;

            int a = arrowVector.size();
            while (--a >= 0) {
                Creature arrow = (Creature) arrowVector.elementAt(a);

                int ax = localX + arrow.col * 14 + 7;
                int ay = localY + arrow.row * 14 + 14;

                this.addSpriteFlagged(enemy.trailSprite, ax, ay);
            }
        }

        // --- 7. Draw Moving Bonus Items ---
        if (this.bonusStage) {
            int e = this.bonusItems.size();

            while (--e >= 0) {
                Creature item = (Creature) this.bonusItems.elementAt(e);
                int itemX = localX + item.col * 14;
                int itemY = localY + item.row * 14;

                switch (item.type) {
                    case 81:
                        switch (this.direction) {
                            case 1:
                            case 2:
                            case 3:
                                itemX += 7;
                                itemY += 7;
                                addSpriteFlagged(item.sprite, itemX, itemY);
                                break;
                        }
                        break;

                    case 90:
                        switch (this.direction) {
                            case -1:
                                this.addSpriteFlagged(
                                        item.sprite,
                                        localX + item.col * 14,
                                        localY + item.row * 14);
                                break;
                            case 1:
                                this.addSpriteFlagged(
                                        item.sprite,
                                        localX + item.col * 14,
                                        localY + item.row * 14);
                                break;
                            case 2:
                                this.addSpriteFlagged(
                                        item.sprite,
                                        localX + item.col * 14 - tickInterval,
                                        localY + item.row * 14);
                                break;
                            case 3:
                                // An item in column 0 is skipped.
                                if (item.col > 0) {
                                    this.addSpriteFlagged(
                                            item.sprite,
                                            localX + item.col * 14 - tickInterval,
                                            localY + item.row * 14);
                                }
                                break;
                        }
                        break;

                    case 91:
                        int a;
                        switch (this.direction) {
                            case -1:
                                if (item.col < mapWidth) {
                                    this.addSpriteFlagged(
                                            item.sprite,
                                            localX + item.col * 14,
                                            localY + item.row * 14);
                                }
                                break;
                            case 2:
                                // a adds a 0–2 px vertical stagger: col 4 with offset 7 gives 11 %
                                // 3 = 2. It is only non-negative while col and the offset are.
                                a = (item.col + tickInterval) % 3;

                                if (item.col < mapWidth) {
                                    this.addSpriteFlagged(
                                            item.sprite,
                                            localX + item.col * 14 - tickInterval,
                                            localY + item.row * 14 + a); // a staggers the items vertically
                                }
                                break;
                            case 3:
                                a = (item.col + tickInterval) % 3;

                                if (item.col > 0) {
                                    this.addSpriteFlagged(
                                            item.sprite,
                                            localX + item.col * 14 - tickInterval,
                                            localY + item.row * 14 + a); // a staggers the items vertically
                                }
                                break;
                        }
                        break;

                    case 100:
                        this.addSpriteFlagged(
                                item.sprite,
                                localX + item.col * 14,
                                localY + item.row * 14);
                        break;
                }
            }
        }

        // --- 8. Draw Effects (After Enemies) ---
        Effect effect2 = (Effect) this.enemies.elementAt(0);

        bonusCount = effects.size();
        while (--bonusCount >= 0) {
            Creature ench = (Creature) effects.elementAt(bonusCount);
            int ex = localX + ench.col * 14 + 7;
            int ey = localY + ench.row * 14 + 7;

            if (ench.layer == 1 && ench.visible) {
                int e;
                int i;

                switch (ench.type) {
                    case 33:
                        segments = null;

                        e = ench.pathTimer;
                        i = ench.pathIndex;

                        // Check for sequence end/jump
                        if (e >= ench.path[i + 1]) {
                            i = i + 2;
                        }

                        // Wrap around to the start of the path
                        if (i >= ench.path.length) {
                            i = 0;
                        }

                        // Direction 0 moves up, 1 right, 2 down, 3 left by the shared sub-tile
                        // offset; this differs from the worm head's numbering in step 6.
                        switch (ench.path[i]) {
                            case 0:
                                ey -= tickInterval;
                                break;
                            case 1:
                                ex += tickInterval;
                                break;
                            case 2:
                                ey += tickInterval;
                                break;
                            case 3:
                                ex -= tickInterval;
                                break;
                        }
                        break;
                }
                addSpriteFlagged(ench.sprite, ex, ey);
            }
        }

        // --- 9. Final Draw Pass (Sorting and Flushing) ---
        byte t;

        // Sort by y position
        for (int c = 0; c < this.drawCount; c++) {
            int r = this.depths[this.drawIndex[c]];

            for (int e = c + 1; e < this.drawCount; e++) {
                int k = this.drawIndex[e];

                if (r > this.depths[k]) {
                    r = this.depths[k];

                    t = this.drawIndex[c];
                    this.drawIndex[c] = this.drawIndex[e];
                    this.drawIndex[e] = t;
                }
            }
        }

        // Draw Sorted Sprites
        for (int c = 0; c < this.drawCount; c++) {
            t = this.drawIndex[c];

            Sprite sprite = this.itemSprites[t];

            // A frame of -1 leaves the sprite's current frame as it is; flagged entries also get
            // their flag passed to setAnimation.
            if (this.spriteFrames[t] != -1) {
                if (this.spriteFlagged[t]) {
                    sprite.setAnimation(
                            this.spriteFrames[t],
                            this.spriteFlags[t]);
                } else {
                    sprite.setFrame(this.spriteFrames[t]);
                }
            }

            // spriteSizes holds the queued x and depths the queued y, as this call shows, so the
            // sort above orders by screen y and lower sprites paint over higher ones.
            sprite.setPosition(this.spriteSizes[t], this.depths[t]);
            sprite.paint(currentGraphics);
        }

        // --- 10. Draw Effect Overlays ---
        for (int c = effects.size();
             --c >= 0; ) {
            Creature effect = (Creature) effects.elementAt(c);
            int ex = localX + effect.col * 14 + 7;
            int ey = localY + effect.row * 14 + 7;

            if (effect.hasOverlay) {
                Sprite overlay = effect.overlay;
                // The overlay sits one cell above the effect; in rows 0 and 1 it is drawn with
                // flag 2, 7 px below the centre, so it stays on the board.
                if (effect.row > 1) {
                    overlay.setAnimation(frameTable[35][0], 0);
                    overlay.setPosition(ex, ey - 14);
                    overlay.paint(currentGraphics);
                } else {
                    overlay.setAnimation(frameTable[35][0], 2);
                    overlay.setPosition(ex, ey + 7);
                    overlay.paint(currentGraphics);
                }
            }
        }

        // --- 11. Draw Final Bonus Overlays ---
        if (this.bonusStage) {
            int e = this.bonusItems.size();

            while (--e >= 0) {
                Creature item = (Creature) this.bonusItems.elementAt(e);

                switch (item.type) {
                    case 101:
                        // counter moves the sprite right and up by that many cells, and the shared
                        // offset animates it between cells.
                        int speed = item.counter;

                        this.bonusSprite.setPosition(
                                localX + (item.col + speed) * 14 + 14 - tickInterval,
                                localY + (item.row) * 14 + 14);
                        this.bonusSprite.paint(currentGraphics);
                        item.sprite.setPosition(
                                localX + (item.col + speed) * 14 + 14 - tickInterval,
                                localY + (item.row - speed) * 14 + tickInterval);

                        item.sprite.paint(currentGraphics);
                        break;
                }

                // Type 80 covers two columns, so its overlay is shifted one cell right to centre
                // over it.
                if (item.hasOverlay) {
                    item.overlay.setPosition(
                            item.type == 80
                                    ? localX + item.col * 14 + 14
                                    : localX + item.col * 14,
                            localY + (item.row - 1) * 14);

                    item.overlay.paint(currentGraphics);
                }
            }
        }

        // --- 12. Draw Exit Marker ---
        if (this.exitSeen && !effect2.exiting) {
            int mx = localX + this.cursorCol * 14 + 7;
            int my = localY + this.centerRow * 14 - 7;

            // Near the top rows the marker is flipped and moved 28 px, two cells, down so it is
            // not drawn off the board.
            if (this.centerRow < 2) {
                this.markerSprite.transform = 2;
                my += 28;
            } else {
                this.markerSprite.transform = 0;
            }

            this.markerSprite.setPosition(mx, my);
            this.markerSprite.paint(currentGraphics);
        }

        // --- 13. Draw HUD ---
        Graphics g = currentGraphics;
        int w = Platform.getScreenWidth();
        Effect e = (Effect) this.enemies.elementAt(0);
        int totalEnemies = levelDurations[difficulty];
        // This is worm 0's segment count, shown as the counter; once it reaches
        // levelDurations[difficulty], the "/total" suffix is dropped.
        int killedEnemies = e.segments.size();

        killedEnemies = Math.max(0, killedEnemies);

        boolean abortedLevel = killedEnemies >= levelDurations[difficulty];

        int killsRemaining = killedEnemies;

        // In states 5 and 6, outside the bonus stage, the counter reads 0.
        if ((this.state == 6
                || this.state == 5)
                && !this.bonusStage) {
            killsRemaining = 0;
        }
        // The shift binds after the subtraction, so this centres the font in the back image:
        // height 15 and font 10 give (16 - 10) >> 1 = 3, never less than 1.
        int y = Math.max(1, this.backImage.getHeight() + 1 - this.cursorSprite2.getHeight() >> 1);

        if (!this.bonusStage) {
            this.cursorSprite2.drawString(
                    g,
                    Integer.toString(totalScore),
                    w,
                    y,
                    Graphics.RIGHT | Graphics.TOP);
        }

        int barHeight = this.barMiddle.getHeight();

        int progressBarW = w >> 1;
        // With w 240: half is 120, currentW 84, segW 21, startOffset 36.
        int currentW = progressBarW * 7 / 10;

        progressBarW = w >> 1;
        // The shift applies to the difference, centring the bar within the layout height.
        int progressBarY = this.getLayoutHeight() - barHeight >> 1;
        int segW = currentW / 4;
        int startOffset = (w >> 1) - currentW;

        if (this.bonusStage) {
            int mode = progressBarY + (this.barMiddle.getHeight() >> 1);

            // At difficulty 2 the boundary is half width plus (len0 - 3) minus (len1 - 3), with
            // the first term floored at 0 and the result at startOffset: lengths 10 and 6 with w
            // 240 give 120 + 7 - 3 = 124.
            if ((difficulty == 2
                    ? 1
                    : 0) != 0) {
                killsRemaining = Math.max(0, killedEnemies - 3);

                int x = ((Effect) this.enemies.elementAt(1)).segments.size();

                x = killsRemaining - (x - 3);
                progressBarW = Math.max(startOffset, progressBarW + x);

                int p;
                int fillStartX = progressBarW;
                for (p = fillStartX;
                     p > startOffset;
                     p -= this.barFill.getWidth()) {
                    g.drawImage(
                            this.barFill,
                            p,
                            mode,
                            Graphics.VCENTER | Graphics.RIGHT);
                }
                g.drawImage(
                        this.barStart,
                        startOffset,
                        mode,
                        Graphics.VCENTER | Graphics.RIGHT);
                g.drawImage(
                        this.barEnd,
                        fillStartX,
                        mode,
                        Graphics.VCENTER | Graphics.RIGHT);
            } else {
                killsRemaining = killedEnemies;
                // Each missing point below 4 moves the boundary one segW right: bonusTotal 1 gives
                // 120 + 3 * 21 = 183; totals above 4 move it left.
                progressBarW += (4 - Math.max(0, this.bonusTotal)) * segW;
            }

            int p =
                    progressBarW;

            for (; p < w - startOffset; p += this.barTile.getWidth()) {
                g.drawImage(
                        this.barTile,
                        p,
                        mode,
                        Graphics.VCENTER | Graphics.LEFT);
            }
            g.drawImage(
                    this.barCapRight,
                    w - startOffset,
                    mode,
                    Graphics.VCENTER | Graphics.LEFT);
            g.drawImage(
                    this.barMiddle,
                    progressBarW,
                    mode,
                    Graphics.VCENTER | Graphics.LEFT);
        }

        if (this.animState
                == defaultStates[difficulty]) {
            int i;

            int length = (w - startOffset >> 1) / 30;

            // The fill grows by length px per whole thousand of scoreLimit: w 240 gives (204 >> 1)
            // / 30 = 3, so a scoreLimit of 20000 fills 60 px; the division truncates first.
            int barFillLength = this.scoreLimit / 1000 * length;

            for (i = 0; i < barFillLength;
                 i += this.barFill.getWidth()) {
                g.drawImage(
                        this.barFill,
                        progressBarW - currentW + i,
                        progressBarY + (this.barMiddle.getHeight() >> 1),
                        Graphics.VCENTER | Graphics.LEFT);
            }
            g.drawImage(
                    this.barStart,
                    progressBarW - currentW,
                    progressBarY + (this.barMiddle.getHeight() >> 1),
                    Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(
                    this.barEnd,
                    progressBarW - currentW + barFillLength,
                    progressBarY + (this.barMiddle.getHeight() >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        } else if (!this.bonusStage) {
            g.drawImage(
                    this.backImage,
                    1,
                    (this.backImage.getHeight() >> 1) + 1,
                    Graphics.VCENTER | Graphics.LEFT);

            int scoreX = 3;
            int scoreY = y;
            int flags = Graphics.LEFT | Graphics.TOP;
            int x = killsRemaining;

            String prefix = "";
            // The target is hidden when completeCheat or exitSeen is set, or the count has reached
            // it.
            String suffix =
                    completeCheat
                            || this.exitSeen
                            || abortedLevel
                            ? ""
                            : ("/" + totalEnemies);
            this.cursorSprite2.drawString(
                    g,
                    prefix + x + suffix,
                    scoreX + this.backImage.getWidth(),
                    scoreY,
                    flags);
        }

        // --- 14. Draw Score Pop-ups ---
        if (!bonusStage) {
            int i = bullets.size();

            while (--i >= 0) {
                Creature shot = (Creature) bullets.elementAt(i);
                int bx = localX + shot.col * 14 + 7;
                int by = localY + shot.row * 14;

                int yOffset;

                // Pop-ups drift 2 px per thousand of counter: 5000 gives 10 px. In the top three
                // rows they start 42 px below the cell so they stay on screen.
                if (shot.row < 3) {
                    // Near the top: text is drawn below the cell and rises as the counter grows
                    yOffset = by + 42 - (((shot.counter / 1000)) << 1);
                } else {
                    // Elsewhere: text is drawn above the cell and sinks as the counter grows
                    yOffset = by - 56 + ((shot.counter / 1000) << 1);
                }

                // e is still worm 0 from the HUD step; while it exits, only pop-ups at indices
                // divisible by 3 are drawn.
                if (e.exiting) {
                    // Only every third pop-up is shown
                    if (i % 3 == 0) {
                        this.cursorSprite2.drawString(
                                currentGraphics,
                                "+" + shot.points,
                                bx,
                                yOffset,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // A multiplier above 1 is shown with the alternate font
                    if (shot.multiplier > 1) {
                        this.altFrame.drawString(
                                currentGraphics,
                                "+" + shot.multiplier + "x" + shot.points,
                                bx,
                                yOffset,
                                Graphics.HCENTER | Graphics.TOP);
                    } else {
                        this.cursorSprite2.drawString(
                                currentGraphics,
                                "+" + shot.points,
                                bx,
                                yOffset,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
        }

        // --- 15. Outline around the first worm's cell ---
        if (this.isSlow) {
            int offsetX = localX;
            int offsetY = localY;

            g.setColor(0xFFF59B);

            e = (Effect) this.enemies.elementAt(0);

            // The point count passed is half the array length, so each pathPoints entry holds x,y
            // pairs; animFrame must index a row of pathPoints.
            Localizer.drawPolyline(
                    g,
                    offsetX + e.col * 14,
                    offsetY + e.row * 14,
                    pathPoints[this.animFrame],
                    0,
                    pathPoints[this.animFrame].length >> 1);
        }
    }
}
