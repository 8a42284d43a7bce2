/*
 * Runs one play session of a grid-based snake game. It loads a stage's sprites and images, reads a
 * level stream into a tile map and an occupancy grid, and steps the snakes, items and boss
 * encounters every frame. It then paints the board through a y-sorted sprite queue with a HUD on
 * top. tick drives everything: state 0 is play and the other states are message dialogs, and a
 * value left in nextState is applied by dispatchAction at the start of the next tick, which builds
 * that dialog's text. The static grid, tileMap, mapWidth and mapHeight are shared by tryOccupy,
 * applyEvent, removeTile and isPathBlocked, which read and write cells as [column][row]. The
 * constructor must run first, then loadStage steps 0, 1 and 2, and only then tick and paint;
 * progress goes to and from a record named progress in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Progress, the occupancy grids and the level tables are static and so are shared by every
 * instance, while sprites, tile lists and the dialog belong to the instance that loaded them.
 */
public final class MenuManager {
   /**
    * Drifts toward 500 while the player's head is in the right half of the map and toward 0
    * otherwise, by the frame's elapsed time; paintBoard turns it into a horizontal scroll of up to
    * half the board width.
    */
   private int cameraX;
   /**
    * Vertical counterpart of cameraX, driven by whether the head is in the lower half of the map;
    * loadLevel starts it at 500, the bottom end.
    */
   private int panY;
   /**
    * Bit mask of the keypad keys currently down, kept by handleKey; a release clears only this
    * mask.
    */
   private int keysHeld;
   /**
    * Bit mask of keys pressed since the last resetInput. tick clears a key's bit after acting on
    * it, so a tap released between two frames is still seen exactly once.
    */
   private int keysPressed;
   /**
    * Raw key code delivered by handleKey for event type 3, or -1 when none is waiting; tick
    * compares it with 1, 9, 13 and 23 depending on the state.
    */
   private int pendingKey = -1;
   /**
    * Current screen: 0 is play, the other values are dialogs whose texts dispatchAction builds.
    * tick, paint and updateSound all branch on it.
    */
   private int state;
   /**
    * -1 means no change is pending. Any other value makes the next tick call dispatchAction, which
    * copies it into state, and that tick does nothing else.
    */
   private int nextState;
   private int elapsedTotal;
   /**
    * The dialog on screen, or null when none is open; tick passes elapsed time to it and handleKey
    * passes keys to it, even during play.
    */
   private Menu menu;
   /**
    * Set by enableSkip. It turns on the cheat keys in tick, adds 10000 to itemCount for every
    * apple, and makes saveProgress return without writing.
    */
   private static boolean cheatsEnabled;
   /**
    * Set by pause, restart and resumeGame so that the next tick calls updateSound once and the
    * right sound starts again.
    */
   private boolean needsRedraw;
   private static Random random = new Random();
   private ShadowFont highlightFont;
   private ShadowFont altFont;
   /**
    * While true, paint draws nothing. tick sets it whenever it releases the stage's resources on
    * the way out of a dialog, and loadStage step 0 clears it.
    */
   private boolean dirty;
   /**
    * Best total reached in mirrored mode; dispatchAction raises it for state 3 and it is stored
    * with progress.
    */
   private static int debugBestScore;
   /**
    * Filled by loadStage step 0. buildMenu uses entry 0 as the results title and entry 5 as the
    * prefix of the total score line.
    */
   private String[] labels;
   /**
    * Dialog texts fetched in loadStage step 0; message is shown in state 7 and caption in state 8.
    */
   private String message;
   private String caption;
   private String hint;
   /**
    * title is followed by the slot score in the results dialog, hint is the other line of that
    * dialog on the group map, and timeUpText heads the mirrored intro.
    */
   private String title;
   private String timeUpText;
   private String labelText;
   private String detailText;
   private String hintText;
   private String newRecordPrefix;
   private String recordPrefix;
   private String titlePrefix;
   private String loseText;
   private String statusText;
   /**
    * Switches on a separate mode: loadLevel opens one fixed map stream instead of mapIds, no boss
    * is set up, levelTime and itemCount stop counting, the exit is never placed, and any collision
    * ends the run at once.
    */
   public static boolean mirrored;
   /**
    * Two rows of snake sprite sequences, row 0 for the player and row 1 for the second snake.
    * updateHeadSequences picks head columns by heading, phase, fast and blinking; setupUnit uses
    * columns 13, 14 and 15 for body, tail and trail; and paintBoard uses column 31 for segments
    * near the head. -1 marks columns that row 1 does not use.
    */
   private static final byte[][] unitSequences = new byte[][]{{0, 1, 3, 4, 5, 6, 7, 19, 20, 21, 8, 10, 9, 22, 22, 44, 25, 26, 27, 28, 33, 34, 35, 15, 16, 36, 37, 38, 39, 41, 40, 43}, {12, 32, 14, 14, 14, 32, 12, -1, -1, -1, -1, -1, -1, 29, 29, 31, -1, -1, -1, -1, -1, -1, -1, 15, 16, -1, -1, -1, -1, -1, -1, 29}};
   /**
    * Passed to every SpriteLoader.loadSprite call made here.
    */
   private ImageBank itemList = new ImageBank();
   /**
    * only boardFrameIds[4] is read in tick, as the tileMap limit for eating
    */
   private static final int[] boardFrameIds = new int[]{44, 45, 47, 46, 4};
   /**
    * Counts down by elapsed time during play. Each time it reaches 0, the marker, the cursor and
    * every snake's head and tail animation step one frame, updateEnemies runs, and the timer
    * restarts at 80.
    */
   private int animationTimer;
   /**
    * Sprite data for the tile sprites and for the board frame, border and floor sequences, loaded
    * in loadStage step 1.
    */
   private SpriteData background;
   private Sprite[] tileSprites;
   /**
    * One sprite reused for every frame piece, border piece and floor cell; each draw sets its
    * sequence and position first.
    */
   private Sprite boardSprite;
   /**
    * Backs the cursor sprite that outlines cells about to be hit on boss stages; its sequence is
    * chosen from difficulty, limited to 3.
    */
   private SpriteData cursorGraphic;
   private Sprite cursor;
   /**
    * Sprite data shared by ordinary tiles, burst effects, the exit marker and the hint overlays.
    */
   private SpriteData moveGraphic;
   private Sprite markerSprite;
   private SpriteData arrowGraphic;
   /**
    * Sprite data for every snake head, body, tail and trail piece.
    */
   private SpriteData snakeGraphic;
   /**
    * Indexed by difficulty: the fill colour behind the board, used by loadLevel and paintBoard.
    */
   private static int[] backgroundColors = new int[]{49152, 171709, 16777215, 15814687, 16777215};
   /**
    * Indexed by difficulty; only entries 1 and 2 are drawn, as a rectangle at the board's edge.
    */
   private static int[] outlineColors = new int[]{49152, 10874879, 10598604, 15814687, 16777215};
   /**
    * Drawn on each kind 7 tile in paintBoard; loadStage step 1 takes its sequence from offsetTable
    * for the difficulty.
    */
   private Sprite arrowSprite;
   /**
    * Counts down once per apple eaten, starting from 5. Once it has gone below 0, the next food
    * placement puts a special item instead of an apple and restores 5, so six apples lead to one
    * special.
    */
   private int specialCooldown;
   /**
    * The boss stages put the hint overlay on kind 8 tiles while this is above 0 and on apples once
    * it reaches 0.
    */
   private int powerTimer;
   /**
    * Sequence for arrowSprite, indexed by difficulty.
    */
   private static final int[] offsetTable = new int[]{32, 45, 22, 80, 87};
   /**
    * Indexed by tile kind. A row with one entry is used at every difficulty, a row with five has
    * one entry per difficulty, and -1 means no sequence. Row 35, entry 0, is the hint overlay
    * drawn above highlighted items.
    */
   private static final byte[][] stepTable = new byte[][]{{-1}, {-1}, {-1}, {-1}, {0}, {5}, {30, 41, 20, 63, 85}, {28, 40, 18, 61, 83}, {3}, {4}, {8}, {35, 50, 10, 67, 90}, {-1}, {17}, {36, 58, 13, 72, 91}, {37, 49, 14, 74, 92}, {15}, {-1}, {-1}, {-1}, {-1}, {13}, {14}, {15}, {16}, {17}, {27, 39, 6, 60, 82}, {12}, {24}, {26, 38, 25, 59, 81}, {31}, {32}, {33}, {0, 1, 2, 3, 3}, {99}, {98}};
   /**
    * Second sequence for each tile kind, shaped like stepTable. updateEnemies switches a tile to
    * it once the first sequence has played out or a snake reaches it, and applyEvent uses it for
    * opened doors.
    */
   private static final byte[][] altStepTable = new byte[][]{{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {31, 44, 21, 64, 86}, {29, 43, 19, 62, 84}, {-1}, {-1}, {-1}, {34, 48, 9, 66, 89}, {-1}, {16}, {46, 94, 1, 73, 93}, {-1, -1, -1, -1, -1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {27, 39, 6, 60, 82}, {12}, {-1}, {-1, -1, -1, -1, -1}, {-1}, {-1}, {-1}, {-1, -1, -1, -1, -1}, {-1}, {-1}};
   private int attemptCount;
   /**
    * Exit cell read from a type 26 map record; loadLevel sets both to -1 before reading, and
    * flipAll swaps them in landscape.
    */
   private int exitX;
   private int exitY;
   /**
    * two exit cells as {x, y}; the -1 entries match no map cell until they are set
    *
    * A value of -1 means no exit cell has been set yet. The check at the end of updateEnemies
    * relies on this.
    */
   private byte[][] cellMarks = new byte[][]{{-1, -1, -1}, {-1, -1, -1}};
   /**
    * Five-step cycle, 0 to 4, advanced by updateEnemies whenever frameTimer runs out. It drives
    * the kind 11 tiles, and in phase 1 paintBoard draws a cursor behind them.
    */
   private int cyclePhase;
   private int frameTimer;
   /**
    * loopFrame for kind 11 sequences, indexed by difficulty.
    */
   private static final byte[] repeatCounts = new byte[]{3, 3, 3, 3, 3};
   /**
    * Number of food items still to place; tick places at most one per tick. loadLevel sets 1 when
    * the map has no apple, placing the exit adds 10, and a kind 4 tile adds 3.
    */
   private int pendingFood;
   /**
    * Every item, hazard and effect on the board as a Creature whose type is its tile kind. addTile
    * appends kinds 15 and 16 and puts all others at the front, and loadLevel reorders the initial
    * list.
    */
   private Vector tiles = new Vector();
   private Vector scorePopups = new Vector();
   /**
    * Counts apples placed from the map or by tick; loadLevel asks for a first apple only when the
    * map supplied none.
    */
   private int applesSpawned;
   /**
    * Body segments still owed to the player. While it is above 0, a cell step keeps the tail
    * instead of dropping it.
    */
   private int growthPending;
   /**
    * Set when the run is lost during a cell step; that step then opens state 3.
    */
   private boolean failed;
   /**
    * Tile ids per cell, indexed [column][row] and read from the level stream. Values of 4 and
    * above make the cell solid when the grid is built, and a value of exactly 4 is a breakable
    * cell that paintBoard draws live every frame.
    */
   private static byte[][] tileMap;
   /**
    * Occupancy code per cell, indexed [column][row]. 0 and negative values are open and 1 is wall
    * or snake body. Most items store their tile kind plus 3, which applyEvent subtracts again when
    * a snake enters the cell.
    */
   private static byte[][] grid;
   /**
    * Rewritten by tick each time an apple is placed; the computer snake compares neighbouring
    * entries to steer toward that apple.
    */
   private byte[][] appleDistances;
   /**
    * Entry 0 is the player, added first by loadLevel; map records of types 17 to 20 add more after
    * it.
    */
   private Vector snakes = new Vector();
   /**
    * Index into every per-difficulty table here. It also picks which boss routine a boss level
    * runs.
    */
   public static int difficulty;
   /**
    * Level index into mapIds, LevelNames.ids, stageBestScores and bestScores; stored with
    * progress.
    */
   public static int currentLevel;
   /**
    * Stage within the current level, an index into mapIds[currentLevel]. completeLevel increments
    * it, so after a finish it is one past the stage just played until state 9 moves on.
    */
   private static int stage;
   /**
    * One more than the index of the highest level the player may start. completeLevel raises it
    * when the level just below it is finished.
    */
   public static int unlockedLevels = 1;
   /**
    * slotIds holds one score per difficulty and slotTable the level and stage it belongs to.
    * loadLevel adds the score when both match the stage being loaded, and resetAll sets every
    * slotTable entry to -1 so nothing matches.
    */
   private static int[] slotIds = new int[5];
   private static int[][] slotTable = new int[5][2];
   /**
    * Accumulated play time outside mirrored mode; stored with progress.
    */
   private static int levelTime;
   /**
    * Count of apples eaten outside mirrored mode; stored with progress.
    */
   private static int itemCount;
   /**
    * Set by completeLevel on level stepEnds[3]; stored with progress.
    */
   private static boolean bossReached;
   /**
    * Map stream ids, one row per level and one entry per stage. initTables replaces this first
    * table with the four groups laid end to end.
    */
   private static int[][] mapIds = new int[][]{{524292}, {589825, 589826}, {589827, 589828, 589829}, {589830, 589831, 589832, 589833}, {589834, 589835, 589836, 589837, 589838}, {589839}, {524292}, {589825, 589826}, {589827, 589828, 589829}, {589830, 589831, 589832, 589833}, {589834, 589835, 589836, 589837, 589838}, {589839}, {524292}, {589825, 589826}, {589827, 589828, 589829}, {589830, 589831, 589832, 589833}, {589834, 589835, 589836, 589837, 589838}, {589839}, {524292}, {589825, 589826}, {589827, 589828, 589829}, {589830, 589831, 589832, 589833}, {589834, 589835, 589836, 589837, 589838}, {589839}};
   /**
    * One best score per stage, shaped like mapIds by initTables; dispatchAction raises an entry in
    * state 9 when it is beaten.
    */
   private static int[][] stageBestScores;
   /**
    * Four six-row groups of the same shape; initTables copies them in this order, so row r of
    * group g becomes level g * 6 + r.
    */
   private static final int[][] baseMapIds = new int[][]{{524292}, {589825, 589826}, {589827, 589828, 589829}, {589830, 589831, 589832, 589833}, {589834, 589835, 589836, 589837, 589838}, {589839}};
   private static final int[][] altMapIds = new int[][]{{589857}, {589858, 589859}, {589860, 589861, 589862}, {589863, 589864, 589865, 589866}, {589867, 589868, 589869, 589870, 589871}, {589872}};
   private static final int[][] thirdMapIds = new int[][]{{589841}, {589842, 589843}, {589844, 589845, 589846}, {589847, 589848, 589849, 589850}, {589851, 589852, 589853, 589854, 589855}, {589856}};
   private static final int[][] fourthMapIds = new int[][]{{589873}, {589874, 655360}, {655361, 655362, 655363}, {655364, 655365, 655366, 655367}, {655368, 655369, 655370, 655371, 655372}, {655373}};
   /**
    * Length of the player's path when it entered the exit; completeLevel turns it into stars and
    * buildMenu shows it as the third tally.
    */
   private int exitLength;
   /**
    * Sized when the class loads from the 24-row mapIds declared above, before initTables
    * replaces that table, so it stays 24 long whatever getStepLimit() later returns.
    *
    * Holds one entry per level, in the same order as mapIds.
    */
   public static byte[] bestScores = new byte[mapIds.length];
   /**
    * Each group has six rows starting at the matching stepOffsets entry, so these are the last
    * rows of the first four groups, 5, 11, 17 and 23.
    *
    * stepEnds[3] selects the level that spawns the second special item variant
    */
   private static byte[] stepEnds = new byte[]{5, 11, 17, 23, -1};
   /**
    * First level of each six-level group in mapIds. getStepLimit adds up the gaps, which comes to
    * the last entry, 24.
    */
   public static final byte[] stepOffsets = new byte[]{0, 6, 12, 18, 24};
   /**
    * Only difficulty 0 has a stream id here. When the loaded map matches it, the results dialog
    * shows only the hint and slot score, the record check is skipped, paint shows no dialog in
    * state 9, and the HUD draws the score bar.
    */
   private static int[] groupMapIds = new int[]{589824, -1, -1, -1, -1};
   /**
    * True on boss levels, and also once setupUnit configures a second snake from the map. It hides
    * the score and length counter, switches the HUD to the boss bar and skips the record check.
    */
   private boolean bonusStage;
   private SpriteData assets;
   private Sprite bonusSprite;
   /**
    * Four fixed cells, {x, y}, for the difficulty 3 boss parts. Its length also marks where those
    * fixed parts end and the falling rocks begin in bossParts.
    */
   private static final byte[][] bonusSpawns = new byte[][]{{5, 18}, {9, 18}, {12, 3}, {2, 3}};
   /**
    * Boss hits left. loadLevel starts it at 4, each boss routine lowers it after a hit, and the
    * stage ends through completeLevel when it reaches 0.
    */
   private int bossHealth;
   /**
    * Set when the powered snake hits the boss, or when a flash ends on a boss level. The boss
    * routines then play its hit animation and take one point of health.
    */
   private boolean bossLeaving;
   /**
    * Incremented each time the difficulty 0 boss spawns minions; an even count spawns a row of
    * five, an odd count scattered minions.
    */
   private int spawnCount;
   /**
    * -1 while no row is chosen. The difficulty 1 boss sets it to a row from 1 to mapHeight - 1 and
    * sweeps along rows bossRow and bossRow - 1.
    */
   private int bossRow;
   /**
    * Current boss step. bossPhaseTimer moves it on every 3000 units of elapsed time, some phases
    * move it on themselves, and each difficulty wraps it differently; -1 is the difficulty 1
    * defeat sequence.
    */
   private int bossPhase;
   private Vector bossParts = new Vector();
   /**
    * Counts down on boss stages, only on ticks where foodTimer has run out. When it expires
    * bossPhase moves on by one and it restarts at 3000; phases that must wait keep resetting it to
    * 3000.
    */
   private int bossPhaseTimer;
   /**
    * Set to 30000 by loadLevel and read only for the length of the score bar on the group map.
    */
   private int scoreLimit;
   /**
    * Twenty-five bytes stored and restored with progress and cleared by resetAll.
    */
   private static byte[][] spawnGrid = new byte[5][5];
   /**
    * Four flags, stored and restored with progress and cleared by resetAll.
    */
   private static boolean[] bonusCollected = new boolean[new int[]{-1, -1, -1, -1}.length];
   private Sprite[] slots = new Sprite[20];
   /**
    * While set, no snake changes cell and no grid effects are applied. The difficulty 1 boss sets
    * it during its defeat sequence, and loadLevel clears it.
    */
   private boolean frozen;
   /**
    * Running score of the current stage. loadLevel resets it, addScore raises it, and it is stored
    * with progress.
    */
   private static int score;
   /**
    * Score at the start of the current stage; resumeGame puts it back before reloading.
    */
   private int stageStartScore;
   /**
    * Tallies for the results dialog: totalGrowth rises by the apple multiplier for each apple and
    * by 1 for each kind 34 item, and kills by 1 for each breakable cell the player eats or a flash
    * clears.
    */
   private int totalGrowth;
   private int kills;
   private int playTime;
   /**
    * HUD images loaded in loadStage step 2: backImage sits behind the length counter, and the bar
    * pieces form the boss bar and the score bar.
    */
   private Image backImage;
   private Image barMiddle;
   private Image barEnd;
   private Image barStart;
   private Image barFill;
   private Image barCapRight;
   private Image barTile;
   /**
    * Board size in pixels, 14 per cell, set by computePixels.
    */
   private int levelWidth;
   private int levelHeight;
   /**
    * Set in loadStage step 2 and cleared by releaseResources, restart and clearResetFlag;
    * releaseResources only frees assets while it is set.
    */
   private static boolean gameInProgress;
   /**
    * Path length needed before the exit appears, per difficulty; completeLevel also measures the
    * star thresholds from it. It has four entries.
    */
   private static final byte[] targetLengths;
   /**
    * Set once the exit tile is placed. It hides the length target, keeps food off the exit column
    * just above the exit, and turns on the exit marker.
    */
   private boolean exitPlaced;
   private SnakeMenuScreen hud;
   /**
    * Result icons, with iconB chosen by difficulty; fillImage and emptyImage draw earned and
    * missing stars.
    */
   private Image iconA;
   private Image iconB;
   private Image iconC;
   private Image fillImage;
   private Image emptyImage;
   /**
    * Movement, food placement and boss updates run only once this has reached 0. loadLevel starts
    * it at 1000, and during play only a type 3 key of 9 raises it again, so after the first wait
    * the block runs on every tick.
    */
   private int foodTimer;
   /**
    * 14 by 19 cells in portrait and 19 by 14 in landscape, set by loadLevel from the screen shape.
    */
   private static int mapWidth;
   private static int mapHeight;
   private static boolean landscape;
   private static int screenWidth;
   private static int screenHeight;
   /**
    * Sequence to use for each tile sprite once the map is transposed, indexed by the tile sprite's
    * own index; flipAll reads one entry per tile sprite.
    */
   private static final byte[] spriteFlips;
   private ShadowFont frameStyle;
   /**
    * Off-screen picture of the background, floor, frame and tiles, built by loadLevel and created
    * again only when its size changes.
    */
   private Image boardImage;
   public static boolean finished;
   /**
    * Last line of the intro text, set by loadLevel: a fixed text on boss levels, otherwise a text
    * formatted with the target length.
    */
   private String levelText;
   /**
    * One {x, y} row per kind 11 tile in the map. Rows hold -1 until updateEnemies records where
    * each of those tiles sits.
    */
   private byte[][] blockedCells;
   /**
    * Top left of the playing area inside boardImage; paintBoard adds the scroll offset to it.
    */
   private int boardOriginX;
   private int boardOriginY;
   /**
    * One random floor sequence per 14 px screen cell, painted only when the frame art does not
    * cover the screen.
    */
   private byte[][] floorMap;
   /**
    * Stream id of the loaded map, compared with groupMapIds[difficulty].
    */
   private int mapId;
   /**
    * shakeTimer counts down a shake started by shakeScreen. While it is above 0, shakeX and shakeY
    * hold random offsets from 0 to shakeStrength - 1, which paintBoard adds to the board.
    */
   private int shakeTimer;
   private int shakeX;
   private int shakeY;
   private int shakeStrength;
   /**
    * True while the difficulty 0 boss is about to appear, so paintBoard outlines its four cells
    * instead of drawing it.
    */
   private boolean bossSpawning;
   /**
    * Stars earned this stage, 0 to 3; starTotal sums them over the level.
    */
   private int filledSlots;
   private int starTotal;
   /**
    * Draw queue filled by paintBoard each frame and flushed in y order. drawIndex holds positions
    * into the parallel arrays and is the part that gets sorted. Every array holds 285 entries, so
    * no frame may queue more.
    */
   private int drawCount;
   private Sprite[] queuedSprites;
   private short[] queuedY;
   private short[] queuedX;
   private byte[] queuedSequences;
   private byte[] drawIndex;
   private byte[] spriteFlags;
   private boolean[] spriteFlagged;
   /**
    * aiMode 0 steers greedily toward the apple and 1 wanders toward the side named by turnLeft.
    * directionForward records which rotation the last turn used, so a forced turn can go the other
    * way.
    */
   private int aiMode;
   private boolean directionForward;
   private boolean turnLeft;
   /**
    * Set when a dialog returns to play. paint clears it the next time a dialog is drawn, and
    * updateSound skips the dialog sound while it is set.
    */
   private boolean firstFrame = true;
   /**
    * Rows of alternating x and y offsets; paintBoard draws the row at flashFrame as a polyline at
    * the player's cell while a flash runs.
    */
   private static final int[][] waveTable;
   private int flashFrame;
   private boolean flashing;
   private int flashTimer;
   /**
    * Strings stored at the end of the progress record and appended here by loadProgress.
    */
   private static Vector eventQueue;
   /**
    * A flag kept in the progress record.
    */
   private static boolean savedFlag;
   private boolean reloading;

   static {
      byte[][] cellPairs = new byte[][]{{1, 1}, {2, 2}, {3, 2}, {4, 0}, {4, 3}, {9, 0}, {9, 1}, {9, 2}, {10, 1}, {10, 4}, {13, 0}, {14, 2}, {15, 2}, {16, 1}, {16, 4}, {19, 0}, {20, 1}, {21, 1}, {21, 3}, {22, 0}};
      targetLengths = new byte[]{13, 18, 23, 28};
      mapWidth = 14;
      mapHeight = 19;
      // The screen size is read once when the class loads; loadLevel reads it again for every
      // stage.
      screenWidth = Platform.getWidth();
      screenHeight = Platform.getHeight();
      spriteFlips = new byte[]{0, 1, 3, 2, 4, 8, 8, 9, 5, 6, 13, 11, 12, 10, 16, 17, 14, 15, 18, 22, 21, 20, 19, 23, 25, 24, 26, 30, 29, 28, 27, 31, 34, 35, 32, 33, 38, 39, 36, 37, 42, 41, 40, 43};
      waveTable = new int[][]{{105, -276, 152, -255, 99, -217, 145, -163, 63, -150, 36, -98, 52, -175, 90, -180, 47, -210}, {117, -267, 96, -214, 140, -152, 66, -149, 97, -112, 38, -66, 28, -20, 28, -76, 61, -117, 33, -167, 87, -167, 70, -254}, {159, -252, 109, -202, 127, -175, 69, -128, 89, -63, 0, 0, 67, -67, 30, -147, 104, -173, 68, -193, 95, -241}, {55, -227, 112, -170, 99, -118, 48, -111, 85, -73, 7, -49, 6, 0, -3, 0, -11, -56, 33, -83, 19, -115, 67, -139}, {81, -122, 115, -70, 21, -69, 60, -41, 8, 0, -6, 0, 7, -37, -10, -74, 77, -97}, {-24, -35, 20, -17, 10, 0, -7, 0}};
      eventQueue = new Vector();
   }

   /**
    * initTables runs before loadProgress because loadProgress fills stageBestScores row by row and
    * the row sizes come from initTables. The seven draw queue arrays are created together with the
    * same 285 slots.
    */
   public MenuManager(ShadowFont frameStyle, ShadowFont altFont, ShadowFont highlightFont, SnakeMenuScreen hud) {
      new Vector();
      new Vector();
      initTables();
      loadProgress();
      this.frameStyle = frameStyle;
      this.hud = hud;
      this.altFont = altFont;
      this.highlightFont = highlightFont;
      this.queuedSprites = new Sprite[285];
      this.queuedY = new short[285];
      this.queuedX = new short[285];
      this.queuedSequences = new byte[285];
      this.drawIndex = new byte[285];
      this.spriteFlags = new byte[285];
      this.spriteFlagged = new boolean[285];
   }

   // Concatenates the four sprite id groups into one table, with the matching level name ids.
   private static void initTables() {
      // getStepLimit returns 24, and the four groups of six rows fill exactly that many, with
      // index ending at 24. Each LevelNames group table must therefore hold six ids.
      mapIds = new int[getStepLimit()][];
      LevelNames.ids = new int[getStepLimit()];
      stageBestScores = new int[getStepLimit()][];
      int index = 0;

      int group;
      int k;
      for(group = 0; group < baseMapIds.length; ++group) {
         mapIds[index] = new int[baseMapIds[group].length];
         stageBestScores[index] = new int[baseMapIds[group].length];

         for(k = 0; k < baseMapIds[group].length; ++k) {
            mapIds[index][k] = baseMapIds[group][k];
         }

         // Level name ids are concatenated the same way, so LevelNames.ids[level] lines up with
         // mapIds[level].
         LevelNames.ids[index] = LevelNames.baseIds[group];
         ++index;
      }

      for(group = 0; group < altMapIds.length; ++group) {
         mapIds[index] = new int[altMapIds[group].length];
         stageBestScores[index] = new int[altMapIds[group].length];

         for(k = 0; k < altMapIds[group].length; ++k) {
            mapIds[index][k] = altMapIds[group][k];
         }

         LevelNames.ids[index] = LevelNames.altIds[group];
         ++index;
      }

      for(group = 0; group < thirdMapIds.length; ++group) {
         mapIds[index] = new int[thirdMapIds[group].length];
         stageBestScores[index] = new int[thirdMapIds[group].length];

         for(k = 0; k < thirdMapIds[group].length; ++k) {
            mapIds[index][k] = thirdMapIds[group][k];
         }

         LevelNames.ids[index] = LevelNames.thirdIds[group];
         ++index;
      }

      for(group = 0; group < fourthMapIds.length; ++group) {
         mapIds[index] = new int[fourthMapIds[group].length];
         stageBestScores[index] = new int[fourthMapIds[group].length];

         for(k = 0; k < fourthMapIds[group].length; ++k) {
            mapIds[index][k] = fourthMapIds[group][k];
         }

         LevelNames.ids[index] = LevelNames.fourthIds[group];
         ++index;
      }

   }

   private void randomizeGrid() {
      // One cell per 14 pixels of screen, plus one in each direction to cover a partly visible
      // edge cell; a 240 by 320 screen gives 18 by 23 cells.
      this.floorMap = new byte[Platform.getWidth() / 14 + 1][Platform.getHeight() / 14 + 1];

      for(int col = 0; col < this.floorMap.length; ++col) {
         for(int row = 0; row < this.floorMap[col].length; ++row) {
            // randomInt(3) + 52 picks sequence 52, 53 or 54, and about one cell in twenty is then
            // replaced with 55.
            this.floorMap[col][row] = (byte)(randomInt(3) + 52);
            if(randomInt(100) < 5) {
               this.floorMap[col][row] = 55;
            }
         }
      }

   }

   private int getCutoffHeight() {
      // Used as the top margin above the board and in the floor tile check; a layout height of 21
      // gives 21 * 3 / 4 = 15.
      return this.getLayoutHeight() * 3 / 4;
   }

   // Stacks the bounds of three board frame animations and checks them against the screen size.
   private boolean needsFloorTiles() {
      // bounds holds x, y, width and stacked height: the width comes from the first frame piece
      // and the height is the sum of three pieces.
      int[] bounds = new int[4];
      int offset = 0;
      if(landscape) {
         offset = 4;
      }

      // An offset of 4 selects the alternate set of board frame animations when landscape is set.
      this.boardSprite.setSequence(boardFrameIds[1] + offset);
      int[] frame = this.boardSprite.getAnchor(0);
      bounds[0] = frame[0];
      bounds[1] = frame[1];
      bounds[2] = frame[2];
      int height = 0 + frame[3];
      this.boardSprite.setSequence(boardFrameIds[3] + offset);
      height += this.boardSprite.getAnchor(0)[3];
      this.boardSprite.setSequence(boardFrameIds[2] + offset);
      bounds[3] = height + this.boardSprite.getAnchor(0)[3];
      // Floor tiles are needed when the frame art is narrower or shorter than the screen.
      // Otherwise they are needed when half of what the frame height leaves after the board is
      // below the cutoff: a stacked height of 290 over a 19-row board (266 px) leaves 24 >> 1 =
      // 12, below a cutoff of 15.
      if(bounds[2] < Platform.getWidth()) {
         return true;
      } else if(bounds[3] < Platform.getHeight()) {
         return true;
      } else if(bounds[3] - mapHeight * 14 >> 1 < this.getCutoffHeight()) {
         return true;
      } else {
         return false;
      }
   }

   private static byte[][] transpose(byte[][] source) {
      // Every row is copied using the width of row 0, so the input must be rectangular; a 14 by 19
      // array comes back 19 by 14.
      byte[][] result = new byte[source[0].length][source.length];

      for(int row = 0; row < source.length; ++row) {
         for(int col = 0; col < source[row].length; ++col) {
            result[col][row] = source[row][col];
         }
      }

      return result;
   }

   private void flipCreatures(Vector creatures) {
      // Each call also swaps x and y in both cellMarks entries, whatever list it is given.
      byte firstCol = this.cellMarks[0][0];
      byte firstRow = this.cellMarks[0][1];
      this.cellMarks[0][0] = firstRow;
      this.cellMarks[0][1] = firstCol;
      byte secondCol = this.cellMarks[1][0];
      byte secondRow = this.cellMarks[1][1];
      this.cellMarks[1][0] = secondRow;
      this.cellMarks[1][1] = secondCol;

      // Every creature in the list swaps its x and y; a few kinds also change shape or position.
      for(int i = 0; i < creatures.size(); ++i) {
         Creature creature = (Creature)creatures.elementAt(i);
         int oldCol = creature.x;
         int oldRow = creature.y;
         creature.x = oldRow;
         creature.y = oldCol;
         switch(creature.type) {
         // A kind 6 door covers its cell and the one below. After transposition it lies across two
         // columns, so it becomes kind 7, whose second cell is to the right and is marked 10.
         case 6:
            creature.type = 7;
            creature.sprite.setSequence(stepTable[creature.type][difficulty]);
            grid[creature.x + 1][creature.y] = 10;
            break;
         // A kind 7 door likewise becomes kind 6, whose second cell is below and is marked 9.
         case 7:
            creature.type = 6;
            creature.sprite.setSequence(stepTable[creature.type][difficulty]);
            grid[creature.x][creature.y + 1] = 9;
            break;
         case 33:
            // data holds (direction, count) pairs, and only the direction at each even index
            // changes. Up and left swap (0 and 3) and right and down swap (1 and 2), which is what
            // swapping the axes does to a step.
            byte[] cells = creature.data;

            for(int c = 0; c < cells.length; c += 2) {
               switch(cells[c]) {
               case 0:
                  cells[c] = 3;
                  break;
               case 1:
                  cells[c] = 2;
                  break;
               case 2:
                  cells[c] = 1;
                  break;
               case 3:
                  cells[c] = 0;
               }
            }

            creature.data = cells;
            break;
         // Difficulty 1 boss parts are placed again from mapWidth, which loadLevel has already
         // changed for landscape: the head at the last column and the part at list index i at
         // mapWidth - 2 + i.
         case 90:
            creature.x = mapWidth - 1;
            break;
         case 91:
            creature.x = mapWidth - 2 + i;
            break;
         // The first four difficulty 3 parts take their old row minus one as their new column.
         case 100:
            if(i < bonusSpawns.length) {
               creature.x = oldRow - 1;
            }
         }
      }

   }

   // Mirrors the board along its diagonal, together with everything placed on it.
   private void flipAll() {
      int i;
      // Tile sprite i takes sequence spriteFlips[i], so the tile art matches the transposed layout
      // while tileMap keeps the same ids.
      for(i = 0; i < this.tileSprites.length; ++i) {
         this.tileSprites[i].setSequence(spriteFlips[i]);
      }

      tileMap = transpose(tileMap);
      this.appleDistances = transpose(this.appleDistances);
      // Grid is transposed before any creature list is flipped, because flipCreatures writes marks
      // into grid at the already swapped coordinates; flipping the lists first would let this
      // transpose move those marks off their creatures.
      grid = transpose(grid);
      // i holds exitX for a moment so the two exit values can be swapped.
      i = this.exitX;
      this.exitX = this.exitY;
      this.exitY = i;

      Snake snake;
      for(i = 0; i < this.snakes.size(); ++i) {
         snake = (Snake)this.snakes.elementAt(i);
         // Cell and pixel positions swap in the same way, and the snake's path and trail pieces go
         // through flipCreatures.
         int first = snake.cellX;
         int second = snake.cellY;
         snake.cellX = second;
         snake.cellY = first;
         first = snake.pixelX;
         second = snake.pixelY;
         snake.pixelX = second;
         snake.pixelY = first;
         this.flipCreatures(snake.path);
         this.flipCreatures(snake.trail);
         // Headings change like steps: 0 (row + 1) and 3 (column + 1) swap, as do 1 (row - 1) and
         // 2 (column - 1).
         switch(snake.heading) {
         case 0:
            snake.heading = 3;
            break;
         case 1:
            snake.heading = 2;
            break;
         case 2:
            snake.heading = 1;
            break;
         case 3:
            snake.heading = 0;
         }
      }

      this.flipCreatures(this.scorePopups);
      this.flipCreatures(this.bossParts);
      this.flipCreatures(this.tiles);
   }

   /**
    * Turning the mode on resets difficulty and score to 0; turning it off leaves both
    * unchanged.
    */
   public static void setMirrored(boolean enabled) {
      mirrored = enabled;
      if(enabled) {
         difficulty = 0;
         score = 0;
      }

   }

   public static boolean isMirrored() {
      return mirrored;
   }

   public static boolean isGameInProgress() {
      return gameInProgress;
   }

   public static int getMirrorOffset() {
      // Returns 3 until step 2 of loadStage sets gameInProgress, and 0 from then on.
      return gameInProgress?0:3;
   }

   public static byte indexOf(byte[] values, int value) {
      // Scans from the end, so with duplicates the last index wins: indexOf({4, 7, 4}, 4) gives 2,
      // and a value not present gives -1.
      int index = values.length;

      do {
         --index;
         if(index < 0) {
            return -1;
         }
      } while(values[index] != value);

      return (byte)index;
   }

   /**
    * Stores one portal end: its cell goes in cellMarks[mark] with 0 in the third entry, the grid
    * gets 32 (kind 29 plus 3, which applyEvent handles as a portal), and a kind 29 tile is added.
    * mark must be 0 or 1.
    */
   private void markCell(int mark, int col, int row) {
      this.cellMarks[mark][0] = (byte)col;
      this.cellMarks[mark][1] = (byte)row;
      this.cellMarks[mark][2] = 0;
      grid[col][row] = 32;
      this.addTile(29, col, row, null);
   }

   /**
    * Steps 0, 1 and 2 are meant to run in that order; any other value does nothing.
    */
   public final void loadStage(int step) {
      this.reloading = false;
      if(step == 0) {
         // Step 0 fetches every dialog text for the stage and starts the level's star count again.
         this.clearText();
         this.title = Platform.getText(68);
         this.hint = Platform.getText(70);
         this.labelText = "\\n" + Platform.getText(83) + " ";
         this.timeUpText = Platform.getText(64) + this.labelText;
         String suffix = "\\n" + Platform.getText(65) + " ";
         // Uses currentLevel as an index, so the level must be chosen before step 0 runs.
         this.detailText = Platform.getText(LevelNames.ids[currentLevel]) + suffix;
         this.hintText = Platform.getText(66);
         this.newRecordPrefix = Platform.getText(84) + " ";
         this.recordPrefix = Platform.getText(82) + " ";
         this.titlePrefix = Platform.getText(67) + "\\n\\n";
         this.loseText = Platform.getText(85);
         Platform.getText(69);
         this.statusText = Platform.getText(71);
         // finished and dirty are cleared so paint draws again.
         finished = false;
         this.dirty = false;
         // Progress is saved before score is cleared, so the stored value is the previous one.
         saveProgress();
         score = 0;
         this.labels = new String[]{Platform.getText(72), Platform.getText(77), Platform.getText(78), Platform.getText(79), Platform.getText(76), Platform.getText(75) + " "};
         this.message = Platform.getText(80);
         this.caption = Platform.getText(81);
         this.starTotal = 0;
      } else if(step == 1) {
         // A load failure is swallowed and the field keeps its earlier value, which is null if
         // nothing was loaded before.
         try {
            this.snakeGraphic = SpriteLoader.loadSprite(655374, false, this.itemList);
            this.background = SpriteLoader.loadSprite(655375, false, this.itemList);
            this.cursorGraphic = SpriteLoader.loadSprite(655376, false, this.itemList);
            this.moveGraphic = SpriteLoader.loadSprite(720896, false, this.itemList);
            this.arrowGraphic = SpriteLoader.loadSprite(720899, false, this.itemList);
         } catch (Exception ignored) {
         }

         // markerSprite marks the exit and arrowSprite sits on kind 7 tiles; boardSprite and the
         // cursor get their sequences when they are drawn.
         this.markerSprite = new Sprite(this.moveGraphic);
         this.markerSprite.setSequence(97);
         this.boardSprite = new Sprite(this.background);
         this.cursor = new Sprite(this.cursorGraphic);
         this.arrowSprite = new Sprite(this.moveGraphic);
         this.arrowSprite.setSequence(offsetTable[difficulty]);
      } else if(step == 2) {
         // HUD and results images; releaseResources is what drops them again.
         this.backImage = Platform.loadImage(393218);
         this.barMiddle = Platform.loadImage(393219);
         this.barEnd = Platform.loadImage(393220);
         this.barStart = Platform.loadImage(393221);
         this.barFill = Platform.loadImage(393222);
         this.barCapRight = Platform.loadImage(393223);
         this.barTile = Platform.loadImage(393224);
         int[] iconIds = new int[]{393227, 393228, 393229, 393230};
         this.iconA = Platform.loadImage(393225);
         // iconIds has four entries, so difficulty must be 0 to 3 here, although offsetTable in
         // step 1 accepts 0 to 4.
         this.iconB = Platform.loadImage(iconIds[difficulty]);
         this.iconC = Platform.loadImage(393226);
         this.fillImage = Platform.loadImage(393231);
         this.emptyImage = Platform.loadImage(458752);
         // The snake list is emptied here, and loadLevel refills it, adding the player first.
         this.snakes.removeAllElements();
         // gameInProgress is set before the level loads, and nextState 1 opens the stage intro on
         // the first tick.
         gameInProgress = true;
         this.nextState = 1;
         // This check reads boardSprite, which is only created in step 1, so step 1 must run
         // before step 2.
         if(this.needsFloorTiles()) {
            this.randomizeGrid();
         }

         // When the frame does not cover the screen, loadLevel paints the floor map made by
         // randomizeGrid into the board image, so that map must exist first.
         this.loadLevel(true);
         // Input gathered while loading is dropped.
         this.resetInput();
         Platform.finishLoading();
      }

   }

    /**
     * Builds the results dialog for state 6. On the group map it has two rows, the hint and the
     * slot score. Otherwise it has three tally rows with icons, the total score, an optional
     * best-score row and a row of three stars.
     */
    private void buildMenu() {
        boolean isDefaultState = (this.mapId == groupMapIds[difficulty]);
        this.menu = new Menu();
        this.menu.init(1, (isDefaultState ? 2 : 6), 3);
        this.menu.setFonts(this.frameStyle, this.frameStyle, this.frameStyle);
        this.menu.setTitle(this.labels[0], (Image) null, 3);

        if (isDefaultState) {
            this.menu.setItem(0, 1, this.hint, (Image[]) null, 0);
            this.menu.setItem(1, 1, new StringBuffer().append(this.title).append(" ").append(slotIds[difficulty]).toString(), (Image[]) null, 0);
        } else {
            Image tallest = iconA;
            if (iconB.getHeight() > iconA.getHeight()) {
                tallest = iconB;
            }
            if (iconC.getHeight() > tallest.getHeight()) {
                tallest = iconC;
            }

            // Each tally row has three columns, the icon, the count and the points, with widths
            // -1, -1 and 100.
            int[] columnWidths = {-1, -1, 100};
            int[] columnAligns = {2, 2, 6};

            Image[] iconsA = {tallest, null, null};
            Image[] iconsB = {tallest, null, null};
            Image[] iconsC = {tallest, null, null};

            // Each tally shows its count and its points. Bonus is worth 500, kills 250 and exitLength
            // 1000, so a bonus of 3 reads "x3" and "1500".
            String[] growthTally = {null, new StringBuffer().append("x").append(totalGrowth).toString(), Integer.toString(totalGrowth * 500)};
            String[] killTally = {null, new StringBuffer().append("x").append(kills).toString(), Integer.toString(kills * 250)};
            String[] exitTally = {null, new StringBuffer().append("x").append(exitLength).toString(), Integer.toString(exitLength * 1000)};

            menu.setColumnRow(0, columnWidths, columnAligns, growthTally, iconsA);
            menu.setColumnRow(1, columnWidths, columnAligns, killTally, iconsB);
            menu.setColumnRow(2, columnWidths, columnAligns, exitTally, iconsC);

            this.menu.setItem(3, 1, new StringBuffer().append(this.labels[5]).append(Integer.toString(score)).toString(), (Image[]) null, 0);

            int[] slotWidths = new int[]{50, -1, -1, -1, 50};
            int[] slotAnchors = {0, 3, 3, 3, 0};
            Image[] slotImages = new Image[]{null, this.emptyImage, this.emptyImage, this.emptyImage, null};
            // Stars fill from the left: with filledSlots 2, columns 1 and 2 get fillImage and
            // column 3 keeps emptyImage, while columns 0 and 4 are 50-wide spacers.
            for (int k = 0; k < this.filledSlots; ++k) {
                slotImages[k + 1] = this.fillImage;
            }

            // The best-score row is added only when a best score exists and slotTable holds
            // the current level and the previous stage. It pushes the slot row down from row 4 to
            // row 5.
            if (slotIds[difficulty] <= 0 || (slotTable[difficulty][0] != currentLevel) || slotTable[difficulty][1] != stage - 1) {
                menu.setColumnRow(4, slotWidths, slotAnchors, null, slotImages);
            } else {
                menu.setItem(4, 1, new StringBuffer().append(this.title).append(" ").append(Integer.toString(slotIds[difficulty])).toString(), (Image[]) null, 0);
                menu.setColumnRow(5, slotWidths, slotAnchors, null, slotImages);
            }

            iconsA[0] = iconA;
            iconsB[0] = iconB;
            iconsC[0] = iconC;
        }
        // The dialog is 80% of the screen width and at most 90% of the height left after two soft
        // key bars: on a 240 by 320 screen with 20 px soft keys it is 192 wide and at most 252
        // tall.
        int menuWidth = (Platform.getWidth() << 3) / 10;
        int menuHeight = Platform.getHeight() - (Platform.getSoftKeyHeight() << 1);
        menuHeight = menuHeight * 9 / 10;
        int measuredHeight = this.menu.measureHeight(menuWidth, menuHeight);
        this.menu.setSize(menuWidth, measuredHeight);
    }

    /**
     * Applies a pending state change. It builds the dialog for nextState, then makes that the
     * current state and clears nextState and input. State 4 also reloads the level, and states 3
     * and 9 may store a new record.
     */
    private void dispatchAction() {
        // one-based level number for display, taken before the switch
        int levelNumber = stage + 1;
        switch (nextState) {
            case 0:
                // State 0 is play, which has no dialog.
                this.clearText();
                break;
            case 6:
                // On a boss level no results dialog is built; tick then moves on to state 9
                // without waiting for a key.
                if (!this.bonusStage) {
                    this.buildMenu();
                }
                break;
            case 7:
                this.showText(this.message);
                break;
            case 8:
                this.showText(this.caption);
                break;
            case 1: {
                // Mirrored mode shows the best total instead of the stage intro.
                if (mirrored) {
                    this.showText(new StringBuffer().append(this.timeUpText).append(debugBestScore).toString());
                    break;
                }
                // The intro reads the level name, the stage number out of the level's stage count,
                // the stored best for this stage unless it is a boss level, and levelText; stage 0
                // of a three-stage level reads 1/3.
                this.showText((new StringBuffer().append(this.detailText).append(levelNumber).append("/").append(mapIds[currentLevel].length).append(this.bonusStage ? "" : new StringBuffer().append("\\n").append(this.labelText).append(stageBestScores[currentLevel][stage]).toString()).append("\\n").append(this.levelText).toString()));
                break;
            }
            case 2: {
                this.showText(this.hintText);
                break;
            }
            case 3: {
                if (mirrored) {
                    String recordText = new StringBuffer().append(this.newRecordPrefix).append(score).toString();
                    // In debug mode debugBestScore holds the best total. Only a strictly higher
                    // total replaces it and is saved, so a tie keeps the old record text.
                    if (score <= debugBestScore) {
                        recordText = new StringBuffer().append(this.recordPrefix).append(score).append(this.labelText).append(debugBestScore).toString();
                    } else {
                        debugBestScore = score;
                        saveProgress();
                    }
                    this.showText(new StringBuffer().append(this.titlePrefix).append(recordText).toString());
                    break;
                }
                // Outside mirrored mode a loss shows one fixed text.
                this.showText(this.loseText);
                break;
            }
            case 4: {
                // The stage is rebuilt before its intro is shown, so a retry after the tutorial
                // and a move to the next stage both start from a fresh board.
                loadLevel(true);
                this.showText(new StringBuffer().append(this.detailText).append(levelNumber).append("/").append(mapIds[currentLevel].length).append(this.bonusStage ? "" : new StringBuffer().append(this.labelText).append(stageBestScores[currentLevel][stage]).toString()).append("\\n").append(this.levelText).toString());
                break;
            }
            case 5: {
                this.showText(this.statusText);
                break;
            }
            case 9: {
                // On a boss level or the group map no record check happens and the dialog from
                // state 6 stays.
                if ((this.bonusStage) || (this.mapId == groupMapIds[difficulty])) {
                    break;
                }
                String recordText = new StringBuffer().append(this.newRecordPrefix).append(score).toString();
                // stage was already incremented by completeLevel, so stage - 1 is the stage just
                // finished; only a strictly higher score replaces its stored best and is saved.
                if (score <= stageBestScores[currentLevel][stage - 1] || this.mapId == groupMapIds[difficulty]) {
                    recordText = new StringBuffer().append(this.recordPrefix).append(score).append(this.labelText).append(stageBestScores[currentLevel][stage - 1]).toString();
                } else {
                    stageBestScores[currentLevel][stage - 1] = score;
                    saveProgress();
                }
                this.showText(recordText);
            }
        }
        // The state switches only after the dialog is built, so the code above still sees the
        // previous state.
        state = nextState;
        nextState = -1;
        resetInput();
    }

    /**
     * Advances the session by one frame of elapsed time and returns a code for the caller. It
     * returns 0 normally, 1 when a type 3 key of 9 arrives during play, 3 after the finish dialog,
     * 4 after state 8, and 5 when the player quits from the loss dialog.
     */
    public final int tick(int elapsed) {
        // any state other than play flags AppState.needsRepaint every frame
        if (state != 0) {
            AppState.needsRepaint = true;
        }
        // The first time level 0 is entered outside mirrored mode, the tutorial message (state 7)
        // opens at once and the flag is set, so it shows only once until resetAll clears the flag.
        if (!mirrored && currentLevel == 0 && !Settings.tutorialShown) {
            Settings.tutorialShown = true;
            nextState = 7;
            dispatchAction();
            resetInput();
            updateSound();
            return 0;
        }
        // The dialog keeps animating even while play runs underneath.
        if (menu != null) {
            menu.update(elapsed);
        }
        // A pending state change takes the whole tick.
        if (nextState != -1) {
            dispatchAction();
            return 0;
        }
        // firstFrame starts true; while it is false the screen is refreshed every tick
        if (needsRedraw || !firstFrame) {
            updateSound();
            needsRedraw = false;
        }
        this.elapsedTotal += elapsed;
        update: switch (state) {
            case 0:
                {
                    // A type 3 key of 9 during play restarts the food delay and returns 1 without
                    // running the frame.
                    if (pendingKey == 9) {
                        foodTimer = 1000;
                        resetInput();
                        return 1;
                    }
                    // With cheats on, key 5 (or a type 3 key of 1) adds 100000 items, # adds time,
                    // keys 0, 1, 3 and 7 complete the stage with rising lengths, key 9 unlocks
                    // every level and * is swallowed. Only keysPressed bits are cleared, so a held
                    // 1, 3, 7 or 9 still steers below in the same tick.
                    if (cheatsEnabled) {
                        if ((keysHeld & 0x10) != 0 || (keysPressed & 0x10) != 0 || pendingKey == 1) {
                            itemCount += 100000;
                            keysPressed &= ~0x10;
                        }
                        if ((keysHeld & 0x800) != 0 || (keysPressed & 0x800) != 0) {
                            if (!mirrored) {
                                levelTime += 3600000;
                            }
                            keysPressed &= ~0x800;
                            resetInput();
                        }
                        if ((keysHeld & 0x20) != 0 || (keysPressed & 0x20) != 0) {
                            if (!mirrored) {
                                // completeLevel is called with exitLength set relative to
                                // targetLengths[difficulty]; for a base of L these four keys use
                                // L, L + 1, L + 6 and L + 11
                                exitLength = targetLengths[difficulty];
                                completeLevel();
                            }
                            keysPressed &= ~0x20;
                        }
                        if ((keysHeld & 0x40) != 0 || (keysPressed & 0x40) != 0) {
                            if (!mirrored) {
                                exitLength = targetLengths[difficulty] + 1;
                                completeLevel();
                            }
                            keysPressed &= ~0x40;
                        }
                        if ((keysHeld & 0x80) != 0 || (keysPressed & 0x80) != 0) {
                            if (!mirrored) {
                                exitLength = targetLengths[difficulty] + 5 + 1;
                                completeLevel();
                            }
                            keysPressed &= ~0x80;
                        }
                        if ((keysHeld & 0x100) != 0 || (keysPressed & 0x100) != 0) {
                            if (!mirrored) {
                                exitLength = targetLengths[difficulty] + 10 + 1;
                                completeLevel();
                            }
                            keysPressed &= ~0x100;
                        }
                        if ((keysHeld & 0x200) != 0 || (keysPressed & 0x200) != 0) {
                            if (!mirrored) {
                                // Every level becomes selectable at once.
                                unlockedLevels = getStepLimit();
                            }
                            keysPressed &= ~0x200;
                        }
                        if ((keysHeld & 0x400) != 0 || (keysPressed & 0x400) != 0) {
                            keysPressed &= ~0x400;
                        }
                    }
                    // steering of the player's snake, only near a cell boundary
                    Snake player = (Snake) snakes.elementAt(0);
                    // Steering is read only while the snake is less than 6000 into the 14000 units
                    // of its current cell, or at 14000 or more, and only while it has not stopped
                    // at the exit. canTurn allows one turn per cell, and the cell step sets it
                    // again.
                    if ((player.distance < 6000 || player.distance >= 14000) && !player.stopped) {
                        // Keys 9, 7, 3 and 1 aim at a corner. On a vertical heading (0 or 1) they
                        // take that corner's horizontal part, and on a horizontal heading (2 or 3)
                        // its vertical part. Key 9 gives 3 or 0, key 7 gives 2 or 0, key 3 gives 3
                        // or 1, and key 1 gives 2 or 1. Heading 0 moves to row + 1, 1 to row - 1,
                        // 2 to column - 1 and 3 to column + 1.
                        if ((keysHeld & 0x200) != 0 || (keysPressed & 0x200) != 0) {
                            if (player.canTurn) {
                                switch (player.heading) {
                                    case 0:
                                        player.heading = 3;
                                        break;
                                    case 1:
                                        player.heading = 3;
                                        break;
                                    case 2:
                                        player.heading = 0;
                                        break;
                                    case 3:
                                        player.heading = 0;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x200;
                        }
                        if ((keysHeld & 0x100) != 0 || (keysPressed & 0x100) != 0) {
                            if (player.canTurn) {
                                switch (player.heading) {
                                    case 0:
                                        player.heading = 2;
                                        break;
                                    case 1:
                                        player.heading = 2;
                                        break;
                                    case 2:
                                        player.heading = 0;
                                        break;
                                    case 3:
                                        player.heading = 0;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x100;
                        }
                        if ((keysHeld & 0x80) != 0 || (keysPressed & 0x80) != 0) {
                            if (player.canTurn) {
                                switch (player.heading) {
                                    case 0:
                                        player.heading = 3;
                                        break;
                                    case 1:
                                        player.heading = 3;
                                        break;
                                    case 2:
                                        player.heading = 1;
                                        break;
                                    case 3:
                                        player.heading = 1;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x80;
                        }
                        if ((keysHeld & 0x40) != 0 || (keysPressed & 0x40) != 0) {
                            if (player.canTurn) {
                                switch (player.heading) {
                                    case 0:
                                        player.heading = 2;
                                        break;
                                    case 1:
                                        player.heading = 2;
                                        break;
                                    case 2:
                                        player.heading = 1;
                                        break;
                                    case 3:
                                        player.heading = 1;
                                        break;
                                    default:
                                        break;
                                }
                                player.canTurn = false;
                            }
                            keysPressed &= ~0x40;
                        }
                        // Keys 2, 8, 4 and 6 set headings 1, 0, 2 and 3, each refused when it
                        // would reverse the snake: key 2 is ignored while heading 0, key 8 while
                        // heading 1, key 4 while heading 3 and key 6 while heading 2.
                        if ((keysHeld & 4) != 0 || (keysPressed & 4) != 0) {
                            if (player.heading != 0 && player.canTurn) {
                                player.heading = 1;
                                player.canTurn = false;
                            }
                            keysPressed &= ~4;
                        }
                        if ((keysHeld & 8) != 0 || (keysPressed & 8) != 0) {
                            if (player.heading != 1 && player.canTurn) {
                                player.heading = 0;
                                player.canTurn = false;
                            }
                            keysPressed &= ~8;
                        }
                        if ((keysHeld & 1) != 0 || (keysPressed & 1) != 0) {
                            if (player.heading != 3 && player.canTurn) {
                                player.heading = 2;
                                player.canTurn = false;
                            }
                            keysPressed &= ~1;
                        }
                        if ((keysHeld & 2) != 0 || (keysPressed & 2) != 0) {
                            if (player.heading != 2 && player.canTurn) {
                                player.heading = 3;
                                player.canTurn = false;
                            }
                            keysPressed &= ~2;
                        }
                        // Key 5 does nothing in play; its bit is only cleared.
                        if ((keysHeld & 0x10) != 0 || (keysPressed & 0x10) != 0 || pendingKey == 1) {
                            keysPressed &= ~0x10;
                        }
                    }
                    // while flashing, the rest of play is frozen: the break at the end of this
                    // block leaves the state switch every frame. The flash steps one entry every
                    // 80 and ends when flashFrame reaches the last index of waveTable
                    if (flashing) {
                        flashTimer -= elapsed;
                        if (flashTimer < 0) {
                            flashFrame++;
                            flashTimer = 80;
                            if (flashFrame >= waveTable.length - 1) {
                                flashFrame = 0;
                                flashing = false;
                                // The end of the flash shakes the board for 400 units at strength
                                // 4.
                                shakeScreen(400, 4);
                                if (bonusStage) {
                                    bossLeaving = true;
                                }
                                // when the flash ends, kind 14 and 33 tiles are removed and a
                                // tile 15 is added at their cell; kind 14 also clears its tileMap
                                // entry. Going backwards keeps removeElementAt from skipping an
                                // element, and other kinds are passed over by the continue
                                int itemIndex = tiles.size();
                                while (--itemIndex >= 0) {
                                    Creature item = (Creature) tiles.elementAt(itemIndex);
                                    int kind = item.type;
                                    int itemX = item.x;
                                    int itemY = item.y;
                                    switch (kind) {
                                        case 14:
                                            tileMap[itemX][itemY] = 0;
                                            break;
                                        case 33:
                                            break;
                                        default:
                                            continue;
                                    }
                                    grid[itemX][itemY] = 0;
                                    tiles.removeElementAt(itemIndex);
                                    addTile(15, itemX, itemY, null);
                                }
                                // Every cell whose tileMap value is exactly 4 is also cleared and
                                // counted. The score is then added once with the count as
                                // multiplier, so three cells add 750 points and one pop-up reading
                                // 3x250.
                                int cleared = 0;
                                int column = mapWidth;
                                while (--column >= 0) {
                                    int row = mapHeight;
                                    while (--row >= 0) {
                                        if (4 == tileMap[column][row]) {
                                            tileMap[column][row] = 0;
                                            grid[column][row] = 0;
                                            cleared++;
                                            kills++;
                                        }
                                    }
                                }
                                Snake leader = (Snake) snakes.elementAt(0);
                                addScore(250, leader.cellX, leader.cellY, cleared);
                            }
                        }
                        break;
                    }
                    if (!mirrored) {
                        levelTime += elapsed;
                    }
                    playTime += elapsed;
                    boolean hitWall = false;
                    // Head sequences are chosen before the animation step below, so a new heading
                    // or phase is shown on this frame.
                    updateHeadSequences();
                    // pop-up timers lose elapsed * 45 per frame, capped at 14000, the same rate as
                    // a normal snake step; elapsed 50 costs 2250. Going from the end keeps removal
                    // from shifting pop-ups not yet visited
                    int fade = Math.min(14000, elapsed * 45);
                    for (int popupIndex = scorePopups.size() - 1; popupIndex >= 0; popupIndex--) {
                        Creature popup = (Creature) scorePopups.elementAt(popupIndex);
                        popup.countdown -= fade;
                        if (popup.countdown < 0) {
                            scorePopups.removeElementAt(popupIndex);
                        }
                    }
                    // frameTimer in updateEnemies loses only the elapsed time of ticks where this
                    // timer runs out. With 50-unit frames that is 50 every second tick, so its
                    // 3000 cycle lasts about 6000 units.
                    animationTimer -= elapsed;
                    if (animationTimer <= 0) {
                        markerSprite.advance();
                        cursor.advance();
                        for (int animIndex = snakes.size() - 1; animIndex >= 0; animIndex--) {
                            Snake animated = (Snake) snakes.elementAt(animIndex);
                            animated.headAnimation.advance();
                            animated.tailAnimation.advance();
                        }
                        animationTimer = 80;
                        // The frame call passes false, so moving arrows do not step here; they
                        // move only on cell steps.
                        updateEnemies(elapsed, false);
                    }
                    foodTimer -= elapsed;
                    if (foodTimer <= 0) {
                        placeFood: {
                            if (pendingFood > 0) {
                                // One random cell is tried per tick. It must be free and must not
                                // be the exit cell or, once the exit is placed, the cells two and
                                // three rows above it.
                                int foodX = randomInt(mapWidth);
                                int foodY = randomInt(mapHeight);
                                if ((foodX != exitX || foodY != exitY) && (!exitPlaced || foodX != exitX || foodY != exitY - 2)
                                        && (!exitPlaced || foodX != exitX || foodY != exitY - 3) && grid[foodX][foodY] == 0) {
                                    // The cell is then pulled in to 1 .. size - 2 so the 3x3 check
                                    // stays inside the grid; from here on the clamped cell is
                                    // checked and used, which may differ from the random one.
                                    int cellX = Math.min(Math.max(foodX, 1), mapWidth - 2);
                                    int cellY = Math.min(Math.max(foodY, 1), mapHeight - 2);
                                    // the food needs a free 3x3 area around it
                                    for (int dx = -1; dx < 2; dx++) {
                                        byte[] gridColumn = grid[cellX + dx];
                                        for (int dy = -1; dy < 2; dy++) {
                                            if (gridColumn[cellY + dy] != 0) {
                                                break placeFood;
                                            }
                                        }
                                    }
                                    boolean applesOnly = false;
                                    // On the difficulty 2 boss stage only apples appear.
                                    if (bonusStage && difficulty == 2) {
                                        applesOnly = true;
                                    }
                                    // a special item takes the apple's place when specialCooldown
                                    // has gone negative, and the cooldown is reloaded to 5. Which
                                    // of the two variants appears depends on whether the current
                                    // level is stepEnds[3], which is 23
                                    if (specialCooldown < 0 && !applesOnly && !mirrored) {
                                        specialCooldown = 5;
                                        if (currentLevel == stepEnds[3]) {
                                            grid[cellX][cellY] = 12;
                                            addTile(9, cellX, cellY, null);
                                        } else {
                                            grid[cellX][cellY] = 11;
                                            addTile(8, cellX, cellY, null);
                                        }
                                    } else {
                                        // An apple is grid code 16 and tile kind 13.
                                        grid[cellX][cellY] = 16;
                                        applesSpawned++;
                                        addTile(13, cellX, cellY, null);
                                        // distance of every cell to the new apple
                                        int column = mapWidth;
                                        while (--column >= 0) {
                                            byte[] distances = appleDistances[column];
                                            // appleDistances holds the Chebyshev distance max(|dx|,
                                            // |dy|) to the newest apple: for an apple at (5, 5)
                                            // the cell (2, 7) gets 3. Values are stored as bytes,
                                            // so a distance above 127 would wrap negative
                                            int distanceX = Math.abs(cellX - column);
                                            int row = mapHeight;
                                            while (--row >= 0) {
                                                distances[row] = (byte) Math.max(distanceX, Math.abs(cellY - row));
                                            }
                                        }
                                        pendingFood--;
                                    }
                                }
                            }
                        }
                        // On boss stages the phase timer runs down here, and when it expires
                        // bossPhase moves on by one.
                        if (bonusStage) {
                            bossPhaseTimer -= elapsed;
                            if (bossPhaseTimer < 0) {
                                bossPhase++;
                                bossPhaseTimer = 3000;
                            }
                        }
                        // timeLeft counts down a snake's fast or powered period, and below 2333
                        // the head blinks. Phase 1 lasts until the head animation's last frame and
                        // then gives 7000 units of phase 2. When that time runs out, phase 2 goes
                        // to phase 3, which returns to 0 at its animation's end.
                        for (int timedIndex = snakes.size() - 1; timedIndex >= 0; timedIndex--) {
                            Snake timed = (Snake) snakes.elementAt(timedIndex);
                            int timeLeft = timed.timeLeft;
                            if (timeLeft > 0) {
                                timed.timeLeft = timeLeft - elapsed;
                                if (timeLeft < 2333) {
                                    timed.blinking = true;
                                }
                            } else {
                                timed.blinking = false;
                            }
                            if (timed.fast && timeLeft <= 0) {
                                timed.fast = false;
                            }
                            if (timed.phase == 1) {
                                if (timed.headAnimation.frame >= timed.headAnimation.frameCount - 1) {
                                    timed.phase = 2;
                                    timed.timeLeft = 7000;
                                }
                                timed.stepTimer = 250;
                                // Each phase change here leaves the whole update, so on that tick
                                // no snake moves and the shake is not updated; while any snake is
                                // in phase 1 or 3 the board stands still.
                                break update;
                            }
                            if (timed.phase == 3) {
                                if (timed.headAnimation.frame >= timed.headAnimation.frameCount - 1) {
                                    timed.phase = 0;
                                }
                                break update;
                            }
                            if (timed.phase == 2 && timeLeft <= 0) {
                                timed.phase = 3;
                                break update;
                            }
                        }
                        // Snakes are processed from the last one down to the player.
                        int snakeIndex = snakes.size();
                        while (--snakeIndex >= 0) {
                            Snake snake = (Snake) snakes.elementAt(snakeIndex);
                            int stepTimer = snake.stepTimer - elapsed;
                            if (stepTimer < 0) {
                                // An expired stepTimer is reloaded with 250, or while fast with
                                // four times the frame time but at least 500.
                                stepTimer = snake.fast ? Math.max(elapsed << 2, 500) : 250;
                            }
                            snake.stepTimer = stepTimer;
                            // Travel per tick is speed * 225 / 100 * elapsed, capped at one cell.
                            // That is 45 per unit normally and 33 while fast (15 * 225 / 100
                            // truncates to 33), so a 50-unit frame covers 2250 or 1650 of the
                            // 14000 a cell takes.
                            int speed = 20;
                            if (snake.fast) {
                                speed = 15;
                            }
                            int step = Math.min(14000, speed * 225 / 100 * elapsed);
                            // Only the player's snake moves the camera and its own pixel position.
                            if (snakeIndex == 0) {
                                int headX = ((Creature) snake.path.elementAt(0)).x;
                                int headY = ((Creature) snake.path.elementAt(0)).y;
                                if (headX >= mapWidth / 2) {
                                    cameraX += elapsed;
                                    if (cameraX > 500) {
                                        cameraX = 500;
                                    }
                                } else {
                                    cameraX -= elapsed;
                                    if (cameraX < 0) {
                                        cameraX = 0;
                                    }
                                }
                                if (headY >= mapHeight / 2) {
                                    panY += elapsed;
                                    if (panY > 500) {
                                        panY = 500;
                                    }
                                } else {
                                    panY -= elapsed;
                                    if (panY < 0) {
                                        panY = 0;
                                    }
                                }
                                int targetX = headX * 14;
                                int targetY = headY * 14;
                                int pixelX = snake.pixelX;
                                int pixelY = snake.pixelY;
                                // Each axis moves toward the head cell by step and is clamped at
                                // the target so it never passes it. Because step is normally far
                                // larger than 14 pixels, the position lands on the target in one
                                // tick.
                                if (targetX > pixelX) {
                                    pixelX += step;
                                    if (targetX < pixelX) {
                                        pixelX = targetX;
                                    }
                                }
                                if (targetX < pixelX) {
                                    pixelX -= step;
                                    if (targetX > pixelX) {
                                        pixelX = targetX;
                                    }
                                }
                                if (targetY > pixelY) {
                                    pixelY += step;
                                    if (targetY < pixelY) {
                                        pixelY = targetY;
                                    }
                                }
                                if (targetY < pixelY) {
                                    pixelY -= step;
                                    if (targetY > pixelY) {
                                        pixelY = targetY;
                                    }
                                }
                                snake.moveTo(pixelX, pixelY);
                            }
                            // distance is the progress into the current cell, and paintBoard
                            // divides it by 1000 to slide sprites by up to 13 pixels.
                            snake.distance += step;
                            Vector path = snake.path;
                            // One cell step: choose the next cell, handle what is there, then move
                            // the body.
                            if (snake.distance >= 14000) {
                                // updateEnemies(0, true) runs before the cell step below reads or
                                // changes any position
                                updateEnemies(0, true);
                                Vector trail = snake.trail;
                                int newX = snake.cellX;
                                int newY = snake.cellY;
                                int tailIndex = path.size() - 1;
                                int beforeTail = tailIndex - 1;
                                int oldX = snake.cellX;
                                int oldY = snake.cellY;
                                // Any excess beyond 14000 is kept for the next cell, never going
                                // below 0.
                                snake.distance = Math.max(0, snake.distance - 14000);
                                // No new cell is chosen in phase 1 or while frozen. A portal's
                                // pending target takes priority over the heading, and a snake
                                // stopped at the exit keeps the heading it had when it arrived.
                                if (snake.phase != 1 && !frozen) {
                                    if (snake.nextX > -1) {
                                        newX = snake.nextX;
                                        newY = snake.nextY;
                                        snake.nextX = -1;
                                        snake.nextY = -1;
                                    } else {
                                        int direction = snake.heading;
                                        if (snake.stopped) {
                                            direction = snake.queuedHeading;
                                        }
                                        switch (direction) {
                                            case 0:
                                                newY++;
                                                break;
                                            case 1:
                                                newY--;
                                                break;
                                            case 2:
                                                newX--;
                                                break;
                                            case 3:
                                                newX++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                // Each new cell allows one more turn, except for a snake stopped
                                // at the exit.
                                if (snake.stopped) {
                                    snake.canTurn = false;
                                } else {
                                    snake.canTurn = true;
                                }
                                // A step off the map is pulled back to the edge cell and counts as
                                // blocked and as a wall hit.
                                if (newX < 0) {
                                    newX = 0;
                                    snake.blocked = true;
                                    hitWall = true;
                                } else if (newX >= mapWidth) {
                                    newX = mapWidth - 1;
                                    snake.blocked = true;
                                    hitWall = true;
                                }
                                if (newY < 0) {
                                    newY = 0;
                                    snake.blocked = true;
                                    hitWall = true;
                                } else if (newY >= mapHeight) {
                                    newY = mapHeight - 1;
                                    snake.blocked = true;
                                    hitWall = true;
                                }
                                if (!frozen) {
                                    // Codes -1 and 0 are open. Code 1 marks the snake blocked and
                                    // falls through, then goes to applyEvent as -2, which matches
                                    // no case. Other negative codes are open, and every other code
                                    // goes to applyEvent, which may block the snake, change it or
                                    // clear the cell.
                                    switch (grid[newX][newY]) {
                                        case -1:
                                        case 0:
                                            snake.blocked = false;
                                            snake.turning = false;
                                            break;
                                        case 1:
                                            snake.blocked = true;
                                        default:
                                            if (grid[newX][newY] < 0) {
                                                snake.blocked = false;
                                                snake.turning = false;
                                            } else {
                                                applyEvent(grid[newX][newY], newX, newY, snake);
                                            }
                                            break;
                                    }
                                    if (snake.blocked) {
                                        boolean collided = true;
                                        // Only a powered snake (phase 2) that did not hit the map
                                        // edge can break into a solid cell.
                                        if (snake.phase == 2 && !hitWall) {
                                            boolean eaten = false;
                                            // boardFrameIds[4] is 4. A tileMap value below 4 is eaten
                                            // only if a kind 14 effect sits at that cell, a value
                                            // of exactly 4 is eaten directly, and anything above 4
                                            // is never eaten
                                            if (tileMap[newX][newY] < boardFrameIds[4]) {
                                                for (int itemIndex = tiles.size() - 1; itemIndex >= 0; itemIndex--) {
                                                    Creature item = (Creature) tiles.elementAt(itemIndex);
                                                    if (item.type == 14 && item.x == newX && item.y == newY) {
                                                        tiles.removeElementAt(itemIndex);
                                                        eaten = true;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                eaten = 4 == tileMap[newX][newY];
                                            }
                                            if (eaten) {
                                                addTile(15, newX, newY, null);
                                                snake.blocked = false;
                                                tileMap[newX][newY] = 0;
                                                grid[newX][newY] = 0;
                                                collided = false;
                                                // A computer snake clears cells without scoring.
                                                if (!snake.aiControlled) {
                                                    addScore(250, newX, newY, 1);
                                                    kills++;
                                                }
                                            }
                                        }
                                        if (collided) {
                                            // In mirrored mode any collision ends the run.
                                            if (mirrored) {
                                                failed = true;
                                            } else {
                                                // Otherwise the snake stays in its cell and pays for
                                                // the bump with its last segment.
                                                newX = oldX;
                                                newY = oldY;
                                                // the lost tail piece becomes an obstacle unless its cell is reserved
                                                Creature tail = (Creature) path.elementAt(tailIndex);
                                                boolean onExit = cellMarks[0][0] == tail.x && cellMarks[0][1] == tail.y
                                                        || cellMarks[1][0] == tail.x && cellMarks[1][1] == tail.y;
                                                boolean onBlockedCell = false;
                                                if (blockedCells != null) {
                                                    for (int cellIndex = 0; cellIndex < blockedCells.length; cellIndex++) {
                                                        if (tail.x == blockedCells[cellIndex][0] && tail.y == blockedCells[cellIndex][1]) {
                                                            onBlockedCell = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // cells listed in cellMarks or blockedCells are
                                                // never turned into an obstacle, so a dropped tail
                                                // cannot seal them
                                                if (!onExit && !onBlockedCell) {
                                                    grid[tail.x][tail.y] = 17;
                                                    addTile(14, tail.x, tail.y, null);
                                                }
                                                path.removeElementAt(tailIndex);
                                                ((Creature) path.elementAt(tailIndex - 1)).type = 67;
                                            }
                                        }
                                    }
                                    // Below three segments, a computer snake's loss completes the
                                    // stage and the player's own loss fails it.
                                    if (path.size() < 3) {
                                        if (snake.aiControlled) {
                                            completeLevel();
                                        } else {
                                            failed = true;
                                        }
                                    }
                                    // A snake stopped at the exit shrinks by one segment per cell
                                    // step, scoring 1000 each time for the player, and with fewer
                                    // than two segments the stage is complete. The continue skips
                                    // the normal move, the boss routines and the exit logic for
                                    // this snake.
                                    if (snake.stopped) {
                                        updatePathMovers(trail, path);
                                        if (path.size() < 2) {
                                            completeLevel();
                                        } else if (path.size() > 1) {
                                            Creature head = (Creature) path.elementAt(0);
                                            head.type = 66;
                                            grid[newX][newY] = 0;
                                            Creature tail = (Creature) path.elementAt(tailIndex);
                                            grid[tail.x][tail.y] = 0;
                                            path.removeElementAt(tailIndex);
                                            ((Creature) path.elementAt(Math.max(tailIndex - 1, 0))).type = 67;
                                        } else {
                                            path.removeElementAt(0);
                                        }
                                        if (!snake.aiControlled) {
                                            addScore(1000, newX, newY, 1);
                                        }
                                        addTile(16, newX, newY, null);
                                        continue;
                                    }
                                    // A normal step. Without pending growth, the tail is dropped
                                    // and the segment before it becomes the new tail; with growth
                                    // pending, the tail stays and a trail piece starts at the
                                    // head. A new head is then inserted at the target cell and the
                                    // old head becomes a body segment.
                                    if (!snake.blocked) {
                                        if (growthPending == 0) {
                                            Creature newTail = (Creature) path.elementAt(beforeTail);
                                            newTail.type = 67;
                                            grid[newTail.x][newTail.y] = 1;
                                            Creature tail = (Creature) path.elementAt(tailIndex);
                                            grid[tail.x][tail.y] = 0;
                                            path.removeElementAt(tailIndex);
                                        } else {
                                            growthPending--;
                                            Creature head = (Creature) path.elementAt(0);
                                            // Trail pieces move two path entries per cell step in
                                            // updatePathMovers, and their number sets the apple
                                            // multiplier in applyEvent.
                                            trail.addElement(new Creature(head.x, head.y, 68));
                                            ((Creature) trail.lastElement()).trailIndex = 0;
                                        }
                                        path.insertElementAt(new Creature(newX, newY, 65), 0);
                                        Creature head = (Creature) path.elementAt(0);
                                        grid[head.x][head.y] = 1;
                                        if (path.size() > 1) {
                                            Creature neck = (Creature) path.elementAt(1);
                                            neck.type = 66;
                                            grid[neck.x][neck.y] = 1;
                                        }
                                    }
                                    snake.cellX = newX;
                                    snake.cellY = newY;
                                    // A loss during this step opens state 3 and ends the frame.
                                    if (failed) {
                                        nextState = 3;
                                        break update;
                                    }
                                    updatePathMovers(trail, path);
                                }
                                // On boss stages each difficulty runs its routine after every
                                // snake's cell step. Each routine ends with continue, so the exit
                                // below is never placed on a boss stage.
                                if (bonusStage) {
                                    switch (difficulty) {
                                        case 0:
                                            {
                                                if (bossPhase > 4) {
                                                    bossPhase = 0;
                                                }
                                                bossUpdate: {
                                                    switch (bossPhase) {
                                                        case 0:
                                                            {
                                                                // bossX and bossY stay -1 when the boss already
                                                                // exists, so minion placement only avoids a boss
                                                                // created on this same call.
                                                                int bossX = -1;
                                                                int bossY = -1;
                                                                if (bossParts.size() == 0) {
                                                                    bossSpawning = true;
                                                                    // The boss covers its cell, the one to its right and
                                                                    // the two above them, so x stays below mapWidth - 1
                                                                    // and y above 0 to keep all four on the grid. If any
                                                                    // of them is taken, the phase timer is held at 3000
                                                                    // and a later step tries again.
                                                                    bossX = randomInt(mapWidth - 1);
                                                                    bossY = randomInt(mapHeight - 1) + 1;
                                                                    if (grid[bossX][bossY] != 0 || grid[bossX][bossY - 1] != 0
                                                                            || grid[bossX + 1][bossY] != 0
                                                                            || grid[bossX + 1][bossY - 1] != 0) {
                                                                        bossPhaseTimer = 3000;
                                                                        break bossUpdate;
                                                                    }
                                                                    Creature boss = new Creature(bossX, bossY, 80);
                                                                    boss.sprite = new Sprite(assets);
                                                                    boss.sprite.setSequence(0);
                                                                    boss.sprite.loopFrame = boss.sprite.frameCount - 1;
                                                                    bossParts.addElement(boss);
                                                                }
                                                                // every second call places a row of five minions at
                                                                // x to x + 4 on one row, each with timer equal to
                                                                // its offset, and the break leaves the phase switch.
                                                                // Otherwise five random cells are tried, and a
                                                                // minion is added only where the cell avoids both
                                                                // boss columns and the boss row. The row is held,
                                                                // like the boss, when one of its cells is taken or
                                                                // lies on the new boss
                                                                if (bossParts.size() < 2) {
                                                                    spawnCount++;
                                                                    if (spawnCount % 2 == 0) {
                                                                        int startX = randomInt(mapWidth - 5);
                                                                        int rowY = randomInt(mapHeight - 1);
                                                                        rowY++;
                                                                        for (int offset = 0; offset < 5; offset++) {
                                                                            if (grid[startX + offset][rowY] != 0
                                                                                    || (startX + offset == bossX || startX + offset == bossX + 1)
                                                                                    && (rowY == bossY || rowY == bossY - 1)) {
                                                                                bossPhaseTimer = 3000;
                                                                                break bossUpdate;
                                                                            }
                                                                        }
                                                                        for (int offset = 0; offset < 5; offset++) {
                                                                            Creature minion = new Creature(startX + offset, rowY, 81);
                                                                            minion.countdown = offset;
                                                                            minion.sprite = new Sprite(assets);
                                                                            minion.sprite.setSequence(3);
                                                                            minion.sprite.loopFrame = minion.sprite.frameCount - 1;
                                                                            bossParts.addElement(minion);
                                                                        }
                                                                        break;
                                                                    }
                                                                    int attempts = 5;
                                                                    while (--attempts >= 0) {
                                                                        int minionX = randomInt(mapWidth);
                                                                        int minionY = randomInt(mapHeight - 1);
                                                                        minionY++;
                                                                        if (minionX != bossX && minionX != bossX + 1 && minionY != bossY) {
                                                                            Creature minion = new Creature(minionX, minionY, 81);
                                                                            minion.sprite = new Sprite(assets);
                                                                            minion.sprite.setSequence(3);
                                                                            minion.sprite.loopFrame = minion.sprite.frameCount - 1;
                                                                            bossParts.addElement(minion);
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        case 1:
                                                            {
                                                                // Phase 1 makes the boss and minions solid. Each
                                                                // part first clears its cell through tryOccupy with
                                                                // its own code (type + 3), which leaves cells
                                                                // already holding that code alone; the boss then
                                                                // claims its four cells with 83 and a minion its one
                                                                // cell with 84.
                                                                bossSpawning = false;
                                                                for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                    Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                    // A part starts animating only once its countdown
                                                                    // has dropped to 0, so the minions of a row start
                                                                    // one after another.
                                                                    part.countdown--;
                                                                    tryOccupy(part.x, part.y, part.type + 3);
                                                                    switch (part.type) {
                                                                        case 80:
                                                                            {
                                                                                grid[part.x][part.y] = 83;
                                                                                grid[part.x + 1][part.y] = 83;
                                                                                grid[part.x + 1][part.y - 1] = 83;
                                                                                grid[part.x][part.y - 1] = 83;
                                                                                tryOccupy(part.x + 1, part.y, part.type + 3);
                                                                                tryOccupy(part.x + 1, part.y - 1, part.type + 3);
                                                                                tryOccupy(part.x, part.y - 1, part.type + 3);
                                                                                break;
                                                                            }
                                                                        case 81:
                                                                            grid[part.x][part.y] = 84;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    if (part.countdown <= 0) {
                                                                        part.sprite.advance();
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        case 2:
                                                            {
                                                                // Phase 2 switches every part to its attack
                                                                // animation.
                                                                for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                    Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                    switch (part.type) {
                                                                        case 80:
                                                                            part.sprite.setSequence(1, 0);
                                                                            part.sprite.loopFrame = -1;
                                                                            break;
                                                                        case 81:
                                                                            part.sprite.setSequence(4, 0);
                                                                            part.sprite.loopFrame = -1;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    part.sprite.advance();
                                                                }
                                                                break;
                                                            }
                                                        case 3:
                                                            {
                                                                for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                    Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                    switch (part.type) {
                                                                        case 80:
                                                                            // In phase 3 the boss changes only after a hit: its
                                                                            // four cells are freed and it plays its hit
                                                                            // animation, while minions switch to sequence 5.
                                                                            if (bossLeaving) {
                                                                                grid[part.x + 1][part.y] = 0;
                                                                                grid[part.x][part.y] = 0;
                                                                                grid[part.x + 1][part.y - 1] = 0;
                                                                                grid[part.x][part.y - 1] = 0;
                                                                                int sequence = bossLeaving ? 2 : 6;
                                                                                part.sprite.setSequence(sequence, 0);
                                                                                part.sprite.loopFrame = part.sprite.frameCount - 1;
                                                                            }
                                                                            break;
                                                                        case 81:
                                                                            {
                                                                                part.sprite.setSequence(5, 0);
                                                                                part.sprite.loopFrame = part.sprite.frameCount - 1;
                                                                                break;
                                                                            }
                                                                        default:
                                                                            break;
                                                                    }
                                                                    part.sprite.advance();
                                                                }
                                                                break;
                                                            }
                                                        case 4:
                                                            {
                                                                for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                    Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                    switch (part.type) {
                                                                        case 80:
                                                                            // Phase 4 removes the hit boss once its animation
                                                                            // ends, together with every remaining part, and
                                                                            // costs one health point; otherwise minions are
                                                                            // removed one at a time and their cells freed.
                                                                            if (bossLeaving && part.sprite.frame >= part.sprite.frameCount - 1) {
                                                                                grid[part.x + 1][part.y] = 0;
                                                                                grid[part.x][part.y] = 0;
                                                                                grid[part.x + 1][part.y - 1] = 0;
                                                                                grid[part.x][part.y - 1] = 0;
                                                                                bossParts.removeAllElements();
                                                                                bossHealth--;
                                                                                bossLeaving = false;
                                                                                break bossUpdate;
                                                                            }
                                                                            part.sprite.advance();
                                                                            continue;
                                                                        case 81:
                                                                            grid[part.x][part.y] = 0;
                                                                            bossParts.removeElementAt(partIndex);
                                                                            continue;
                                                                        default:
                                                                            continue;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        default:
                                                            break;
                                                    }
                                                    // Hint overlays. While the player is not powered,
                                                    // kind 8 items are marked if any remain (powerTimer
                                                    // above 0) and apples otherwise. While powered, item
                                                    // marks are removed and the boss is marked except in
                                                    // phases 1 and 3.
                                                    Snake playerSnake = (Snake) snakes.elementAt(0);
                                                    if (playerSnake.phase != 2 && playerSnake.phase != 1) {
                                                        for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                            Creature part = (Creature) bossParts.elementAt(partIndex);
                                                            if (part.type == 80 && part.hasOverlay) {
                                                                part.detachOverlay();
                                                            }
                                                        }
                                                        for (int itemIndex = tiles.size() - 1; itemIndex >= 0; itemIndex--) {
                                                            Creature item = (Creature) tiles.elementAt(itemIndex);
                                                            if (powerTimer > 0 && item.type == 8 && !item.hasOverlay) {
                                                                item.attachOverlay(new Sprite(moveGraphic));
                                                                item.overlay.setSequence(stepTable[35][0]);
                                                                continue;
                                                            }
                                                            if (powerTimer <= 0 && item.type == 13 && !item.hasOverlay) {
                                                                item.attachOverlay(new Sprite(moveGraphic));
                                                                item.overlay.setSequence(stepTable[35][0]);
                                                                continue;
                                                            }
                                                            if (powerTimer > 0 && item.type == 13 && item.hasOverlay) {
                                                                item.detachOverlay();
                                                                continue;
                                                            }
                                                            if (powerTimer <= 0 && item.type == 8 && item.hasOverlay) {
                                                                item.detachOverlay();
                                                            }
                                                        }
                                                    } else {
                                                        for (int itemIndex = tiles.size() - 1; itemIndex >= 0; itemIndex--) {
                                                            Creature item = (Creature) tiles.elementAt(itemIndex);
                                                            if (item.hasOverlay) {
                                                                item.detachOverlay();
                                                            }
                                                        }
                                                        for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                            Creature part = (Creature) bossParts.elementAt(partIndex);
                                                            if (part.type == 80 && !part.hasOverlay && bossPhase != 3 && bossPhase != 1) {
                                                                part.attachOverlay(new Sprite(moveGraphic));
                                                                part.overlay.setSequence(stepTable[35][0]);
                                                                continue;
                                                            }
                                                            if (part.hasOverlay && bossPhase != 3 && bossPhase != 1) {
                                                                part.overlay.advance();
                                                                continue;
                                                            }
                                                            if (part.hasOverlay) {
                                                                part.detachOverlay();
                                                            }
                                                        }
                                                    }
                                                }
                                                if (bossHealth <= 0) {
                                                    completeLevel();
                                                }
                                                continue;
                                            }
                                        case 1:
                                            {
                                                if (bossPhase > 4) {
                                                    bossPhase = 0;
                                                }
                                                switch (bossPhase) {
                                                    // Phase -1 is the difficulty 1 boss's defeat,
                                                    // entered from applyEvent. The board is frozen, each
                                                    // part's two cells are freed, and segments play
                                                    // sequence 11 and then rest on 12. Once a segment is
                                                    // done, the head plays 9; when that ends, play
                                                    // resumes in phase 4 with one health point less.
                                                    case -1:
                                                        {
                                                            bossPhaseTimer = 3000;
                                                            frozen = true;
                                                            boolean segmentsDone = false;
                                                            for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                grid[Math.min(part.x, mapWidth - 1)][part.y - 1] = 0;
                                                                grid[Math.min(part.x, mapWidth - 1)][part.y] = 0;
                                                                if (partIndex > 0 && part.sprite.sequence != 12) {
                                                                    part.sprite.setSequence(11, 0);
                                                                    if (part.sprite.frame >= part.sprite.frameCount - 1) {
                                                                        part.sprite.setSequence(12, 0);
                                                                        part.sprite.loopFrame = part.sprite.frameCount - 1;
                                                                        segmentsDone = true;
                                                                    }
                                                                } else if (partIndex > 0 && part.sprite.sequence == 12) {
                                                                    segmentsDone = true;
                                                                } else if (partIndex == 0 && segmentsDone) {
                                                                    if (part.sprite.sequence == 9 && part.sprite.frame >= part.sprite.frameCount - 1) {
                                                                        frozen = false;
                                                                        bossPhase = 4;
                                                                        bossHealth--;
                                                                    }
                                                                    part.sprite.setSequence(9, 0);
                                                                }
                                                                part.sprite.advance();
                                                            }
                                                            break;
                                                        }
                                                    case 0:
                                                        // Phase 0 picks the row once and moves every part
                                                        // onto it.
                                                        if (bossRow < 0) {
                                                            bossRow = 1 + randomInt(mapHeight - 1);
                                                            for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                part.sprite.setSequence(10);
                                                                part.sprite.loopFrame = 0;
                                                                part.y = bossRow;
                                                            }
                                                            ((Creature) bossParts.elementAt(0)).sprite.setSequence(0);
                                                        }
                                                        break;
                                                    case 1:
                                                        {
                                                            // Phase 1: the head, still at the right edge, claims
                                                            // its two cells. If the unpowered player's head
                                                            // holds either, tryOccupy blocks that snake and
                                                            // reports it, and the boss waits. Otherwise the head
                                                            // plays sequence 7 to its end, switches to 8 and the
                                                            // phase moves on.
                                                            Creature bossHead = (Creature) bossParts.elementAt(0);
                                                            boolean occupied = tryOccupy(Math.max(0, bossHead.x), bossHead.y, 90)
                                                                    || tryOccupy(Math.max(0, bossHead.x), bossHead.y - 1, 90);
                                                            if (!occupied) {
                                                                grid[bossHead.x][bossHead.y] = 93;
                                                                if (bossHead.sprite.sequence == 0) {
                                                                    bossHead.sprite.setSequence(7, 0);
                                                                    bossHead.sprite.loopFrame = bossHead.sprite.frameCount - 1;
                                                                    break;
                                                                }
                                                                if (bossHead.sprite.frame >= bossHead.sprite.frameCount - 1) {
                                                                    bossHead.sprite.setSequence(8);
                                                                    bossPhase++;
                                                                    bossPhaseTimer = 3000;
                                                                }
                                                                bossHead.sprite.advance();
                                                            }
                                                            break;
                                                        }
                                                    case 2:
                                                        {
                                                            // Phase 2 moves every part one column left per cell
                                                            // step. A part clears the column ahead of it with
                                                            // tryOccupy, segments mark their two cells 94 and
                                                            // the head 93, and the column behind the last part
                                                            // is freed. When the head passes below column 4, the
                                                            // phase moves on.
                                                            bossPhaseTimer = 3000;
                                                            for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                part.x--;
                                                                part.sprite.advance();
                                                                if (partIndex > 0 && part.x < mapWidth) {
                                                                    tryOccupy(Math.max(0, part.x - 1), part.y, -1);
                                                                    tryOccupy(Math.max(0, part.x - 1), part.y - 1, -1);
                                                                    grid[part.x][part.y - 1] = 94;
                                                                    grid[part.x][part.y] = 94;
                                                                    continue;
                                                                }
                                                                if (partIndex == 0) {
                                                                    Creature bossHead = (Creature) bossParts.elementAt(0);
                                                                    tryOccupy(Math.max(0, bossHead.x - 1), bossHead.y, -1);
                                                                    tryOccupy(Math.max(0, bossHead.x - 1), bossHead.y - 1, -1);
                                                                    grid[bossHead.x][bossHead.y] = 93;
                                                                    grid[bossHead.x][bossHead.y - 1] = 93;
                                                                }
                                                            }
                                                            Creature lastPart = (Creature) bossParts.lastElement();
                                                            if (lastPart.x < mapWidth - 1) {
                                                                grid[lastPart.x + 1][lastPart.y - 1] = 0;
                                                                grid[lastPart.x + 1][lastPart.y] = 0;
                                                            }
                                                            Creature bossHead = (Creature) bossParts.elementAt(0);
                                                            if (bossHead.x < 4) {
                                                                bossPhase++;
                                                                bossHead.sprite.setSequence(9);
                                                                bossHead.sprite.loopFrame = bossHead.sprite.frameCount - 1;
                                                            }
                                                            break;
                                                        }
                                                    case 3:
                                                        {
                                                            // Phase 3 keeps moving left, marking cells 91 and
                                                            // 90; parts below column 3 switch to sequence 12,
                                                            // and once every part has left the grid the phase
                                                            // moves on.
                                                            bossPhaseTimer = 3000;
                                                            boolean allGone = true;
                                                            for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                                Creature part = (Creature) bossParts.elementAt(partIndex);
                                                                tryOccupy(Math.max(0, part.x), part.y, -1);
                                                                tryOccupy(Math.max(0, part.x), part.y - 1, -1);
                                                                part.x--;
                                                                if (part.x < 3) {
                                                                    part.sprite.setSequence(12, 0);
                                                                    part.sprite.loopFrame = part.sprite.frameCount - 1;
                                                                }
                                                                part.sprite.advance();
                                                                if (part.x >= 0) {
                                                                    allGone = false;
                                                                }
                                                                int column = Math.max(0, part.x);
                                                                if (partIndex > 0 && part.x < mapWidth) {
                                                                    grid[column][part.y - 1] = 91;
                                                                    grid[column][part.y] = 91;
                                                                    continue;
                                                                }
                                                                if (partIndex == 0) {
                                                                    grid[column][part.y] = 90;
                                                                    grid[column][part.y - 1] = 90;
                                                                }
                                                            }
                                                            Creature lastPart = (Creature) bossParts.lastElement();
                                                            int column = Math.max(0, lastPart.x + 1);
                                                            if (lastPart.x < mapWidth - 1) {
                                                                grid[column][lastPart.y - 1] = 0;
                                                                grid[column][lastPart.y] = 0;
                                                            }
                                                            if (allGone) {
                                                                bossPhase++;
                                                            }
                                                            break;
                                                        }
                                                    case 4:
                                                        {
                                                            // Phase 4 puts the head back at the right edge and
                                                            // part i at column mapWidth + i - 2, and clears
                                                            // bossRow so that phase 0 picks a new row.
                                                            bossRow = -1;
                                                            ((Creature) bossParts.elementAt(0)).x = mapWidth - 1;
                                                            int partIndex = bossParts.size();
                                                            while (--partIndex >= 1) {
                                                                ((Creature) bossParts.elementAt(partIndex)).x = mapWidth + partIndex - 2;
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                bonusSprite.advance();
                                                Snake playerSnake = (Snake) snakes.elementAt(0);
                                                // Same hint scheme as the difficulty 0 boss, except
                                                // that a powered player sees the serpent's segments
                                                // marked only in phase 2.
                                                if (playerSnake.phase != 2 && playerSnake.phase != 1) {
                                                    for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                        Creature part = (Creature) bossParts.elementAt(partIndex);
                                                        if (part.type == 91 && part.hasOverlay) {
                                                            part.detachOverlay();
                                                        }
                                                    }
                                                    for (int itemIndex = tiles.size() - 1; itemIndex >= 0; itemIndex--) {
                                                        Creature item = (Creature) tiles.elementAt(itemIndex);
                                                        if (powerTimer > 0) {
                                                            if (item.type == 8 && !item.hasOverlay) {
                                                                item.attachOverlay(new Sprite(moveGraphic));
                                                                item.overlay.setSequence(stepTable[35][0]);
                                                                continue;
                                                            }
                                                            if (item.type == 13 && item.hasOverlay) {
                                                                item.detachOverlay();
                                                            }
                                                            continue;
                                                        }
                                                        if (item.type == 13 && !item.hasOverlay) {
                                                            item.attachOverlay(new Sprite(moveGraphic));
                                                            item.overlay.setSequence(stepTable[35][0]);
                                                            continue;
                                                        }
                                                        if (item.type == 8 && item.hasOverlay) {
                                                            item.detachOverlay();
                                                        }
                                                    }
                                                } else {
                                                    for (int itemIndex = tiles.size() - 1; itemIndex >= 0; itemIndex--) {
                                                        Creature item = (Creature) tiles.elementAt(itemIndex);
                                                        if (item.hasOverlay) {
                                                            item.detachOverlay();
                                                        }
                                                    }
                                                    for (int partIndex = bossParts.size() - 1; partIndex >= 0; partIndex--) {
                                                        Creature part = (Creature) bossParts.elementAt(partIndex);
                                                        if (part.type == 91 && !part.hasOverlay && bossPhase == 2) {
                                                            part.attachOverlay(new Sprite(moveGraphic));
                                                            part.overlay.setSequence(stepTable[35][0]);
                                                            continue;
                                                        }
                                                        if (part.hasOverlay && bossPhase == 2) {
                                                            part.overlay.advance();
                                                            continue;
                                                        }
                                                        if (part.hasOverlay) {
                                                            part.detachOverlay();
                                                        }
                                                    }
                                                }
                                                if (bossHealth <= 0) {
                                                    completeLevel();
                                                }
                                                continue;
                                            }
                                        case 2:
                                            // computer-controlled snakes steer towards the apple
                                            if (snakeIndex > 0) {
                                                for (int itemIndex = tiles.size() - 1; itemIndex >= 0; itemIndex--) {
                                                    Creature item = (Creature) tiles.elementAt(itemIndex);
                                                    if (item.type == 13 && !item.hasOverlay) {
                                                        item.attachOverlay(new Sprite(moveGraphic));
                                                        item.overlay.setSequence(stepTable[35][0]);
                                                    }
                                                }
                                                int aiX = snake.cellX;
                                                int aiY = snake.cellY;
                                                int heading = snake.heading;
                                                // The three checks look at the cell ahead and at the
                                                // cells reverseRotation and advanceRotation would
                                                // turn into. Only walls, snake bodies (1) and
                                                // obstacles (17) count as blocked.
                                                boolean aheadBlocked = isPathBlocked(aiX, aiY, 1, heading);
                                                boolean reverseSideBlocked;
                                                switch (heading) {
                                                    case 0:
                                                        reverseSideBlocked = isPathBlocked(aiX, aiY, 1, 3);
                                                        break;
                                                    case 1:
                                                        reverseSideBlocked = isPathBlocked(aiX, aiY, 1, 2);
                                                        break;
                                                    case 2:
                                                        reverseSideBlocked = isPathBlocked(aiX, aiY, 1, 0);
                                                        break;
                                                    default:
                                                        reverseSideBlocked = isPathBlocked(aiX, aiY, 1, 1);
                                                        break;
                                                }
                                                boolean advanceSideBlocked;
                                                switch (heading) {
                                                    case 0:
                                                        advanceSideBlocked = isPathBlocked(aiX, aiY, 1, 2);
                                                        break;
                                                    case 1:
                                                        advanceSideBlocked = isPathBlocked(aiX, aiY, 1, 3);
                                                        break;
                                                    case 2:
                                                        advanceSideBlocked = isPathBlocked(aiX, aiY, 1, 1);
                                                        break;
                                                    default:
                                                        advanceSideBlocked = isPathBlocked(aiX, aiY, 1, 0);
                                                        break;
                                                }
                                                byte aheadDistance = 0;
                                                byte reverseSideDistance = 0;
                                                byte advanceSideDistance = 0;
                                                // the apple distance of the neighbour cell in
                                                // each of those directions, kept on the map; smaller
                                                // means closer to the newest apple
                                                switch (heading) {
                                                    case 0:
                                                        advanceSideDistance = appleDistances[Math.max(0, aiX - 1)][aiY];
                                                        reverseSideDistance = appleDistances[Math.min(aiX + 1, mapWidth - 1)][aiY];
                                                        aheadDistance = appleDistances[aiX][Math.min(aiY + 1, mapHeight - 1)];
                                                        break;
                                                    case 1:
                                                        reverseSideDistance = appleDistances[Math.max(0, aiX - 1)][aiY];
                                                        advanceSideDistance = appleDistances[Math.min(aiX + 1, mapWidth - 1)][aiY];
                                                        aheadDistance = appleDistances[aiX][Math.max(0, aiY - 1)];
                                                        break;
                                                    case 2:
                                                        reverseSideDistance = appleDistances[aiX][Math.min(aiY + 1, mapHeight - 1)];
                                                        advanceSideDistance = appleDistances[aiX][Math.max(0, aiY - 1)];
                                                        aheadDistance = appleDistances[Math.max(0, aiX - 1)][aiY];
                                                        break;
                                                    case 3:
                                                        advanceSideDistance = appleDistances[aiX][Math.min(aiY + 1, mapHeight - 1)];
                                                        reverseSideDistance = appleDistances[aiX][Math.max(0, aiY - 1)];
                                                        aheadDistance = appleDistances[Math.min(aiX + 1, mapWidth - 1)][aiY];
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Wander mode: with a 29% chance per step
                                                // (randomInt(100) above 70) the snake turns toward
                                                // the side named by turnLeft if that side is open,
                                                // and goes back to greedy mode. It keeps going
                                                // straight while the way ahead is open.
                                                if (aiMode == 1) {
                                                    boolean wantsTurn = randomInt(100) > 70;
                                                    if (turnLeft) {
                                                        if (wantsTurn && !advanceSideBlocked) {
                                                            advanceRotation(snake);
                                                            aiMode = 0;
                                                        }
                                                    } else if (!turnLeft && wantsTurn && !reverseSideBlocked) {
                                                        reverseRotation(snake);
                                                        aiMode = 0;
                                                    }
                                                    if (!aheadBlocked) {
                                                        continue;
                                                    }
                                                }
                                                // Greedy mode turns only when one side is strictly
                                                // closer to the apple than both the other side and
                                                // straight ahead, and is open.
                                                if (aiMode == 0) {
                                                    if (reverseSideDistance < advanceSideDistance && reverseSideDistance < aheadDistance && !reverseSideBlocked) {
                                                        reverseRotation(snake);
                                                        continue;
                                                    }
                                                    if (advanceSideDistance < reverseSideDistance && advanceSideDistance < aheadDistance && !advanceSideBlocked) {
                                                        advanceRotation(snake);
                                                        continue;
                                                    }
                                                }
                                                // Facing a block with both sides open, the mode is
                                                // picked at random. The side matching the last
                                                // turn's rotation is treated as blocked, so the
                                                // snake turns the other way from last time. It then
                                                // turns to whichever side is open, and with both
                                                // sides blocked it keeps its heading.
                                                if (aheadBlocked && aheadBlocked) {
                                                    if (!reverseSideBlocked && !advanceSideBlocked) {
                                                        if (randomInt(2) > 0) {
                                                            aiMode = 0;
                                                        } else {
                                                            aiMode = 1;
                                                        }
                                                        if (randomInt(2) > 0) {
                                                            if (directionForward) {
                                                                reverseSideBlocked = true;
                                                                turnLeft = true;
                                                            } else {
                                                                advanceSideBlocked = true;
                                                                turnLeft = false;
                                                            }
                                                        } else if (directionForward) {
                                                            reverseSideBlocked = true;
                                                            turnLeft = true;
                                                        } else {
                                                            advanceSideBlocked = true;
                                                            turnLeft = false;
                                                        }
                                                    }
                                                    if (!reverseSideBlocked) {
                                                        reverseRotation(snake);
                                                        continue;
                                                    }
                                                    if (!advanceSideBlocked) {
                                                        advanceRotation(snake);
                                                    }
                                                }
                                            }
                                            continue;
                                        case 3:
                                            {
                                                // The stone boss cycles phases 1 to 3; phase 0 comes
                                                // only at the start and after a hit. A hit
                                                // (bossLeaving) jumps to phase 4 from any phase
                                                // except 0.
                                                if (bossPhase > 3) {
                                                    bossPhase = 1;
                                                }
                                                if (bossLeaving && bossPhase != 0) {
                                                    bossPhase = 4;
                                                }
                                                // The active fixed part is the one at index health
                                                // minus one, so part 3 leads at full health and part
                                                // 0 comes last.
                                                int bossIndex = bossHealth - 1;
                                                int partIndex = bossParts.size();
                                                // Falling rocks sit after the four fixed parts.
                                                // Walking back from the end, each stalled rock
                                                // counts down, and at 0 it lands: whatever it hits
                                                // is cleared, the board shakes and the cell becomes
                                                // an obstacle. The walk stops at the first rock not
                                                // yet stalled, or at the fixed parts.
                                                while (--partIndex >= 0) {
                                                    Creature part = (Creature) bossParts.elementAt(partIndex);
                                                    if (partIndex < bonusSpawns.length || !part.stalled) {
                                                        break;
                                                    }
                                                    if (part.countdown <= 0) {
                                                        tryOccupy(part.x, part.y, -1);
                                                        shakeScreen(200, 2);
                                                        addTile(15, part.x, part.y, null);
                                                        grid[part.x][part.y] = 17;
                                                        addTile(14, part.x, part.y, null);
                                                        bossParts.removeElementAt(partIndex);
                                                        continue;
                                                    }
                                                    part.countdown--;
                                                    part.sprite.advance();
                                                }
                                                switch (bossPhase) {
                                                    case 0:
                                                        {
                                                            // Phase 0 plays the active part's animation to its
                                                            // end, then launches a volley and moves to phase 1.
                                                            bossPhaseTimer = 3000;
                                                            for (int index = bossParts.size() - 1; index >= 0; index--) {
                                                                Creature part = (Creature) bossParts.elementAt(index);
                                                                if (index == bossIndex) {
                                                                    if (part.sprite.frame >= part.sprite.frameCount - 1) {
                                                                        part.sprite.setSequence(1);
                                                                        launchBossAttack();
                                                                        bossPhase++;
                                                                    }
                                                                    part.sprite.advance();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            for (int index = bossParts.size() - 1; index >= 0; index--) {
                                                                Creature part = (Creature) bossParts.elementAt(index);
                                                                if (index == bossIndex) {
                                                                    part.sprite.advance();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 2:
                                                        {
                                                            // Phase 2 releases the queued rocks by marking every
                                                            // part stalled.
                                                            for (int index = bossParts.size() - 1; index >= 0; index--) {
                                                                Creature part = (Creature) bossParts.elementAt(index);
                                                                part.stalled = true;
                                                                if (index == bossIndex) {
                                                                    part.sprite.advance();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 3:
                                                        {
                                                            // Phase 3 launches a new volley once every rock has
                                                            // landed.
                                                            if (bossParts.size() <= bonusSpawns.length) {
                                                                launchBossAttack();
                                                            }
                                                            for (int index = bossParts.size() - 1; index >= 0; index--) {
                                                                Creature part = (Creature) bossParts.elementAt(index);
                                                                if (index == bossIndex) {
                                                                    part.sprite.advance();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    case 4:
                                                        {
                                                            // Phase 4 plays the hit animation (sequence 3), then
                                                            // takes one health point and returns to phase 0.
                                                            bossPhaseTimer = 3000;
                                                            Creature boss = (Creature) bossParts.elementAt(bossIndex);
                                                            if (boss.sprite.sequence == 1) {
                                                                boss.sprite.setSequence(3);
                                                                break;
                                                            }
                                                            if (boss.sprite.sequence == 3) {
                                                                if (boss.sprite.frame >= boss.sprite.frameCount - 1) {
                                                                    bossHealth--;
                                                                    bossPhase = 0;
                                                                    bossLeaving = false;
                                                                    break;
                                                                }
                                                                boss.sprite.advance();
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                // While a special item (kind 9) is on the board it
                                                // is marked and apple marks are removed; otherwise
                                                // apples are marked. Eating that item starts a
                                                // flash, and its end sets bossLeaving, which is how
                                                // this boss takes a hit.
                                                boolean hasSpecial = false;
                                                for (int itemIndex = tiles.size() - 1; itemIndex >= 0; itemIndex--) {
                                                    Creature item = (Creature) tiles.elementAt(itemIndex);
                                                    if (item.type == 9) {
                                                        hasSpecial = true;
                                                        break;
                                                    }
                                                }
                                                for (int itemIndex = tiles.size() - 1; itemIndex >= 0; itemIndex--) {
                                                    Creature item = (Creature) tiles.elementAt(itemIndex);
                                                    if (hasSpecial) {
                                                        if (item.type == 9 && !item.hasOverlay) {
                                                            item.attachOverlay(new Sprite(moveGraphic));
                                                            item.overlay.setSequence(stepTable[35][0]);
                                                            continue;
                                                        }
                                                        if (item.type == 13 && item.hasOverlay) {
                                                            item.detachOverlay();
                                                            continue;
                                                        }
                                                        if (item.type == 9 && item.hasOverlay) {
                                                            item.overlay.advance();
                                                        }
                                                        continue;
                                                    }
                                                    if (item.type == 13) {
                                                        if (!item.hasOverlay) {
                                                            item.attachOverlay(new Sprite(moveGraphic));
                                                            item.overlay.setSequence(stepTable[35][0]);
                                                            continue;
                                                        }
                                                        item.overlay.advance();
                                                    }
                                                }
                                                if (bossHealth <= 0) {
                                                    completeLevel();
                                                }
                                                continue;
                                            }
                                        default:
                                            continue;
                                    }
                                }
                                // once long enough, the exit appears
                                if (path.size() >= targetLengths[difficulty] && !mirrored) {
                                    // the exit cell is cleared first when it holds an item. The
                                    // switch tests value - 3, so grid values 11, 12, 16, 17 and 36
                                    // are removed through removeTile. This runs for any snake at
                                    // the target length on every cell step
                                    switch (grid[exitX][exitY] - 3) {
                                        case 8:
                                        case 9:
                                        case 13:
                                        case 14:
                                        case 33:
                                            removeTile(exitX, exitY, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Only the player's snake opens the exit, and only when no
                                    // body segment covers the exit cell. The cell then holds code
                                    // 29, which applyEvent treats as the exit, and ten more food
                                    // items are queued.
                                    if (snakeIndex == 0 && !exitPlaced && grid[exitX][exitY] != 1) {
                                        pendingFood += 10;
                                        addTile(26, exitX, exitY, null);
                                        grid[exitX][exitY] = 29;
                                        exitPlaced = true;
                                    }
                                }
                            }
                        }
                        // The shake offsets are only recomputed on ticks that get this far.
                        shakeTimer -= elapsed;
                        if (shakeTimer > 0) {
                            shakeX = randomInt(shakeStrength);
                            shakeY = randomInt(shakeStrength);
                        } else {
                            shakeX = 0;
                            shakeY = 0;
                        }
                    }
                    break;
                }
            case 1:
            case 2:
            case 4:
                // The intro, hint and stage intro dialogs close on key 5 or any type 3 key and
                // return to play through state 0.
                if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1) {
                    break;
                }
                firstFrame = true;
                nextState = 0;
                updateSound();
                return 0;
            case 3:
                // The loss dialog retries the stage on key 5 or a type 3 key of 23. A type 3 key
                // of 13 quits instead, releasing the stage's resources and returning 5.
                if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey != 23) {
                    if (pendingKey == 13) {
                        nextState = 1;
                        dispatchAction();
                        dirty = true;
                        releaseResources();
                        return 5;
                    }
                    break;
                }
                firstFrame = true;
                loadLevel(true);
                nextState = 0;
                updateSound();
                return 0;
            case 5:
                // The finish dialog releases everything, marks the session finished and returns 3.
                if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1) {
                    break;
                }
                nextState = 1;
                dispatchAction();
                dirty = true;
                releaseResources();
                updateSound();
                finished = true;
                return 3;
            case 6:
                {
                    // The results dialog moves on to the record check (state 9) on a key, or at
                    // once on a boss level.
                    if (!bonusStage && (keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1) {
                        break;
                    }
                    nextState = 9;
                    updateSound();
                    break;
                }
            case 7:
                {
                    // The tutorial message leads to a fresh stage intro through state 4.
                    if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1) {
                        break;
                    }
                    nextState = 4;
                    updateSound();
                    break;
                }
            case 8:
                {
                    // State 8 ends the session, releasing everything and returning 4.
                    if ((keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1) {
                        break;
                    }
                    nextState = 1;
                    dispatchAction();
                    dirty = true;
                    releaseResources();
                    updateSound();
                    return 4;
                }
            // state 9 waits for a key unless this is a bonus stage or mapId equals
            // groupMapIds[difficulty]
            case 9:
                if (!bonusStage && (keysHeld & 0x10) == 0 && (keysPressed & 0x10) == 0 && pendingKey == -1
                        && mapId != groupMapIds[difficulty]) {
                    break;
                }
                // once stage has run through mapIds[currentLevel], play moves to the next
                // level; otherwise the next stage of the same level follows through state 4
                if (stage >= mapIds[currentLevel].length) {
                    stage = 0;
                    // reaching the level just below unlockedLevels clamps currentLevel to the last
                    // level and unlockedLevels to getStepLimit() + 1. With both at their limits
                    // the game goes to state 8 and returns without updateSound: with 10 levels
                    // and unlockedLevels 11, finishing level 9 makes currentLevel 10, which is
                    // clamped back to 9, and leads to state 8
                    if (++currentLevel == unlockedLevels - 1) {
                        currentLevel = Math.min(getStepLimit() - 1, currentLevel);
                        unlockedLevels = Math.min(getStepLimit() + 1, unlockedLevels);
                        if (currentLevel == getStepLimit() - 1 && unlockedLevels == getStepLimit() + 1) {
                            nextState = 8;
                            return 0;
                        }
                    }
                    nextState = 5;
                } else {
                    nextState = 4;
                }
                updateSound();
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Draws the board every frame with the current dialog over it; nothing is drawn while dirty is
     * set.
     */
    public final void paint(Graphics g) {
        if (this.dirty) {
            return;
        }

        int w = screenWidth;
        int h = screenHeight;

        // The results dialog is centred in the area above the soft key bar, inside a border box of
        // the same size.
        if (state == 6 && !bonusStage) {
            paintBoard(g);
            if (!bonusStage) {
                int screenW = Platform.getWidth();
                int screenH = Platform.getHeight();
                int menuWidth = menu.getWidth();
                int menuHeight = menu.getHeight();
                int x = screenW - menuWidth >> 1;
                int y = screenH - menuHeight - Platform.getSoftKeyHeight() >> 1;
                hud.paintBorderBox(g, x, y, menuWidth, menuHeight);
                menu.paint(g, x, y);
            }
            return;
        }

        paintBoard(g);

        // Other dialogs are centred on the whole screen, and their border box is 90% as tall and
        // starts 5% lower plus one pixel. On the group map, state 9 shows the board alone.
        if (menu != null) {
            if (state == 9 && mapId == groupMapIds[difficulty]) {
                return;
            }

            int x = w - menu.getWidth() >> 1;
            int y = h - menu.getHeight() >> 1;

            // the first frame after a dialog opens is skipped
            if (firstFrame) {
                firstFrame = false;
                return;
            }

            hud.paintBorderBox(g, x, y + menu.getHeight() / 10 / 2 + 1, menu.getWidth(), menu.getHeight() * 9 / 10);
            menu.paint(g, x, y);
        }
    }

    /**
     * Replaces any dialog with a single text item, 80% of the screen wide and as tall as the text
     * needs within the screen height minus two soft key bars, and stops the sound.
     */
    private void showText(String text) {
        clearText();
        Platform.releaseResources();

        menu = new Menu();
        menu.init(1, 1, 3);
        menu.setFonts(frameStyle, frameStyle, frameStyle);
        menu.setAlign(2);
        menu.setItem(0, 1, text, (TileMap) null, 0);

        int maxHeight = Platform.getHeight() - (Platform.getSoftKeyHeight() << 1);
        int w = (Platform.getWidth() << 3) / 10;

        int textHeight = menu.measureHeight(w, maxHeight);
        menu.setSize(w, textHeight);

        Platform.stopSound();
    }

    private void clearText() {
        if (menu != null) {
            menu.close();
            menu = null;
        }
    }

    /**
     * Keys go to the dialog first. Types 0 and 1 are the press and release of a keypad key, type 3
     * stores a raw code in pendingKey, and other types are ignored.
     */
    public final void handleKey(int keyCode, int type) {
        if (menu != null) {
            menu.onKey(keyCode, type);
        }

        if (type != 0 && type != 1) {
            if (type == 3) {
                this.pendingKey = keyCode;
            }
            return;
        }

        // A key with no mapping gives 0 bits and changes nothing.
        int keyChar = Platform.getKeyChar(keyCode);
        int bits = 0;

        // one bit per keypad key
        switch (keyChar) {
        case '#':
            bits = 2048;
            break;

        case '*':
            bits = 1024;
            break;

        case '0':
            bits = 32;
            break;

        case '1':
            bits = 64;
            break;

        case '2':
            bits = 4;
            break;

        case '3':
            bits = 128;
            break;

        case '4':
            bits = 1;
            break;

        case '5':
            bits = 16;
            break;

        case '6':
            bits = 2;
            break;

        case '7':
            bits = 256;
            break;

        case '8':
            bits = 8;
            break;

        case '9':
            bits = 512;
            break;

        default:
            break;
        }

        // A press sets the bit in both masks. A release clears only keysHeld, so keysPressed stays
        // set until resetInput clears it.
        if (type == 0) {
            keysHeld |= bits;
            keysPressed |= bits;
            return;
        }

        keysHeld &= ~bits;
    }

    public static void enableSkip() {
        cheatsEnabled = true;
    }

    /**
     * Drops input and stops the sound; needsRedraw makes the next tick start the state's sound
     * again.
     */
    public final void pause() {
        resetInput();

        needsRedraw = true;
        Platform.stopSound();
    }

    public final void restart() {
        // Clearing gameInProgress and restarting at loading step 1 makes resources load again.
        gameInProgress = false;
        needsRedraw = true;
        clearText();
        // The stage intro opens on the next tick.
        nextState = 1;
        stopSound();
    }

    private void stopSound() {
        Platform.stopSound();
    }

    private void resetInput() {
        pendingKey = -1;
        keysHeld = 0;
        keysPressed = 0;
    }

    /**
     * Stops the current sound and starts the one for the current state. Play uses sound 9, most
     * dialogs use sound 1 once firstFrame is clear (the results dialog at once), and a loss uses
     * 23, followed by 13 in mirrored mode.
     */
    private void updateSound() {
        Platform.stopSound();

        switch (state) {
        case 0:
            Platform.playSound(9, 0);
            return;

        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            if (firstFrame && state != 6)
                break;

            Platform.playSound(1, 0);
            break;

        case 3:
            if (!firstFrame) {
                Platform.playSound(23, 0);

                if (mirrored) {
                    Platform.playSound(13, 0);
                    return;
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Returns 0 to value - 1: the remainder lies strictly between -value and value, so its
     * absolute value is below value. value must be positive, since 0 throws ArithmeticException.
     */
    private static int randomInt(int value) {
        return Math.abs(random.nextInt() % value);
    }

    /**
     * Rebuilds the board for currentLevel and stage. It resets per-stage counters, sets up a boss
     * on the difficulty's boss level, and reads the map stream. It then rotates everything for a
     * landscape screen, orders the tiles, paints the static board into boardImage and prepares the
     * intro line. The sprite data from loadStage step 1 must already be loaded.
     */
    private void loadLevel(boolean isResetMap) {
        blockedCells = null;
        powerTimer = 0;
        growthPending = 0;
        foodTimer = 1000;
        flashTimer = 80;
        flashing = false;
        flashFrame = 0;
        totalGrowth = 0;
        kills = 0;
        playTime = 0;
        filledSlots = 0;
        exitPlaced = false;
        bonusStage = false;
        bossPhaseTimer = 3000;
        scoreLimit = 30000;
        aiMode = 0;
        shakeTimer = 0;
        shakeX = 0;
        shakeY = 0;
        scorePopups.removeAllElements();
        // The score carried into this stage is kept before score is reset to 0 further down.
        stageStartScore = score;
        attemptCount = 500;
        applesSpawned = 0;

        byte blockedCellCount = 0;

        cameraX = 0;
        panY = 500;
        exitX = -1;
        exitY = -1;

        // A -1 entry in stepEnds means that difficulty has no boss level. Debug mode never loads
        // a boss.
        if (currentLevel == stepEnds[difficulty] && !mirrored) {
            bonusStage = true;
            bossParts.removeAllElements();

            switch (difficulty) {
            // Difficulty 0 loads its boss art here, and the boss itself appears later in phase 0.
            case 0:
                // Load failures are ignored, and assets keeps whatever it held before.
                try {
                    assets = SpriteLoader.loadSprite(720897, false, itemList);
                } catch (Exception e) {
                }
                bossPhase = 0;
                bossHealth = 4;
                bonusSprite = new Sprite(moveGraphic);
                bonusSprite.setSequence(0);
                break;

            // Difficulty 1: a head and five segments start at and beyond the right edge on row 0,
            // and phase 0 later moves them onto a chosen row.
            case 1:
                try {
                    assets = SpriteLoader.loadSprite(720897, false, itemList);
                } catch (Exception e) {
                }
                bonusSprite = new Sprite(assets);
                bonusSprite.setSequence(13);
                bossPhase = 0;
                bossHealth = 4;
                bossParts.addElement(new Creature(mapWidth - 1, 0, 90));
                ((Creature) bossParts.lastElement()).sprite = new Sprite(assets);
                for (int i = 0; i < 5; i++) {
                    bossParts.addElement(new Creature(mapWidth - 1 + i, 0, 91));
                    ((Creature) bossParts.lastElement()).sprite = new Sprite(assets);
                }
                break;

            // Difficulty 3 places four fixed parts at bonusSpawns. Difficulty 2 needs no setup
            // here, because its rival snake comes from the map.
            case 3:
                try {
                    assets = SpriteLoader.loadSprite(720898, false, itemList);
                } catch (Exception e) {
                }
                bossPhase = 0;
                bossHealth = 4;
                bonusSprite = new Sprite(assets);
                bonusSprite.setSequence(6);
                for (int i = 0; i < bonusSpawns.length; i++) {
                    bossParts.addElement(new Creature(bonusSpawns[i][0], bonusSpawns[i][1], 100));
                    ((Creature) bossParts.lastElement()).sprite = new Sprite(assets);
                    ((Creature) bossParts.lastElement()).sprite.setSequence(4);
                }
                break;

            default:
                break;
            }
        } else {
            bonusStage = false;
        }

        // The player is snake 0, and map records add others after it.
        snakes.removeAllElements();
        snakes.addElement(new Snake());
        tiles.removeAllElements();

        // Portal marks go back to -1 until map records set them.
        for (int i = 0; i < cellMarks.length; i++) {
            for (int j = 0; j < cellMarks[i].length; j++) {
                cellMarks[i][j] = -1;
            }
        }

        int spawnIndex = 0;
        DataInputStream dis;

        // In mirrored mode one fixed map is loaded for every stage.
        if (mirrored) {
            mapId = 589840;
            dis = Platform.openStream(589840);
        } else {
            mapId = mapIds[currentLevel][stage];
            dis = Platform.openStream(mapIds[currentLevel][stage]);
        }

        try {
            // Stream layout: layer count (byte), columns and rows (shorts), tile sprite count
            // (byte), then each layer as columns of row bytes. After that come a group count and,
            // per group, a skipped byte, a record count (int) and records of type (byte), x and y
            // (shorts) and a byte list with a one-byte length.
            byte layers = dis.readByte();
            short mapColumns = dis.readShort();
            short mapRows = dis.readShort();
            tileSprites = new Sprite[dis.readByte()];

            for (int i = 0; i < tileSprites.length; i++) {
                tileSprites[i] = new Sprite(background);
                tileSprites[i].setSequence(i);
            }

            // The arrays are always 14 by 19, the portrait size, so the header's columns and rows
            // must fit in that. Landscape is produced later by transposing.
            tileMap = new byte[14][19];
            grid = new byte[14][19];
            appleDistances = new byte[14][19];

            // Only tileMap is written here, so each layer read overwrites the one before; after
            // the loop it holds layer 0, the last one in the stream. Every layer still has to be
            // read to reach the object records behind it.
            for (int layer = layers - 1; layer >= 0; layer--) {
                for (int x = 0; x < mapColumns; x++) {
                    byte[] column = tileMap[x];
                    for (int y = 0; y < mapRows; y++) {
                        column[y] = dis.readByte();
                        // Tile ids of 4 (boardFrameIds[4]) and above mark a cell with 1, lower
                        // ids with 0. Object records below overwrite single cells with
                        // type-specific codes.
                        if (column[y] >= boardFrameIds[4])
                            grid[x][y] = 1;
                        else {
                            grid[x][y] = 0;
                        }
                    }
                }
            }

            // Record types place the player (0 to 3, with directions 0, 2, 1 and 3), items and
            // hazards, doors, apples, computer snakes (17 to 20), the exit (26), portal ends (29)
            // and moving arrows (33).
            byte groupCount = dis.readByte();
            for (int i = 0; i < groupCount; i++) {
                dis.readByte();
                int recordCount = dis.readInt();
                for (int j = 0; j < recordCount; j++) {
                    byte type = dis.readByte();
                    short x = dis.readShort();
                    short y = dis.readShort();
                    byte flowCount = dis.readByte();
                    byte[] flows = new byte[flowCount];
                    for (int k = 0; k < flowCount; k++) {
                        flows[k] = dis.readByte();
                    }

                    switch (type) {
                    case 0:
                        setupUnit(x, y, 0, 0);
                        break;

                    case 1:
                        setupUnit(x, y, 2, 0);
                        break;

                    case 2:
                        setupUnit(x, y, 1, 0);
                        break;

                    case 3:
                        setupUnit(x, y, 3, 0);
                        break;

                    case 4:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 27:
                    case 34:
                        // Each type 11 record reserves one row in blockedCells.
                        if (type == 11) {
                            blockedCellCount++;
                        }
                        grid[x][y] = (byte) (type + 3);
                        addTile(type, x, y, null);
                        break;

                    case 5:
                        grid[x][y] = 8;
                        // A key tile keeps its data, and applyEvent matches data[0] against each
                        // door's key.
                        addTile(5, x, y, flows);
                        break;

                    case 6:
                        // Doors fill two cells: type 6 the cell below, type 7 the cell to the
                        // right.
                        grid[x][y] = 9;
                        grid[x][y + 1] = 9;
                        addTile(6, x, y, flows);
                        break;

                    case 7:
                        grid[x][y] = 10;
                        grid[x + 1][y] = 10;
                        addTile(7, x, y, flows);
                        break;

                    case 13:
                        applesSpawned++;
                        grid[x][y] = (byte) (type + 3);
                        addTile(type, x, y, null);
                        break;

                    case 17:
                        // Each computer snake record appends a snake and configures the snake at
                        // index 1.
                        snakes.addElement(new Snake());
                        setupUnit(x, y, 0, 1);
                        break;

                    case 18:
                        snakes.addElement(new Snake());
                        setupUnit(x, y, 2, 1);
                        break;

                    case 19:
                        snakes.addElement(new Snake());
                        setupUnit(x, y, 1, 1);
                        break;

                    case 20:
                        snakes.addElement(new Snake());
                        setupUnit(x, y, 3, 1);
                        break;

                    case 26:
                        exitX = (byte) x;
                        exitY = (byte) y;
                        break;

                    case 29:
                        // The first portal record fills mark 0 and the second mark 1.
                        markCell(spawnIndex, x, y);
                        spawnIndex++;
                        break;

                    case 33:
                        grid[x][y] = 36;
                        addTile(33, x, y, flows);
                        break;

                    default:
                        break;
                    }
                }
            }

            // If reading fails before this point, blockedCells stays null.
            blockedCells = new byte[blockedCellCount][2];
            dis.close();
        } catch (IOException e) {
        }

        screenWidth = Platform.getWidth();
        screenHeight = Platform.getHeight();

        // A screen at least as wide as it is tall uses a 19 by 14 map; the portrait data from the
        // stream is then transposed by flipAll.
        if (screenWidth >= screenHeight) {
            mapWidth = 19;
            mapHeight = 14;
            landscape = true;
        } else {
            mapWidth = 14;
            mapHeight = 19;
            landscape = false;
        }

        computePixels();
        if (landscape) {
            screenWidth = Platform.getWidth();
            screenHeight = Platform.getHeight();

            mapWidth = 19;
            mapHeight = 14;

            flipAll();
            computePixels();
        }

        boolean swapped;
        do {
            swapped = false;
            // Sorted by descending column; the second pass then moves every apple (kind 13) ahead
            // of the other tiles. Swaps happen only on strict comparisons, so each group keeps its
            // column order.
            for (int i = 0; i < tiles.size() - 1; i++) {
                if (((Creature) tiles.elementAt(i)).x < ((Creature) tiles.elementAt(i + 1)).x) {
                    swapElements(tiles, i, i + 1);
                    swapped = true;
                }
            }
        } while (swapped);

        do {
            swapped = false;
            for (int i = 0; i < tiles.size() - 1; i++) {
                if (((Creature) tiles.elementAt(i + 1)).type == 13
                        && ((Creature) tiles.elementAt(i)).type != 13) {
                    swapElements(tiles, i, i + 1);
                    swapped = true;
                }
            }
        } while (swapped);

        updateHeadSequences();

        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        // The image needs the board, the top margin and half a cell of height, plus one cell of
        // width, but is never smaller than the screen; it is reused when the size is unchanged.
        int imageHeight = mapHeight * 14 + getCutoffHeight() + 7;
        int imageWidth = mapWidth * 14 + 14;

        imageWidth = imageWidth < screenW ? screenW : imageWidth;
        imageHeight = imageHeight < screenH ? screenH : imageHeight;

        if (boardImage == null || imageWidth != boardImage.getWidth()
                || imageHeight != boardImage.getHeight()) {
            boardImage = Image.createImage(imageWidth, imageHeight);
        }

        Graphics g = boardImage.getGraphics();
        // The board is centred horizontally in the image and vertically on the screen, but never
        // starts above the top margin.
        int originX = imageWidth - levelWidth >> 1;
        int originY = Math.max(getCutoffHeight(), screenH - levelHeight >> 1);

        boardOriginX = originX;
        boardOriginY = originY;

        g.setColor(backgroundColors[difficulty]);
        g.fillRect(0, 0, boardImage.getWidth(), boardImage.getHeight());

        if (needsFloorTiles()) {
            int boardW = mapWidth * 14;
            int boardH = mapHeight * 14;
            // startX and startY line the floor grid up with the board origin: an origin of 23
            // gives 23 % 14 = 9 and a start of -5, so floor columns fall at -5, 9 and 23.
            int startX = -(14 - originX % 14);
            int startY = -(14 - originY % 14);

            // tiles outside the board frame
            for (int i = 0; i < floorMap.length; i++) {
                int tileX = i * 14 + startX;
                for (int j = 0; j < floorMap[i].length; j++) {
                    int tileY = j * 14 + startY;
                    // Only floor cells outside the board, allowing one cell of margin, are
                    // painted.
                    if (tileX < originX + 14 || tileX > originX + boardW - 14
                            || tileY < originY + 14 || tileY > originY + boardH - 14) {
                        boardSprite.setSequence(floorMap[i][j]);
                        boardSprite.setPosition(tileX, tileY);
                        boardSprite.paint(g);
                    }
                }
            }

            // Sequences 56 and 57 draw the top and bottom edges, and 58 and 59 the left and right.
            for (int i = 0; i < mapWidth; i++) {
                boardSprite.setSequence(56);
                boardSprite.setPosition(originX + i * 14, originY);
                boardSprite.paint(g);

                boardSprite.setSequence(57);
                boardSprite.setPosition(originX + i * 14, originY + boardH);
                boardSprite.paint(g);
            }

            for (int i = 0; i < mapHeight; i++) {
                boardSprite.setSequence(58);
                boardSprite.setPosition(originX, originY + i * 14);
                boardSprite.paint(g);

                boardSprite.setSequence(59);
                boardSprite.setPosition(originX + boardW, originY + i * 14);
                boardSprite.paint(g);
            }
        } else {
            int offset = 0;

            if (landscape) {
                offset = 4;
            }

            // Four frame pieces are drawn from boardFrameIds 1, 0, 3 and 2, with the landscape set
            // four sequences further on.
            boardSprite.setSequence(boardFrameIds[1] + offset);
            boardSprite.setPosition(originX, originY);
            boardSprite.paint(g);

            boardSprite.setSequence(boardFrameIds[0] + offset);
            boardSprite.setPosition(originX + levelWidth, originY);
            boardSprite.paint(g);

            boardSprite.setSequence(boardFrameIds[3] + offset);
            boardSprite.setPosition(originX, originY);
            boardSprite.paint(g);

            boardSprite.setSequence(boardFrameIds[2] + offset);
            boardSprite.setPosition(originX, originY + levelHeight);
            boardSprite.paint(g);
        }

        // On difficulty 1 a rectangle in the background colour is drawn at the board's edge.
        if (difficulty == 1) {
            g.setColor(backgroundColors[difficulty]);
            g.drawRect(originX - 1, originY, levelWidth, levelHeight);
        }

        // Id 4 is the same threshold used when the tiles were read. Blank cells are painted with
        // tileSprites[0].
        int blank = boardFrameIds[4];
        int i = mapWidth;
        while (--i >= 0) {
            byte[] tileColumn = tileMap[i];
            int xPosition = originX + i * 14;
            int j = mapHeight;
            while (--j >= 0) {
                int yPosition = originY + j * 14;
                // Cells holding 4 show tile 0 in the image while paintBoard draws tile 4 over them
                // every frame, so a breakable cell disappears as soon as tileMap is set to 0,
                // without repainting the image.
                if (tileColumn[j] != blank) {
                    // Tile ids index tileSprites directly, so every id in the file must be below the
                    // sprite count given in the header.
                    tileSprites[tileColumn[j]].setPosition(xPosition, yPosition);
                    tileSprites[tileColumn[j]].paint(g);
                } else {
                    tileSprites[0].setPosition(xPosition, yPosition);
                    tileSprites[0].paint(g);
                }
            }
        }

        frozen = false;
        bossLeaving = false;

        // A map with no apple and no exit asks tick for one.
        if (applesSpawned <= 0 && !exitPlaced) {
            pendingFood = 1;
        } else {
            pendingFood = 0;
        }

        bossRow = -1;
        bossSpawning = false;
        spawnCount = 0;
        failed = false;
        specialCooldown = 5;

        // blockedCells rows go back to -1 so that updateEnemies records the current positions.
        if (blockedCells != null) {
            for (int k = 0; k < blockedCells.length; k++) {
                blockedCells[k][0] = -1;
                blockedCells[k][1] = -1;
            }
        }

        cyclePhase = 0;
        // The cursor's sequence follows difficulty, limited to 3.
        cursor.setSequence(Math.min(difficulty, 3));
        frameTimer = 3000;

        int index = snakes.size();
        while (--index >= 0) {
            ((Snake) snakes.elementAt(index)).stepTimer = 250;
        }

        animationTimer = 80;
        // The stage score starts at 0 plus any slot score stored for this exact level and stage.
        score = 0;

        if (slotTable[difficulty][0] == currentLevel && slotTable[difficulty][1] == stage) {
            score += slotIds[difficulty];
        }

        if (bonusStage) {
            levelText = Platform.getText(86);
            return;
        }

        // levelText states the target length for the difficulty.
        levelText = Platform.format(Platform.getText(87),
                new String[] { Integer.toString(targetLengths[difficulty]) });
    }

	private void setupUnit(int cellX, int cellY, int direction, int snakeIndex)
	{
		// snakeIndex indexes both snakes and unitSequences, and index 1 is the only one marked
		// secondary, which also sets bonusStage.
		Snake snake = (Snake)snakes.elementAt(snakeIndex);
		if (snakeIndex == 1)
		{
			snake.aiControlled = true;
			bonusStage = true;
		}

		snake.headAnimation = new Sprite(snakeGraphic);
		snake.bodyAnimation = new Sprite(snakeGraphic);
		snake.tailAnimation = new Sprite(snakeGraphic);
		snake.trailAnimation = new Sprite(snakeGraphic);
		snake.phase = 0;
		snake.canTurn = false;
		snake.blocked = false;
		snake.path.removeAllElements();
		snake.trail.removeAllElements();
		snake.tailAnimation.setSequence(unitSequences[snakeIndex][14]);
		snake.bodyAnimation.setSequence(unitSequences[snakeIndex][13]);
		snake.trailAnimation.setSequence(unitSequences[snakeIndex][15]);

		int pathEndX = cellX;
		int pathEndY = cellY;
		// The path lists the head first and extends against the direction: a player at (5, 5) with
		// direction 0 gets (5, 5), (5, 4) and (5, 3) as head, body and tail, and a computer snake
		// gets three body cells, five cells in all.
		snake.path.addElement(new Creature(pathEndX, pathEndY, 65));

		snake.moveTo(pathEndX * 14, pathEndY * 14);

		// The secondary unit starts with a longer body
		int pathLength = 1;
		if (snake.aiControlled) pathLength = 3;
		while (--pathLength >= 0)
		{
			switch (direction)
			{
				case 0: pathEndY--; break;
				case 1: pathEndY++; break;
				case 2: pathEndX++; break;
				case 3: pathEndX--; break;
			}
			snake.path.addElement(new Creature(pathEndX, pathEndY, 66));
		}

		int j = 1;
		while (--j >= 0)
		{
			switch (direction)
			{
				case 0: pathEndY--; break;
				case 1: pathEndY++; break;
				case 2: pathEndX++; break;
				case 3: pathEndX--; break;
			}
			snake.path.addElement(new Creature(pathEndX, pathEndY, 67));
		}

		// heading uses the same numbers as direction, so the snake moves away from its body.
		snake.heading = direction;
		snake.cellX = cellX;
		snake.cellY = cellY;
	}

	/**
	 * Adds points times multiplier and records a pop-up holding both numbers: 500 points at
	 * multiplier 3 adds 1500 and shows 3x500. The pop-up starts at 14000, and tick wears it down.
	 */
	private void addScore(int points, int x, int y, int multiplier)
	{
		score += multiplier * points;
		scorePopups.addElement(new Creature(x, y, 0));
		Creature popup = (Creature)scorePopups.lastElement();
		popup.countdown = 14000;
		popup.points = points;
		popup.multiplier = multiplier;
	}

	/**
	 * Handles a snake entering a cell with a positive grid code other than 1. The code minus 3 is
	 * the tile kind that put it there, so each case handles one kind. A case may block the snake,
	 * give it an effect or a score, and often clears the cell with a burst effect (kind 16).
	 */
	private void applyEvent(int code, int x, int y, Snake unit)
	{
		code -= 3;
		switch (code)
		{
			// Kind 4 queues three more food items.
			case 4:
				pendingFood += 3;
				grid[x][y] = 0;
				addTile(16, x, y, null);
				return;
			case 5:
			{
				// Open every door that carries the same key as the tile that was hit
				byte key = -1;
				// Finds the key of the tile at the cell, then walks the tile list backwards,
				// replacing each door with that key by a one-shot opening animation and freeing
				// both of its cells. The new tile is appended behind the walk, so it is not
				// visited again.
				int i = tiles.size();
				while (--i >= 0)
				{
					Creature block = (Creature)tiles.elementAt(i);
					if (block.x == x && block.y == y)
					{
						key = block.data[0];
						break;
					}
				}
				int k = tiles.size();
				while (--k >= 0)
				{
					Creature block = (Creature)tiles.elementAt(k);
					switch (block.type)
					{
						case 6:
						case 7:
							if (key == block.data[0])
							{
								grid[block.x][block.y] = 0;
								// Doors fill two cells: kind 7 also clears the cell to the right,
								// kind 6 the cell below.
								if (block.type == 7)
								{
									grid[block.x + 1][block.y] = 0;
								}
								else
								{
									grid[block.x][block.y + 1] = 0;
								}
								byte frame = altStepTable[block.type][difficulty];
								Creature opened = new Creature(block.x, block.y, 16);
								opened.sprite = new Sprite(moveGraphic);
								opened.sprite.setSequence(frame);
								opened.behavior = 1;
								opened.layer = 1;
								tiles.addElement(opened);
								tiles.removeElementAt(k);
							}
							continue;
						default:
							continue;
					}
				}
				grid[x][y] = 0;
				addTile(16, x, y, null);
				return;
			}
			// Doors (6 and 7), reserved cells (11) and obstacles (14) block the snake.
			case 6:
				unit.blocked = true;
				break;
			case 7:
				unit.blocked = true;
				return;
			case 8:
			{
				// A power item. A snake already powered gets its 7000 units back and stops
				// blinking; otherwise it enters phase 1, the power-up animation, and tick moves it
				// to phase 2 later.
				powerTimer--;
				if (unit.phase == 2)
				{
					unit.blinking = false;
					unit.timeLeft = 7000;
				}
				else
				{
					unit.phase = 1;
					grid[x][y] = 0;
				}
				addTile(16, x, y, null);
				return;
			}
			// The special item starts the flash that tick runs.
			case 9:
				flashing = true;
				addTile(16, x, y, null);
				return;
			case 10:
			{
				// A speed item makes the snake fast for 7000 units.
				unit.fast = true;
				unit.timeLeft = 7000;
				unit.stepTimer = 500;
				addTile(16, x, y, null);
				return;
			}
			case 11:
				unit.blocked = true;
				return;
			case 13:
			{
				// An apple. The multiplier is the trail length plus one, so with two trail pieces
				// still moving along the body an apple adds 3 x 500 = 1500. One segment of growth
				// is queued.
				if (!mirrored)
				{
					itemCount++;
					if (cheatsEnabled)
					{
						itemCount += 10000;
					}
				}
				specialCooldown--;
				if (!unit.aiControlled)
				{
					addScore(500, x, y, unit.trail.size() + 1);
					totalGrowth += unit.trail.size() + 1;
				}
				grid[x][y] = 0;
				if (code == 13)
				{
					growthPending++;
				}
				addTile(16, x, y, null);
				return;
			}
			case 14:
				unit.blocked = true;
				return;
			case 26:
			{
				// The exit stops the snake and keeps its heading for the shrink, and records its
				// length for the stars.
				unit.stopped = true;
				unit.queuedHeading = unit.heading;
				unit.blocked = false;
				exitLength = unit.path.size();
				return;
			}
			case 27:
				return;
			case 28:
				return;
			case 29:
			{
				// Teleport to the other end of the portal pair
				if (!unit.turning)
				{
					addTile(16, x, y, null);
					int target = 0;
					if (x == cellMarks[0][0] && y == cellMarks[0][1])
					{
						target = 1;
					}
					unit.nextX = cellMarks[target][0];
					unit.nextY = cellMarks[target][1];
					addTile(16, cellMarks[target][0], cellMarks[target][1], null);
					unit.turning = true;
					return;
				}
				break;
			}
			case 33:
			{
				// A moving arrow is destroyed by a powered snake and blocks any other.
				if (unit.phase == 2)
				{
					removeTile(x, y, 33);
					addTile(15, x, y, null);
					return;
				}
				unit.blocked = true;
				return;
			}
			case 34:
			{
				// Kind 34 scores 1500 for the player and queues three segments of growth.
				grid[x][y] = 0;
				addTile(16, x, y, null);
				if (!unit.aiControlled)
				{
					addScore(1500, x, y, 1);
					totalGrowth++;
				}
				growthPending += 3;
				return;
			}
			case 80:
			case 81:
			{
				// The difficulty 0 boss (80) or a minion (81): a powered snake hits it and moves
				// the boss to phase 3, and hitting the boss itself starts its hit animation.
				if (unit.phase == 2)
				{
					bossPhase = 3;
					if (code == 80)
					{
						bossLeaving = true;
					}
					addTile(16, x, y, null);
					return;
				}
				unit.blocked = true;
				return;
			}
			case 90:
			case 91:
			{
				// The difficulty 1 serpent: a powered hit starts its defeat sequence (phase -1).
				if (unit.phase == 2)
				{
					bossPhase = -1;
					bossLeaving = true;
					addTile(16, x, y, null);
					return;
				}
				unit.blocked = true;
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Creates a tile of the given kind at a cell, with its sequence from stepTable, and puts it in
	 * tiles. behavior picks its update rule in updateEnemies, and layer says whether paintBoard
	 * queues it before (0) or after (1) the snakes.
	 */
	private void addTile(int kind, int x, int y, byte[] data)
	{
		Creature block = new Creature(x, y, kind);
		switch (kind)
		{
			case 33:
				block.sprite = new Sprite(arrowGraphic);
				break;
			default:
				block.sprite = new Sprite(moveGraphic);
				break;
		}
		int variant = 0;
		// Kinds with a single sequence ignore difficulty.
		if (stepTable[kind].length > 1)
		{
			variant = difficulty;
		}
		block.sprite.setSequence(stepTable[kind][variant]);
		// data is kept as passed; moving arrows and key tiles read it later.
		block.data = data;
		switch (kind)
		{
			case 4:
			case 5:
			case 8:
			case 9:
			case 10:
			case 28:
			case 34:
				if (kind == 8)
				{
					// powerTimer counts live kind 8 tiles; removeTile and applyEvent case 8 take
					// it back down.
					powerTimer++;
				}
				block.behavior = 4; block.layer = 0;
				break;
			case 6:
			case 7:
				block.behavior = 4; block.layer = 1;
				break;
			case 11:
				block.behavior = 6; block.layer = 0;
				break;
			case 13:
			case 27:
				block.behavior = 3; block.layer = 0;
				break;
			case 14:
				block.behavior = 0; block.layer = 0;
				break;
			case 15:
			case 16:
				block.behavior = 1; block.layer = 1;
				break;
			case 26:
				block.behavior = 5; block.layer = 0;
				break;
			case 29:
				block.behavior = 7; block.layer = 0;
				break;
			case 33:
				block.behavior = 8; block.layer = 1;
				break;
			case 35:
				block.behavior = 7; block.layer = 1;
				break;
			default:
				break;
		}
		// Tiles 15 and 16 are appended; all others go to the front of the list
		if (kind != 15 && kind != 16)
		{
			tiles.insertElementAt(block, 0);
			return;
		}
		tiles.addElement(block);
	}

	/**
	 * Clears a cell for a moving hazard with code blockType and reacts to what holds it. It
	 * returns true only when an unpowered player's head holds the cell and the hazard is the
	 * difficulty 1 serpent; that snake is then marked blocked.
	 */
	private boolean tryOccupy(int x, int y, int blockType)
	{
		byte cellValue;
		if ((cellValue = grid[x][y]) > 0)
		{
			switch (cellValue)
			{
				case 1:
				{
					// Only the player's path is searched for a body cell here.
					Snake unit = (Snake)snakes.elementAt(0);
					Vector path = unit.path;
					int i = path.size();
					while (--i >= 0)
					{
						Creature body = (Creature)path.elementAt(i);
						if (body.x != x || body.y != y)
						{
							continue;
						}
						if (i == 0 && unit.phase != 2 && (blockType == 90 || blockType == 91))
						{
							unit.blocked = true;
							return true;
						}
						// A powered head meeting an arrow destroys the arrow through applyEvent
						// with the arrow's grid code, 36.
						if (i == 0 && blockType == 33 && unit.phase == 2)
						{
							applyEvent(36, x, y, unit);
							return false;
						}
						// Cut off the tail segment
						Creature tailCell = (Creature)unit.path.elementAt(unit.path.size() - 1);
						grid[tailCell.x][tailCell.y] = 0;
						unit.path.removeElementAt(unit.path.size() - 1);
						((Creature)unit.path.lastElement()).type = 67;
						if (path.size() < 3)
						{
							nextState = 3;
						}
						break;
					}
					// Whether or not a body cell matched, a breakable cell (tileMap 4) is broken,
					// and the cell is cleared with a burst effect.
					if (tileMap[x][y] == boardFrameIds[4]) tileMap[x][y] = 0;
					addTile(15, x, y, null);
					grid[x][y] = 0;
					break;
				}
				default:
					// Any other occupant is removed as the tile kind of its code, unless it
					// already carries the hazard's own code, is a reserved cell (14), or the
					// hazard is an arrow.
					if (cellValue != blockType && cellValue != 14 && blockType != 33) removeTile(x, y, cellValue - 3);
					break;
			}
		}
		return false;
	}

	/**
	 * True for an obstacle, apple or power item whose grid cell has gone back to 0; updateEnemies
	 * then drops the tile.
	 */
	private static boolean isPassable(Creature block)
	{
		int type;
		if (grid[block.x][block.y] == 0 && ((type = block.type) == 14 || type == 13 || type == 8))
		{
			return true;
		}
		return false;
	}

	/**
	 * Removes at most one tile at the cell, searching from the end, of the given kind or of any
	 * kind for -1. Exit and portal tiles are skipped, and the cell is set to 0.
	 */
	private void removeTile(int x, int y, int blockType)
	{
		int i = tiles.size();
		while (--i >= 0)
		{
			Creature block = (Creature)tiles.elementAt(i);
			if (block.type != 26 && block.type != 29 && block.x == x && block.y == y
					&& (blockType == block.type || blockType == -1))
			{
				if (block.type != 13 && block.type == 8) powerTimer--;
				grid[x][y] = 0;
				tiles.removeElementAt(i);
				return;
			}
		}
	}

    /**
     * Updates every tile once: animations, removal when its cell is freed or reached, the kind 11
     * cycle and the portal codes. pathBlocked is true for the call made on a cell step, when
     * moving arrows take one step; the frame call passes false.
     */
    private void updateEnemies(int elapsed, boolean pathBlocked) {
        frameTimer -= elapsed;
        // frameTimer counts down by the elapsed amount. Each time it runs out, cyclePhase steps
        // once through 0..4 and the timer restarts at 3000.
        if (frameTimer <= 0) {
            frameTimer = 3000;
            cyclePhase++;
            if (cyclePhase > 4) {
                cyclePhase = 0;
            }
        }
        int exitActive = 0;
        int exitMarkCount = 0;
        int blockedCount = 0;
        int blockedRow = 0;
        for (int k = tiles.size(); --k >= 0; ) {
            int seqColumn = 0;
            Creature creature;
            Sprite sprite = (creature = (Creature) tiles.elementAt(k)).sprite;
            int type = creature.type;
            // exitActive records whether any apple exists or the exit is placed; without either, a
            // new apple is requested at the end.
            if (creature.type == 13 || exitPlaced) {
                exitActive = 1;
            }
            if (stepTable[type].length > 1) {
                seqColumn = difficulty;
            }
            // data holds (direction, count) pairs. The arrow moves count steps in direction, then
            // uses the next pair, wrapping at the end: with frameTicks starting at 0, data {1, 3,
            // 0, 2} moves three cells right and two up, then repeats.
            if (pathBlocked && creature.behavior == 8) {
                int oldCol = creature.x;
                int oldRow = creature.y;
                creature.frameTicks++;
                if (creature.frameTicks > creature.data[creature.pathStep + 1]) {
                    creature.frameTicks = 1;
                    creature.pathStep += 2;
                }
                if (creature.pathStep >= creature.data.length) {
                    creature.pathStep = 0;
                }
                switch (creature.data[creature.pathStep]) {
                    case 0:
                        creature.y--;
                        break;
                    case 1:
                        creature.x++;
                        break;
                    case 2:
                        creature.y++;
                        break;
                    case 3:
                        creature.x--;
                }
                // The old cell is freed before the new one is claimed; tryOccupy clears whatever
                // is in the way, and the arrow then marks its cell 36.
                grid[oldCol][oldRow] = 0;
                if (tryOccupy(creature.x, creature.y, 33)) {
                    tiles.removeElementAt(k);
                    continue;
                }
                grid[creature.x][creature.y] = 36;
            } else {
                if (creature.hasOverlay) {
                    creature.overlay.advance();
                }
                // A type-13 creature in the exit column, within two rows above or below
                // exitY, clears its cell once the exit has been seen.
                if (exitPlaced && creature.x == exitX && type == 13
                        && creature.y >= exitY - 2 && creature.y <= exitY + 2) {
                    grid[creature.x][creature.y] = 0;
                    pendingFood++;
                }
                switch (creature.behavior) {
                    // Obstacles (kind 14) play their first sequence, then the second, and vanish
                    // once their cell is cleared.
                    case 0:
                        if (sprite.sequence == stepTable[type][seqColumn]
                                && sprite.frame >= sprite.frameCount - 1) {
                            sprite.setSequence(altStepTable[type][seqColumn]);
                        }
                        if (isPassable(creature)) {
                            tiles.removeElementAt(k);
                        } else {
                            sprite.advance();
                        }
                        break;
                    // One-shot effects vanish on their last frame.
                    case 1:
                        if (sprite.frame >= sprite.frameCount - 1) {
                            tiles.removeElementAt(k);
                        } else {
                            sprite.advance();
                        }
                        break;
                    case 2: {
                        int ended = 0;
                        for (int j = snakes.size(); --j >= 0; ) {
                            Snake snake = (Snake) snakes.elementAt(j);
                            if (creature.x == snake.cellX && creature.y == snake.cellY) {
                                sprite.setSequence(altStepTable[type][seqColumn]);
                                break;
                            }
                        }
                        if (sprite.sequence == altStepTable[type][seqColumn]
                                && sprite.frame >= sprite.frameCount - 1) {
                            ended = 1;
                        }
                        if (ended == 1 || isPassable(creature)) {
                            tiles.removeElementAt(k);
                        } else {
                            sprite.advance();
                        }
                        break;
                    }
                    // Apples and kind 27 tiles (behavior 3), and an active exit tile (behavior 5),
                    // switch to their second sequence after the first. They vanish when a snake's
                    // cell matches or when their cell has been freed.
                    case 3:
                    case 5:
                        if (creature.behavior != 5 || creature.active) {
                            if (sprite.sequence == stepTable[type][seqColumn]
                                    && sprite.frame >= sprite.frameCount - 1) {
                                sprite.setSequence(altStepTable[type][seqColumn]);
                            }
                            sprite.advance();
                            boolean snakeOnCell = false;
                            for (int j = snakes.size(); --j >= 0; ) {
                                Snake snake = (Snake) snakes.elementAt(j);
                                if (creature.x == snake.cellX && creature.y == snake.cellY) {
                                    snakeOnCell = true;
                                    break;
                                }
                            }
                            if (snakeOnCell || isPassable(creature)) {
                                tiles.removeElementAt(k);
                            }
                        }
                        break;
                    // Items and doors vanish when a snake reaches them, and a door also counts its
                    // second cell.
                    case 4: {
                        int snakeOnCell = 0;
                        for (int j = snakes.size(); --j >= 0; ) {
                            Snake snake = (Snake) snakes.elementAt(j);
                            if (type == 7) {
                                if ((creature.x == snake.cellX || creature.x + 1 == snake.cellX)
                                        && creature.y == snake.cellY) {
                                    snakeOnCell = 1;
                                }
                            } else if (type == 6) {
                                if (creature.x == snake.cellX) {
                                    if (creature.y == snake.cellY || creature.y + 1 == snake.cellY) {
                                        snakeOnCell = 1;
                                    }
                                }
                            } else if (creature.x == snake.cellX && creature.y == snake.cellY) {
                                snakeOnCell = 1;
                                break;
                            }
                        }
                        if (snakeOnCell != 0 || isPassable(creature)) {
                            tiles.removeElementAt(k);
                        } else {
                            sprite.advance();
                        }
                        break;
                    }
                    // Reserved cells (kind 11). The first time each tile is seen, its cell is
                    // recorded in blockedCells in list order.
                    case 6:
                        blockedCount++;
                        if (blockedCells[blockedRow][0] == -1) {
                            blockedCells[blockedRow][0] = (byte) creature.x;
                            blockedCells[blockedRow][1] = (byte) creature.y;
                        }
                        blockedRow++;
                        // cyclePhase runs through a five-phase cycle. Phases 0 and 1 free the cell
                        // to -1. Phases 2 and 3 claim it as 14 if it is -1, 0 or already 14, and
                        // otherwise mark the creature blocked. Phase 4 turns an unblocked claimed
                        // cell into -11.
                        switch (cyclePhase) {
                            case 4:
                                if (!creature.blocked && grid[creature.x][creature.y] == 14) {
                                    creature.waitTicks = 0;
                                    sprite.setSequence(altStepTable[type][seqColumn], 0);
                                    sprite.loopFrame = repeatCounts[difficulty];
                                    grid[creature.x][creature.y] = -11;
                                    break;
                                }
                                sprite.setSequence(stepTable[type][seqColumn]);
                                break;
                            case 2:
                            case 3:
                                if (!creature.blocked) {
                                    if (grid[creature.x][creature.y] == -1
                                            || grid[creature.x][creature.y] == 0
                                            || grid[creature.x][creature.y] == 14) {
                                        grid[creature.x][creature.y] = 14;
                                        creature.waitTicks = 0;
                                        sprite.setSequence(stepTable[type][seqColumn], 0);
                                        sprite.loopFrame = repeatCounts[difficulty];
                                    } else {
                                        sprite.setSequence(stepTable[type][seqColumn]);
                                        creature.blocked = true;
                                    }
                                } else {
                                    // an already blocked cell is not advanced this tick
                                    sprite.setSequence(stepTable[type][seqColumn]);
                                    continue;
                                }
                                break;
                            case 0:
                            case 1:
                                grid[creature.x][creature.y] = -1;
                                creature.blocked = false;
                                creature.waitTicks = 0;
                                sprite.setSequence(stepTable[type][seqColumn]);
                        }
                        sprite.advance();
                        break;
                    // Portal ends and kind 35 tiles write their grid code back on every update,
                    // restoring it if something overwrote the cell.
                    case 7:
                        if (creature.type == 29) {
                            exitMarkCount++;
                        }
                        grid[creature.x][creature.y] = (byte) (type + 3);
                        sprite.advance();
                        break;
                    case 8:
                        sprite.advance();
                }
            }
        }
        // When fewer reserved tiles remain than were recorded, all of them are rebuilt at the
        // recorded cells and claimed with code 14.
        if (blockedCells != null && blockedCount < blockedCells.length) {
            int blockedKind = 11;
            for (int k = tiles.size(); --k >= 0; ) {
                if (((Creature) tiles.elementAt(k)).type == blockedKind) {
                    tiles.removeElementAt(k);
                }
            }
            for (int row = 0; row < blockedCells.length; row++) {
                addTile(blockedKind, blockedCells[row][0], blockedCells[row][1], null);
                grid[blockedCells[row][0]][blockedCells[row][1]] = 14;
            }
        }
        // Missing portal tiles are rebuilt at both marks, only on the frame call.
        if (exitMarkCount < 2 && cellMarks[0][0] > -1 && !pathBlocked) {
            for (int k = tiles.size(); --k >= 0; ) {
                if (((Creature) tiles.elementAt(k)).type == 29) {
                    tiles.removeElementAt(k);
                }
            }
            markCell(0, cellMarks[0][0], cellMarks[0][1]);
            markCell(1, cellMarks[1][0], cellMarks[1][1]);
        }
        if (exitActive == 0) {
            pendingFood = 1;
            applesSpawned = 0;
        }
    }

    /**
     * Moves each trail piece two entries further along the path and onto that entry's cell, and
     * removes pieces that run past the tail. A piece started at the head of a seven-segment path
     * reaches entries 2, 4 and 6 and is removed on its fourth step.
     */
    private static void updatePathMovers(Vector movers, Vector waypoints) {
        for (int index = movers.size(); --index >= 0; ) {
            Creature creature = (Creature) movers.elementAt(index);
            creature.trailIndex += 2;
            if (creature.trailIndex >= waypoints.size()) {
                movers.removeElementAt(index);
            } else {
                Creature waypoint = (Creature) waypoints.elementAt(creature.trailIndex);
                creature.x = waypoint.x;
                creature.y = waypoint.y;
            }
        }
    }

    private void shakeScreen(int duration, int strength) {
        shakeTimer = duration;
        shakeStrength = strength;
    }

    /**
     * Tries five random cells and queues a rock (kind 101) on each free one. Its countdown is the
     * larger map side plus 0 to 4, so 19 to 23 on a 14 by 19 map. paintBoard draws the rock that
     * many cells to the right of and above its target, closing in as the countdown falls.
     */
    private void launchBossAttack() {
        for (int i = 0; i < 5; i++) {
            int col = randomInt(mapWidth - 1);
            int row = randomInt(mapHeight - 1);
            int extraDelay = randomInt(5);
            if (grid[col][row] == 0) {
                bossParts.addElement(new Creature(col, row, 101));
                ((Creature) bossParts.lastElement()).sprite = new Sprite(assets);
                ((Creature) bossParts.lastElement()).sprite.setSequence(0);
                ((Creature) bossParts.lastElement()).active = false;
                ((Creature) bossParts.lastElement()).countdown = Math.max(mapWidth, mapHeight) + extraDelay;
            }
        }
    }

    /**
     * Ends the current stage. It awards stars from exitLength and moves to the next stage; after a
     * level's last stage it raises the level's best and the unlock count. It then saves and opens
     * the results dialog.
     */
    private void completeLevel() {
        // Reaching the level equal to stepEnds[3] (23) sets bossReached.
        if (currentLevel == stepEnds[3]) {
            bossReached = true;
        }
        // The thresholds overlap so that the last passing test wins. With a duration of 20, a
        // exitLength of 21 to 25 gives 1, 26 to 29 gives 2, and 30 or more gives 3.
        if (exitLength > targetLengths[difficulty]) {
            filledSlots = 1;
        }
        if (exitLength > targetLengths[difficulty] + 5) {
            filledSlots = 2;
        }
        if (exitLength >= targetLengths[difficulty] + 10) {
            filledSlots = 3;
        }
        starTotal += filledSlots;
        if (!bonusStage) {
            ((Snake) snakes.elementAt(0)).trail.removeAllElements();
        }
        // The best score is the per-stage average bonus, using integer division, and is only
        // raised, never lowered. For example, a starTotal of 7 over 3 stages stores 2 unless 2 or
        // more is already stored.
        if (++stage >= mapIds[currentLevel].length) {
            if (!bonusStage) {
                bestScores[currentLevel] = (byte) Math.max(starTotal / mapIds[currentLevel].length,
                        bestScores[currentLevel]);
            }
            // Only finishing the level just below unlockedLevels moves it forward, so replaying an
            // earlier level changes nothing.
            if (currentLevel + 1 == unlockedLevels) {
                unlockedLevels++;
            }
        }
        saveProgress();
        nextState = 6;
    }

    /**
     * Picks each head sequence from unitSequences by heading, then by fast, then by phase and
     * blinking. Heading 3 reuses heading 2's columns with a second argument of 1, but only when
     * the snake is not fast.
     */
    private void updateHeadSequences() {
        for (int i = snakes.size(); --i >= 0; ) {
            Snake snake = (Snake) snakes.elementAt(i);
            // The first entry reads row 0 of unitSequences, and every other entry reads row 1.
            int seqRow = i == 0 ? 0 : 1;
            switch (snake.heading) {
                case 0:
                    if (!snake.fast) {
                        switch (snake.phase) {
                            case 0:
                                if (snake.blinking) {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][28], 0);
                                } else {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][0], 0);
                                }
                                break;
                            case 1:
                                snake.headAnimation.setSequence(unitSequences[seqRow][7], 0);
                                break;
                            case 2:
                                if (snake.blinking) {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][25], 0);
                                } else {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][10], 0);
                                }
                                break;
                            case 3:
                                snake.headAnimation.setSequence(unitSequences[seqRow][20], 0);
                                break;
                        }
                    } else if (snake.phase == 0) {
                        snake.headAnimation.setSequence(unitSequences[seqRow][6], 0);
                    } else {
                        snake.headAnimation.setSequence(unitSequences[seqRow][18], 0);
                    }
                    break;
                case 1:
                    if (!snake.fast) {
                        switch (snake.phase) {
                            case 0:
                                if (snake.blinking) {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][30], 0);
                                } else {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][1], 0);
                                }
                                break;
                            case 1:
                                snake.headAnimation.setSequence(unitSequences[seqRow][9], 0);
                                break;
                            case 2:
                                if (snake.blinking) {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][27], 0);
                                } else {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][12], 0);
                                }
                                break;
                            case 3:
                                snake.headAnimation.setSequence(unitSequences[seqRow][22], 0);
                                break;
                        }
                    } else if (snake.phase == 0) {
                        snake.headAnimation.setSequence(unitSequences[seqRow][5], 0);
                    } else {
                        snake.headAnimation.setSequence(unitSequences[seqRow][19], 0);
                    }
                    break;
                case 2:
                    if (!snake.fast) {
                        switch (snake.phase) {
                            case 0:
                                if (snake.blinking) {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][29], 0);
                                } else {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][2], 0);
                                }
                                break;
                            case 1:
                                snake.headAnimation.setSequence(unitSequences[seqRow][8], 0);
                                break;
                            case 2:
                                if (snake.blinking) {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][26], 0);
                                } else {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][11], 0);
                                }
                                break;
                            case 3:
                                snake.headAnimation.setSequence(unitSequences[seqRow][21], 0);
                                break;
                        }
                    } else if (snake.phase == 0) {
                        snake.headAnimation.setSequence(unitSequences[seqRow][3], 0);
                    } else {
                        snake.headAnimation.setSequence(unitSequences[seqRow][16], 0);
                    }
                    break;
                case 3:
                    if (!snake.fast) {
                        switch (snake.phase) {
                            case 0:
                                if (snake.blinking) {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][29], 1);
                                } else {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][2], 1);
                                }
                                break;
                            case 1:
                                snake.headAnimation.setSequence(unitSequences[seqRow][8], 1);
                                break;
                            case 2:
                                if (snake.blinking) {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][26], 1);
                                } else {
                                    snake.headAnimation.setSequence(unitSequences[seqRow][11], 1);
                                }
                                break;
                            case 3:
                                snake.headAnimation.setSequence(unitSequences[seqRow][21], 1);
                                break;
                        }
                    } else if (snake.phase == 0) {
                        snake.headAnimation.setSequence(unitSequences[seqRow][4], 0);
                    } else {
                        snake.headAnimation.setSequence(unitSequences[seqRow][17], 0);
                    }
                    break;
            }
        }
    }

    private void computePixels() {
        levelWidth = mapWidth * 14;
        levelHeight = mapHeight * 14;
    }

    /**
     * Queues a sprite with its own sequence. All body segments of a snake share one bodyAnimation
     * sprite, so the sequence is stored per entry and applied when the queue is flushed.
     */
    private void addSprite(Sprite sprite, int sequence, int x, int y) {
        drawIndex[drawCount] = (byte) drawCount;
        queuedSprites[drawCount] = sprite;
        queuedX[drawCount] = (short) x;
        queuedY[drawCount] = (short) y;
        spriteFlagged[drawCount] = false;
        spriteFlags[drawCount] = 0;
        queuedSequences[drawCount++] = (byte) sequence;
    }

    /**
     * Queues a sprite that keeps whatever sequence it already has: -1 tells the flush not to set
     * one.
     */
    private void addSpriteFlagged(Sprite sprite, int x, int y) {
        drawIndex[drawCount] = (byte) drawCount;
        queuedSprites[drawCount] = sprite;
        queuedX[drawCount] = (short) x;
        queuedY[drawCount] = (short) y;
        spriteFlagged[drawCount] = true;
        spriteFlags[drawCount] = 0;
        queuedSequences[drawCount++] = -1;
    }

    /**
     * Draws one frame in order: background, board image, live breakable tiles, boss warnings, then
     * tiles and snakes queued and drawn in y order. Overlays, the exit marker, the HUD, pop-ups
     * and the flash outline follow.
     */
    private void paintBoard(Graphics g) {
        int screenW = Platform.getWidth();
        int screenH = Platform.getHeight();
        int boardX = 0;
        int boardY = 0;
        // cameraX and panY from 0 to 500 scale to half the board size: cameraX 250 on a 14-column
        // map scrolls 250 * 196 / 2 / 500 = 49 pixels left.
        int scrollX = -this.cameraX * (mapWidth * 14) / 2 / 500;
        int scrollY = -this.panY * (mapHeight * 14) / 2 / 500;

        // --- 1. Calculate Scroll/Render Offsets ---

        int renderX, renderY;
        this.drawCount = 0;

        // --- 2. Draw Level Background ---
        g.setColor(backgroundColors[difficulty]);
        g.fillRect(0, 0, screenW, screenH);

        renderX = this.shakeX;
        renderY = this.shakeY;

        // Calculate viewable game area
        int gameViewableWidth = Platform.getWidth() - 14;
        int gameViewableHeight = Platform.getHeight() - this.getCutoffHeight() - 7;

        // Scrolling applies only when the board does not fit the screen, and the image is then
        // clamped so no edge leaves a gap.
        boolean isMapLarger = (mapWidth * 14 > gameViewableWidth) || (mapHeight * 14 > gameViewableHeight);

        if (isMapLarger) {
            // Vertical scrolling/clamping
            renderY += scrollY;
            if (renderY > 0) {
                renderY = 0;
            } else if (renderY + boardImage.getHeight() < screenH) {
                renderY = screenH - boardImage.getHeight();
            }

            // Horizontal scrolling/clamping
            renderX += scrollX;
            if (renderX > 0) {
                renderX = 0;
            } else if (renderX + boardImage.getWidth() < screenW) {
                renderX = screenW - boardImage.getWidth();
            }
        }

        // Final board draw positions
        boardX = this.boardOriginX + renderX;
        boardY = this.boardOriginY + renderY;

        // Draw the simple background image
        g.drawImage(boardImage, renderX, renderY, Graphics.TOP | Graphics.LEFT);

        // --- 3. Draw Tiles ---
        int tileType = boardFrameIds[4];
        int drawX, col, row;

        // Iterate through columns (backwards loop)
        for (col = mapWidth; --col >= 0; ) {
            drawX = boardX + col * 14;

            byte[] columnTiles = tileMap[col];

            for (row = 0; row < mapHeight; row++) {
                // Only tiles of type boardFrameIds[4] are drawn here
                if (columnTiles[row] == tileType) {
                    // Note: columnTiles[row] is used as the index for the sprite, which is an unusual pattern
                    Sprite tileSprite = tileSprites[columnTiles[row]];
                    tileSprite.setPosition(drawX, boardY + row * 14);
                    tileSprite.paint(g);
                }
            }
        }

        // Draw level border outline for specific difficulties
        if (difficulty == 2 || difficulty == 1) {
            g.setColor(outlineColors[difficulty]);
            g.drawRect(boardX - 1, boardY, levelWidth, levelHeight);
        }

        // Sub-tile movement offset of the first worm
        Snake firstWorm = (Snake) this.snakes.elementAt(0);
        // moveOffset is the progress into the current cell in pixels, 0 to 13, and slides moving
        // boss parts and arrows in step with the player.
        int moveOffset = firstWorm.distance / 1000;

        // --- 4. Draw Bonus Items (State-Dependent Drawings) ---
        if (this.bonusStage) {
            int index = this.bossParts.size();

            while (--index >= 0) {
                Creature bonusItem = (Creature) this.bossParts.elementAt(index);
                int bx = boardX + bonusItem.x * 14;
                int by = boardY + bonusItem.y * 14;

                switch (bonusItem.type) {
                    case 80:
                        switch (this.bossPhase) {
                            case 0:
                                // While the boss is about to appear, its four cells are outlined
                                // instead.
                                if (this.bossSpawning) {
                                    // Draw a 2x2 square cursor
                                    this.cursor.setSequence(difficulty, 0);
                                    this.cursor.setPosition(bx, by);
                                    this.cursor.paint(g);
                                    this.cursor.setPosition(bx + 14, by);
                                    this.cursor.paint(g);
                                    this.cursor.setPosition(bx + 14, by - 14);
                                    this.cursor.paint(g);
                                    this.cursor.setPosition(bx, by - 14);
                                    this.cursor.paint(g);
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
                        switch (this.bossPhase) {
                            case 0:
                                // Draw a single environment tile
                                this.cursor.setSequence(difficulty, 0);
                                this.cursor.setPosition(bx, by);
                                this.cursor.paint(g);
                                break;
                        }
                        break;

                    case 90:
                        if (this.bossPhase == 0) {
                            int column;

                            // bossRow -1 means no row is chosen; otherwise rows bossRow and
                            // bossRow - 1 are highlighted across the full map width.
                            if (this.bossRow > -1) {
                                // Draw a full horizontal line cursor
                                this.cursor.setSequence(difficulty, 0);
                                for (column = mapWidth; --column >= 0; ) {
                                    this.cursor.setPosition(boardX + column * 14, boardY + this.bossRow * 14);
                                    this.cursor.paint(g);
                                    this.cursor.setPosition(boardX + column * 14, boardY + (this.bossRow - 1) * 14);
                                    this.cursor.paint(g);
                                }
                            }
                        }
                        break;

                    case 101:
                        // Draw single tile cursor
                        this.cursor.setSequence(difficulty, 0);
                        this.cursor.setPosition(bx, by);
                        this.cursor.paint(g);
                        break;
                }
            }
        }

        // --- 5. Draw Effects (Before Enemies) ---
        int index = this.tiles.size();

        while (--index >= 0) {
            Creature effect = (Creature) this.tiles.elementAt(index);
            // Position effect center based on tile coords + half tile size
            int ex = boardX + effect.x * 14 + 7;
            int ey = boardY + effect.y * 14 + 7;

            if (effect.type == 7) {
                addSpriteFlagged(this.arrowSprite, ex, ey);
            }

            // Layer 0 tiles are queued before the snakes, and reserved cells get a cursor behind
            // them in cyclePhase 1.
            if (effect.layer == 0 && effect.active) {
                if (this.cyclePhase == 1 && effect.type == 11) {
                    this.cursor.setSequence(difficulty, 0);
                    // Draw tile cursor behind the effect
                    this.cursor.setPosition(
                            boardX + effect.x * 14,
                            boardY + effect.y * 14);
                    this.cursor.paint(g);
                }
                addSpriteFlagged(effect.sprite, ex, ey);
            }
        }

        // --- 6. Draw Enemies ---
        index = this.snakes.size();
        while (--index >= 0) {
            Snake worm;
            Vector segmentsVector = (worm = (Snake) this.snakes.elementAt(index)).path;
            int wormOffset = worm.distance / 1000;

            // frozen stops the sliding.
            if (this.frozen) {
                wormOffset = 0;
            }
            int i = segmentsVector.size();

            // Draw segments backwards (from tail to head)
            while (--i >= 0) {
                Creature segment = (Creature) segmentsVector.elementAt(i);

                int dx = boardX + segment.x * 14 + 7;
                // Segments are anchored at the cell's horizontal centre and bottom edge, so the y
                // used for sorting is their lowest point.
                int dy = boardY + segment.y * 14 + 14;

                // Adjust position based on previous segment's offset (for smooth movement)
                if (i > 0) {
                    Creature previousSegment = (Creature) segmentsVector.elementAt(i - 1);

                    if (previousSegment.x < segment.x) {
                        dx -= wormOffset;
                    } else if (previousSegment.x > segment.x) {
                        dx += wormOffset;
                    }

                    if (previousSegment.y < segment.y) {
                        dy -= wormOffset;
                    } else if (previousSegment.y > segment.y) {
                        dy += wormOffset;
                    }
                } else {
                    // First segment is offset along the worm's direction
                    switch (worm.heading) {
                        case 0:
                            dy += wormOffset;
                            break;
                        case 1:
                            dy -= wormOffset;
                            break;
                        case 2:
                            dx -= wormOffset;
                            break;
                        case 3:
                            dx += wormOffset;
                            break;
                    }
                }

                // Draw based on segment type
                switch (segment.type) {
                    case 65:
                        // The head is hidden while a portal jump is pending.
                        if (worm.nextX == -1) {
                            addSpriteFlagged(worm.headAnimation, dx, dy);
                        }
                        break;
                    case 67:
                        addSpriteFlagged(worm.tailAnimation, dx, dy);
                        break;
                    default: // Body
                        // index is the worm's number here, so unitSequences needs a row for
                        // every worm; segments past index 2 use column 13 and those nearer the
                        // head use column 31.
                        if (i > 2) {
                            addSprite(worm.bodyAnimation, unitSequences[index][13], dx, dy);
                        } else {
                            addSprite(worm.bodyAnimation, unitSequences[index][31], dx, dy);
                        }
                        break;
                }
            }

            // Refresh the shared offset from the first worm, then draw this worm's trail
            moveOffset = ((Snake) this.snakes.elementAt(0)).distance / 1000;
            Vector trail = worm.trail;

            int j = trail.size();
            while (--j >= 0) {
                Creature trailPart = (Creature) trail.elementAt(j);

                int ax = boardX + trailPart.x * 14 + 7;
                // Trail pieces use the same centre and bottom anchor as the body.
                int ay = boardY + trailPart.y * 14 + 14;

                this.addSpriteFlagged(worm.trailAnimation, ax, ay);
            }
        }

        // --- 7. Draw Moving Bonus Items ---
        if (this.bonusStage) {
            int e = this.bossParts.size();

            while (--e >= 0) {
                Creature item = (Creature) this.bossParts.elementAt(e);
                int itemX = boardX + item.x * 14;
                int itemY = boardY + item.y * 14;

                switch (item.type) {
                    case 81:
                        // Minions are drawn only in phases 1 to 3.
                        switch (this.bossPhase) {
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
                        switch (this.bossPhase) {
                            case -1:
                                this.addSpriteFlagged(
                                        item.sprite,
                                        boardX + item.x * 14,
                                        boardY + item.y * 14);
                                break;
                            case 1:
                                this.addSpriteFlagged(
                                        item.sprite,
                                        boardX + item.x * 14,
                                        boardY + item.y * 14);
                                break;
                            case 2:
                                this.addSpriteFlagged(
                                        item.sprite,
                                        boardX + item.x * 14 - moveOffset,
                                        boardY + item.y * 14);
                                break;
                            case 3:
                                if (item.x > 0) {
                                    this.addSpriteFlagged(
                                            item.sprite,
                                            boardX + item.x * 14 - moveOffset,
                                            boardY + item.y * 14);
                                }
                                break;
                        }
                        break;

                    case 91:
                        int stagger;
                        switch (this.bossPhase) {
                            case -1:
                                if (item.x < mapWidth) {
                                    this.addSpriteFlagged(
                                            item.sprite,
                                            boardX + item.x * 14,
                                            boardY + item.y * 14);
                                }
                                break;
                            case 2:
                                // stagger adds 0–2 px vertically: col 4 with offset 7 gives 11 %
                                // 3 = 2. It is only non-negative while col and the offset are.
                                stagger = (item.x + moveOffset) % 3;

                                if (item.x < mapWidth) {
                                    this.addSpriteFlagged(
                                            item.sprite,
                                            boardX + item.x * 14 - moveOffset,
                                            boardY + item.y * 14 + stagger); // staggers the items vertically
                                }
                                break;
                            case 3:
                                stagger = (item.x + moveOffset) % 3;

                                if (item.x > 0) {
                                    this.addSpriteFlagged(
                                            item.sprite,
                                            boardX + item.x * 14 - moveOffset,
                                            boardY + item.y * 14 + stagger); // staggers the items vertically
                                }
                                break;
                        }
                        break;

                    case 100:
                        this.addSpriteFlagged(
                                item.sprite,
                                boardX + item.x * 14,
                                boardY + item.y * 14);
                        break;
                }
            }
        }

        // --- 8. Draw Effects (After Enemies) ---
        Snake worm0 = (Snake) this.snakes.elementAt(0);

        index = tiles.size();
        while (--index >= 0) {
            Creature effect = (Creature) tiles.elementAt(index);
            int ex = boardX + effect.x * 14 + 7;
            int ey = boardY + effect.y * 14 + 7;

            if (effect.layer == 1 && effect.active) {
                int ticks;
                int step;

                switch (effect.type) {
                    case 33:
                        ticks = effect.frameTicks;
                        step = effect.pathStep;

                        // Check for sequence end/jump
                        if (ticks >= effect.data[step + 1]) {
                            step = step + 2;
                        }

                        // Wrap around to the start of the path
                        if (step >= effect.data.length) {
                            step = 0;
                        }

                        switch (effect.data[step]) {
                            case 0:
                                ey -= moveOffset;
                                break;
                            case 1:
                                ex += moveOffset;
                                break;
                            case 2:
                                ey += moveOffset;
                                break;
                            case 3:
                                ex -= moveOffset;
                                break;
                        }
                        break;
                }
                addSpriteFlagged(effect.sprite, ex, ey);
            }
        }

        // --- 9. Final Draw Pass (Sorting and Flushing) ---
        byte slot;

        // Sort by y position
        for (int c = 0; c < this.drawCount; c++) {
            // After pass c the entry at c has the smallest y of those left, so the queue is drawn
            // from top to bottom.
            int minY = this.queuedY[this.drawIndex[c]];

            for (int e = c + 1; e < this.drawCount; e++) {
                int k = this.drawIndex[e];

                if (minY > this.queuedY[k]) {
                    minY = this.queuedY[k];

                    slot = this.drawIndex[c];
                    this.drawIndex[c] = this.drawIndex[e];
                    this.drawIndex[e] = slot;
                }
            }
        }

        // Draw Sorted Sprites
        for (int c = 0; c < this.drawCount; c++) {
            slot = this.drawIndex[c];

            Sprite sprite = this.queuedSprites[slot];

            if (this.queuedSequences[slot] != -1) {
                if (this.spriteFlagged[slot]) {
                    sprite.setSequence(
                            this.queuedSequences[slot],
                            this.spriteFlags[slot]);
                } else {
                    sprite.setSequence(this.queuedSequences[slot]);
                }
            }

            // the sort above orders by queuedY, the screen y, so lower sprites paint over
            // higher ones.
            sprite.setPosition(this.queuedX[slot], this.queuedY[slot]);
            sprite.paint(g);
        }

        // --- 10. Draw Effect Overlays ---
        for (int c = tiles.size();
             --c >= 0; ) {
            Creature effect = (Creature) tiles.elementAt(c);
            int ex = boardX + effect.x * 14 + 7;
            int ey = boardY + effect.y * 14 + 7;

            if (effect.hasOverlay) {
                Sprite overlay = effect.overlay;
                // An overlay sits one cell above its tile, or below it with second argument 2 when
                // the tile is in the top two rows.
                if (effect.y > 1) {
                    overlay.setSequence(stepTable[35][0], 0);
                    overlay.setPosition(ex, ey - 14);
                    overlay.paint(g);
                } else {
                    overlay.setSequence(stepTable[35][0], 2);
                    overlay.setPosition(ex, ey + 7);
                    overlay.paint(g);
                }
            }
        }

        // --- 11. Draw Final Bonus Overlays ---
        if (this.bonusStage) {
            int e = this.bossParts.size();

            while (--e >= 0) {
                Creature item = (Creature) this.bossParts.elementAt(e);

                switch (item.type) {
                    case 101:
                        // countdown moves the sprite right and up by that many cells, and the shared
                        // offset animates it between cells.
                        int cellsAway = item.countdown;

                        this.bonusSprite.setPosition(
                                boardX + (item.x + cellsAway) * 14 + 14 - moveOffset,
                                boardY + (item.y) * 14 + 14);
                        this.bonusSprite.paint(g);
                        item.sprite.setPosition(
                                boardX + (item.x + cellsAway) * 14 + 14 - moveOffset,
                                boardY + (item.y - cellsAway) * 14 + moveOffset);

                        item.sprite.paint(g);
                        break;
                }

                // A boss part's overlay is drawn one row above it, and one cell further right for
                // the two-cell-wide boss.
                if (item.hasOverlay) {
                    item.overlay.setPosition(
                            item.type == 80
                                    ? boardX + item.x * 14 + 14
                                    : boardX + item.x * 14,
                            boardY + (item.y - 1) * 14);

                    item.overlay.paint(g);
                }
            }
        }

        // --- 12. Draw Exit Marker ---
        if (this.exitPlaced && !worm0.stopped) {
            int mx = boardX + this.exitX * 14 + 7;
            int my = boardY + this.exitY * 14 - 7;

            // Near the top the marker is drawn below the exit with transform 2.
            if (this.exitY < 2) {
                this.markerSprite.transform = 2;
                my += 28;
            } else {
                this.markerSprite.transform = 0;
            }

            this.markerSprite.setPosition(mx, my);
            this.markerSprite.paint(g);
        }

        // --- 13. Draw HUD ---
        int w = Platform.getWidth();
        Snake e = (Snake) this.snakes.elementAt(0);
        int targetLength = targetLengths[difficulty];
        // This is worm 0's segment count, shown as the counter; once it reaches
        // targetLengths[difficulty], the "/total" suffix is dropped.
        int wormLength = e.path.size();

        wormLength = Math.max(0, wormLength);

        boolean targetReached = wormLength >= targetLengths[difficulty];

        int shownCount = wormLength;

        // In the results and finish dialogs the counter shows 0 on normal stages.
        if ((this.state == 6
                || this.state == 5)
                && !this.bonusStage) {
            shownCount = 0;
        }
        // Centres the text vertically on the back image, at least 1 pixel down.
        int y = Math.max(1, this.backImage.getHeight() + 1 - this.highlightFont.getHeight() >> 1);

        if (!this.bonusStage) {
            this.highlightFont.drawString(
                    g,
                    Integer.toString(score),
                    w,
                    y,
                    Graphics.RIGHT | Graphics.TOP);
        }

        int barHeight = this.barMiddle.getHeight();

        int boundaryX = w >> 1;
        // With w 240: half is 120, halfBarW 84, segW 21, startOffset 36.
        int halfBarW = boundaryX * 7 / 10;

        boundaryX = w >> 1;
        int progressBarY = this.getLayoutHeight() - barHeight >> 1;
        int segW = halfBarW / 4;
        int startOffset = (w >> 1) - halfBarW;

        // Boss stages draw a bar from startOffset to w - startOffset with a boundary piece. In the
        // race (difficulty 2) the boundary moves by the difference in growth: player 8 segments
        // and rival 6 gives 5 - 3 = 2 pixels right of centre.
        if (this.bonusStage) {
            int barCenterY = progressBarY + (this.barMiddle.getHeight() >> 1);

            if ((difficulty == 2
                    ? 1
                    : 0) != 0) {
                shownCount = Math.max(0, wormLength - 3);

                // The rival is snake 1.
                int x = ((Snake) this.snakes.elementAt(1)).path.size();

                x = shownCount - (x - 3);
                boundaryX = Math.max(startOffset, boundaryX + x);

                int p;
                int fillStartX = boundaryX;
                for (p = fillStartX;
                     p > startOffset;
                     p -= this.barFill.getWidth()) {
                    g.drawImage(
                            this.barFill,
                            p,
                            barCenterY,
                            Graphics.VCENTER | Graphics.RIGHT);
                }
                g.drawImage(
                        this.barStart,
                        startOffset,
                        barCenterY,
                        Graphics.VCENTER | Graphics.RIGHT);
                g.drawImage(
                        this.barEnd,
                        fillStartX,
                        barCenterY,
                        Graphics.VCENTER | Graphics.RIGHT);
            } else {
                shownCount = wormLength;
                // Each missing point below 4 moves the boundary one segW right: bossHealth 1 gives
                // 120 + 3 * 21 = 183; totals above 4 move it left.
                boundaryX += (4 - Math.max(0, this.bossHealth)) * segW;
            }

            int p =
                    boundaryX;

            for (; p < w - startOffset; p += this.barTile.getWidth()) {
                g.drawImage(
                        this.barTile,
                        p,
                        barCenterY,
                        Graphics.VCENTER | Graphics.LEFT);
            }
            g.drawImage(
                    this.barCapRight,
                    w - startOffset,
                    barCenterY,
                    Graphics.VCENTER | Graphics.LEFT);
            g.drawImage(
                    this.barMiddle,
                    boundaryX,
                    barCenterY,
                    Graphics.VCENTER | Graphics.LEFT);
        }

        if (this.mapId
                == groupMapIds[difficulty]) {
            int i;

            int pxPerThousand = (w - startOffset >> 1) / 30;

            // The fill grows by pxPerThousand px per whole thousand of scoreLimit: w 240 gives
            // (204 >> 1) / 30 = 3, so a scoreLimit of 20000 fills 60 px; the division truncates first.
            int barFillLength = this.scoreLimit / 1000 * pxPerThousand;

            for (i = 0; i < barFillLength;
                 i += this.barFill.getWidth()) {
                g.drawImage(
                        this.barFill,
                        boundaryX - halfBarW + i,
                        progressBarY + (this.barMiddle.getHeight() >> 1),
                        Graphics.VCENTER | Graphics.LEFT);
            }
            g.drawImage(
                    this.barStart,
                    boundaryX - halfBarW,
                    progressBarY + (this.barMiddle.getHeight() >> 1),
                    Graphics.VCENTER | Graphics.RIGHT);
            g.drawImage(
                    this.barEnd,
                    boundaryX - halfBarW + barFillLength,
                    progressBarY + (this.barMiddle.getHeight() >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        } else if (!this.bonusStage) {
            // On normal stages the back image and the length counter are drawn at the top left.
            g.drawImage(
                    this.backImage,
                    1,
                    (this.backImage.getHeight() >> 1) + 1,
                    Graphics.VCENTER | Graphics.LEFT);

            int scoreX = 3;
            int scoreY = y;
            int flags = Graphics.LEFT | Graphics.TOP;

            String prefix = "";
            // The target is hidden when mirrored or exitPlaced is set, or the count has reached
            // it.
            String suffix =
                    mirrored
                            || this.exitPlaced
                            || targetReached
                            ? ""
                            : ("/" + targetLength);
            this.highlightFont.drawString(
                    g,
                    prefix + shownCount + suffix,
                    scoreX + this.backImage.getWidth(),
                    scoreY,
                    flags);
        }

        // --- 14. Draw Score Pop-ups ---
        if (!bonusStage) {
            int i = scorePopups.size();

            while (--i >= 0) {
                Creature popup = (Creature) scorePopups.elementAt(i);
                int bx = boardX + popup.x * 14 + 7;
                int by = boardY + popup.y * 14;

                int textY;

                // Pop-ups move 2 pixels per 1000 of countdown. Near the top a new pop-up starts 14
                // px below the cell's top and ends 42 px below as it fades; elsewhere it starts 28
                // px above and ends 56 px above.
                if (popup.y < 3) {
                    // Near the top: text is drawn below the cell and rises as the counter grows
                    textY = by + 42 - (((popup.countdown / 1000)) << 1);
                } else {
                    // Elsewhere: text is drawn above the cell and sinks as the counter grows
                    textY = by - 56 + ((popup.countdown / 1000) << 1);
                }

                // While the player shrinks at the exit, only pop-ups at every third list index are
                // drawn.
                if (e.stopped) {
                    // Only every third pop-up is shown
                    if (i % 3 == 0) {
                        this.highlightFont.drawString(
                                g,
                                "+" + popup.points,
                                bx,
                                textY,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // A multiplier above 1 is shown with the alternate font
                    if (popup.multiplier > 1) {
                        this.altFont.drawString(
                                g,
                                "+" + popup.multiplier + "x" + popup.points,
                                bx,
                                textY,
                                Graphics.HCENTER | Graphics.TOP);
                    } else {
                        this.highlightFont.drawString(
                                g,
                                "+" + popup.points,
                                bx,
                                textY,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
        }

        // --- 15. Outline around the first worm's cell ---
        if (this.flashing) {
            g.setColor(0xFFF59B);

            e = (Snake) this.snakes.elementAt(0);

            // The point count passed is half the array length, so each waveTable entry holds x,y
            // pairs; flashFrame must index a row of waveTable.
            Platform.drawPolyline(
                    g,
                    boardX + e.cellX * 14,
                    boardY + e.cellY * 14,
                    waveTable[this.flashFrame],
                    0,
                    waveTable[this.flashFrame].length >> 1);
        }
    }

	/**
	 * Reports whether the neighbour in direction dir is off the map or holds a wall or body (1) or
	 * an obstacle (17). The cell argument only serves as scratch space.
	 */
	private static boolean isPathBlocked(int x, int y, int cell, int dir)
	{
		switch (dir)
		{
		  case 0:
				if (y + 1 >= mapHeight) {
	        return true;
				}
	      if ((cell = grid[x][(y + 1)]) == 1 || cell == 17) {
					return true;
	      }	break;
    case 1:
				if (y - 1 < 0) {
	        return true;
				}
	      if ((cell = grid[x][(y - 1)]) == 1 || cell == 17) {
					return true;
	      }	break;
    case 2:
				if (x - 1 < 0) {
	        return true;
				}
	      if ((cell = grid[(x - 1)][y]) == 1 || cell == 17) {
					return true;
	      }	break;
    case 3:
				if (x + 1 >= mapWidth) {
	        return true;
				}
	      if ((cell = grid[(x + 1)][y]) == 1 || cell == 17) {
					return true;
	      }
			}
    return false;
  }

  /**
   * Steps heading through the cycle 0, 2, 1, 3, 0; reverseRotation walks the same cycle backwards. A
   * heading outside 0..3 is left unchanged.
   */
  private void advanceRotation(Snake snake)
  {
    snake.canTurn = false;
    directionForward = false;
    switch (snake.heading) {
    case 0: snake.heading = 2; return;
    case 1: snake.heading = 3; return;
    case 2: snake.heading = 1; return;
    case 3: snake.heading = 0;
    }
  }

  /**
   * Walks 0, 3, 1, 2, 0 and sets directionForward true, the opposite of advanceRotation, so the
   * computer snake can alternate its turns.
   */
  private void reverseRotation(Snake snake) {
    snake.canTurn = false;
    directionForward = true;
    switch (snake.heading) {
    case 0: snake.heading = 3; return;
    case 1: snake.heading = 2; return;
    case 2: snake.heading = 0; return;
    case 3: snake.heading = 1;
    }
  }

	/**
	 * The differences cancel, leaving stepOffsets[4], which is 24.
	 */
	public static int getStepLimit()
	{
	  return 0 + stepOffsets[1] + (stepOffsets[2] - stepOffsets[1]) +
	  (stepOffsets[3] - stepOffsets[2]) + (stepOffsets[4] - stepOffsets[3]);
	}

  private static void swapElements(Vector vector, int index1, int index2)
  {
    Object temp = vector.elementAt(index1);
    vector.setElementAt(vector.elementAt(index2), index1);
    vector.setElementAt(temp, index2);
  }

	/**
	 * Sets every saved field back to its start value and persists it. stageBestScores must already be
	 * allocated. savedStrings and savedFlag are not reset.
	 */
	public static void resetAll()
    {
    	difficulty = 0;
    	stage = 0;
    	currentLevel=0;
    	unlockedLevels = 1;
    	score = 0;
    	levelTime = 0;
    	itemCount = 0;
    	bossReached = false;
    	Settings.tutorialShown = false;
    	for (int i = 0; i < spawnGrid.length; i++) {
      	for (int j = 0; j < spawnGrid[i].length; j++) {
      	  spawnGrid[i][j] = 0;
      	}
    	}
    	for (int i = 0; i < bestScores.length; i++) {
    	  bestScores[i] = 0;
    	}
    	debugBestScore = 0;
    	for (int i = 0; i < bonusCollected.length; i++) {
      	bonusCollected[i] = false;
    	}
    	for (int i = 0; i < stageBestScores.length; i++){
      	for (int j = 0; j < stageBestScores[i].length; j++) {
      	  stageBestScores[i][j] = 0;
      	}
    	}
    	for (int i = 0; i < slotIds.length; i++){
      	slotIds[i] = 0;
      	for (int j = 0; j < slotTable[i].length; j++) {
      	  slotTable[i][j] = -1;
      	}
    	}
    	// Writes nothing while cheatsEnabled is set.
    	saveProgress();
    }

  private int getLayoutHeight() {
    // One pixel taller than the larger of the highlight font and the back image.
    return Math.max(highlightFont.getHeight(), backImage.getHeight()) + 1;
  }
	public static void clearResetFlag() { gameInProgress = false; }

  /**
   * Progress is always saved first; assets are dropped only when gameInProgress is set, and the flag
   * is cleared so a second call frees nothing.
   */
  public final void releaseResources() {
    saveProgress();
    // stage returns to 0 even when nothing is freed.
    stage = 0;
    if (gameInProgress) {
      gameInProgress = false;
      for (int i = slots.length; --i >= 0;)
      {
			slots[i] = null;
      }	markerSprite = null;
      boardSprite = (this.arrowSprite = null);
      snakeGraphic = (background = null);
      cursorGraphic = (this.moveGraphic = null);
      arrowGraphic = null;
      this.cursor = null;
      backImage = (this.barMiddle = null);
      barEnd = (barStart = null);
      barFill = (barCapRight = null);
      barTile = null;
      snakes.removeAllElements();
      assets = null;
      bonusSprite = null;
      for (int i = 0; i < tileSprites.length; i++)
      {
	  tileSprites[i] = null;
      }	tiles.removeAllElements();
      bossParts.removeAllElements();
      clearText();
    }
  }

	/**
	 * Reloads the current stage from scratch and reopens its intro dialog.
	 */
	public final void resumeGame() {
    nextState = 1;
    needsRedraw = true;
    // The score is restored from stageStartScore before the level is reloaded.
    score = stageStartScore;
    loadLevel(true);
  }



	/**
	 * Frees the stage's resources and flags the session as finished.
	 */
	public final void markFinished() {
    releaseResources();
    finished = true;
  }

  /**
   * Writes every progress field in a fixed order: difficulty, level, unlock count, score, time,
   * item count, boss flag, 25 spawnGrid bytes, one best byte per level, debug best and tutorial
   * flag. Then come four bonus flags, five slot scores each followed by two ints, every stage
   * best, savedFlag and the event strings. loadProgress reads the same order, so both must change
   * together.
   */
  private static void saveProgress()
  {
    // While cheatsEnabled is set, stored progress is left as it is.
    if (cheatsEnabled) {
	return;
	}
    byte[] info = null;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    try
    {
    	dataOutputStream.writeByte(difficulty);
    	dataOutputStream.writeByte(currentLevel);
    	dataOutputStream.writeByte(unlockedLevels);
    	dataOutputStream.writeInt(score);
    	dataOutputStream.writeInt(levelTime);
    	dataOutputStream.writeInt(itemCount);
    	dataOutputStream.writeBoolean(bossReached);
    	for (int i = 0; i < spawnGrid.length; i++) {
      		for (int j = 0; j < spawnGrid[i].length; j++) {
    	    	dataOutputStream.writeByte(spawnGrid[i][j]);
      		}
    	}
    	for (int i = 0; i < bestScores.length; i++) {
      		dataOutputStream.writeByte(bestScores[i]);
    	}
    	dataOutputStream.writeInt(debugBestScore);
    	dataOutputStream.writeBoolean(Settings.tutorialShown);
    	for (int i = 0; i < bonusCollected.length; i++) {
      		dataOutputStream.writeBoolean(bonusCollected[i]);
    	}
    	for (int i = 0; i < slotIds.length; i++){
      		dataOutputStream.writeInt(slotIds[i]);
      		for (int j = 0; j < slotTable[i].length; j++) {
    	    	dataOutputStream.writeInt(slotTable[i][j]);
      		}
    	}
    	for (int i = 0; i < stageBestScores.length; i++){
      		for (int j = 0; j < stageBestScores[i].length; j++) {
    	    	dataOutputStream.writeInt(stageBestScores[i][j]);
      		}
    	}
    	dataOutputStream.writeBoolean(savedFlag);
    	// The number of event strings is written as a single byte.
    	byte count = (byte)eventQueue.size();
    	dataOutputStream.writeByte(count);
    	for (int i = 0; i < count; i++) {
      		dataOutputStream.writeUTF((String)eventQueue.elementAt(i));
    	}
    	dataOutputStream.flush();
    	info = byteArrayOutputStream.toByteArray();
    	dataOutputStream.close();
    	byteArrayOutputStream.close();
    }
    catch (Exception e) {}

    // If any write throws, info is still null here and is passed on to Platform.saveRecord as it is.
    Platform.saveRecord("progress", info, 0);
  }



	/**
	 * Reads the record in saveProgress's order. With no record nothing changes; if the record ends
	 * early, the exception stops reading and the fields already read keep their new values.
	 */
	private static void loadProgress()
	{
		byte[] info;
		if ((info = Platform.loadRecord("progress")) == null) {
			return;
		}
		try
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(info);
			DataInputStream dataInputStream;
			difficulty = (dataInputStream = new DataInputStream(byteArrayInputStream)).readByte();
			currentLevel = dataInputStream.readByte();
			unlockedLevels = dataInputStream.readByte();
			score = dataInputStream.readInt();
			levelTime = dataInputStream.readInt();
			itemCount = dataInputStream.readInt();
			bossReached = dataInputStream.readBoolean();
			for (int i = 0; i < spawnGrid.length; i++) {
				for (int j = 0; j < spawnGrid[i].length; j++) {
	    		spawnGrid[i][j] = dataInputStream.readByte();
				}
			}
			for (int i = 0; i < bestScores.length; i++) {
	  		bestScores[i] = dataInputStream.readByte();
			}
			debugBestScore = dataInputStream.readInt();
			Settings.tutorialShown = dataInputStream.readBoolean();
			for (int i = 0; i < bonusCollected.length; i++)
			{
	  		bonusCollected[i] = dataInputStream.readBoolean();
			}
			for (int i = 0; i < slotIds.length; i++) {
	  		slotIds[i] = dataInputStream.readInt();
	  		for (int j = 0; j < slotTable[i].length; j++) {
	    		slotTable[i][j] = dataInputStream.readInt();
	  	}
		}
			for (int i = 0; i < stageBestScores.length; i++) {
	  		for (int j = 0; j < stageBestScores[i].length; j++) {
	    		stageBestScores[i][j] = dataInputStream.readInt();
	  	}
		}
			savedFlag = dataInputStream.readBoolean();
			// Strings are appended to eventQueue without clearing it first, so loading twice
			// duplicates them.
			byte count = dataInputStream.readByte();
			for (int i = 0; i < count; i++) {
	  		eventQueue.addElement(dataInputStream.readUTF());
			}
			dataInputStream.close();
			return;
		}
		catch (Exception e) {}
  }
}
