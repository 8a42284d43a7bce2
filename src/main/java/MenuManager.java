import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class MenuManager {
   private int gold;
   private int cursorX;
   private int cursorY;
   private int cameraX;
   private int pendingKey = -1;
   private int baseState;
   private int nextState;
   private int panY;
   private Menu menu;
   private static boolean screenshotMode;
   private boolean inputLocked;
   private static Random random = new Random();
   private FrameStyle cursorSprite2;
   private FrameStyle altFrame;
   private boolean dirty;
   private static int counter;
   private String[] labels;
   private String message;
   private String caption;
   private String hint;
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
   public static boolean mirrored;
   private static final byte[][] tileCodes = new byte[][]{{0, 1, 3, 4, 5, 6, 7, 19, 20, 21, 8, 10, 9, 22, 22, 44, 25, 26, 27, 28, 33, 34, 35, 15, 16, 36, 37, 38, 39, 41, 40, 43}, {12, 32, 14, 14, 14, 32, 12, -1, -1, -1, -1, -1, -1, 29, 29, 31, -1, -1, -1, -1, -1, -1, -1, 15, 16, -1, -1, -1, -1, -1, -1, 29}};
   private SpriteCache itemList = new SpriteCache();
   private static final int[] keyCodes = new int[]{44, 45, 47, 46, 4};
   private int drawCount;
   private SpriteData background;
   private Sprite[] tileSprites;
   private Sprite cursorSprite;
   private SpriteData audio;
   private Sprite cursor;
   private SpriteData moveGraphic;
   private Sprite markerSprite;
   private SpriteData arrowGraphic;
   private SpriteData centerSprite;
   private static int[] backgroundColors = new int[]{49152, 171709, 16777215, 15814687, 16777215};
   private static int[] outlineColors = new int[]{49152, 10874879, 10598604, 15814687, 16777215};
   private Sprite arrowSprite;
   private int levelWidth;
   private int levelHeight;
   private static final int[] offsetTable = new int[]{32, 45, 22, 80, 87};
   /**
    * Indexed by creature type; five-entry rows hold one value per difficulty, read with difficulty
    * as the second index.
    */
   private static final byte[][] stepTable = new byte[][]{{-1}, {-1}, {-1}, {-1}, {0}, {5}, {30, 41, 20, 63, 85}, {28, 40, 18, 61, 83}, {3}, {4}, {8}, {35, 50, 10, 67, 90}, {-1}, {17}, {36, 58, 13, 72, 91}, {37, 49, 14, 74, 92}, {15}, {-1}, {-1}, {-1}, {-1}, {13}, {14}, {15}, {16}, {17}, {27, 39, 6, 60, 82}, {12}, {24}, {26, 38, 25, 59, 81}, {31}, {32}, {33}, {0, 1, 2, 3, 3}, {99}, {98}};
   private static final byte[][] altStepTable = new byte[][]{{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {31, 44, 21, 64, 86}, {29, 43, 19, 62, 84}, {-1}, {-1}, {-1}, {34, 48, 9, 66, 89}, {-1}, {16}, {46, 94, 1, 73, 93}, {-1, -1, -1, -1, -1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {27, 39, 6, 60, 82}, {12}, {-1}, {-1, -1, -1, -1, -1}, {-1}, {-1}, {-1}, {-1, -1, -1, -1, -1}, {-1}, {-1}};
   private int attemptCount;
   private int cursorCol;
   private int centerRow;
   private byte[][] cellMarks = new byte[][]{{-1, -1, -1}, {-1, -1, -1}};
   private int targetRow;
   private int spawnTimer;
   private static final byte[] repeatCounts = new byte[]{3, 3, 3, 3, 3};
   private int animTimer;
   private Vector effects = new Vector();
   private Vector bullets = new Vector();
   private int lastCol;
   private int lastRow;
   private boolean exitReached;
   private static byte[][] tileMap;
   private static byte[][] grid;
   private byte[][] occupancy;
   private Vector enemies = new Vector();
   public static int difficulty;
   public static int currentLevel;
   private static int lastSpawnX;
   public static int currentDifficulty = 1;
   private static int[] slotIds = new int[5];
   private static int[][] slotTable = new int[5][2];
   private static int lastSpawnY;
   private static int spawnCount;
   private static boolean bossReached;
   /**
    * 24 rows, the six base rows repeated four times; initTables replaces the whole table.
    */
   private static int[][] spriteIds = new int[][]{{524292}, {589825, 589826}, {589827, 589828, 589829}, {589830, 589831, 589832, 589833}, {589834, 589835, 589836, 589837, 589838}, {589839}, {524292}, {589825, 589826}, {589827, 589828, 589829}, {589830, 589831, 589832, 589833}, {589834, 589835, 589836, 589837, 589838}, {589839}, {524292}, {589825, 589826}, {589827, 589828, 589829}, {589830, 589831, 589832, 589833}, {589834, 589835, 589836, 589837, 589838}, {589839}, {524292}, {589825, 589826}, {589827, 589828, 589829}, {589830, 589831, 589832, 589833}, {589834, 589835, 589836, 589837, 589838}, {589839}};
   private static int[][] heatMap;
   private static final int[][] baseSpriteIds = new int[][]{{524292}, {589825, 589826}, {589827, 589828, 589829}, {589830, 589831, 589832, 589833}, {589834, 589835, 589836, 589837, 589838}, {589839}};
   private static final int[][] altSpriteIds = new int[][]{{589857}, {589858, 589859}, {589860, 589861, 589862}, {589863, 589864, 589865, 589866}, {589867, 589868, 589869, 589870, 589871}, {589872}};
   private static final int[][] thirdSpriteIds = new int[][]{{589841}, {589842, 589843}, {589844, 589845, 589846}, {589847, 589848, 589849, 589850}, {589851, 589852, 589853, 589854, 589855}, {589856}};
   private static final int[][] fourthSpriteIds = new int[][]{{589873}, {589874, 655360}, {655361, 655362, 655363}, {655364, 655365, 655366, 655367}, {655368, 655369, 655370, 655371, 655372}, {655373}};
   private int maxTime;
   /**
    * Sized when the class loads from the 24-row spriteIds declared above, before initTables
    * replaces that table, so it stays 24 long whatever getStepLimit() later returns.
    */
   public static byte[] bestScores = new byte[spriteIds.length];
   /**
    * Each group has six rows starting at the matching stepOffsets entry, so these are the last
    * rows of the first four groups, 5, 11, 17 and 23.
    */
   private static byte[] stepEnds = new byte[]{5, 11, 17, 23, -1};
   public static final byte[] stepOffsets = new byte[]{0, 6, 12, 18, 24};
   private static int[] groupSpriteIds = new int[]{589824, -1, -1, -1, -1};
   private boolean pendingMirror;
   private SpriteData assets;
   private Sprite bonusSprite;
   private static final byte[][] bonusSpawns = new byte[][]{{5, 18}, {9, 18}, {12, 3}, {2, 3}};
   private int currentFrame;
   private boolean reduceMotion;
   private int flashX;
   private int flashY;
   private int scoreLimit;
   private Vector bonusItems = new Vector();
   private int boardOriginX;
   private int boardOriginY;
   private static byte[][] spawnGrid = new byte[5][5];
   /**
    * Four flags, one per bonusSpawns entry.
    */
   private static boolean[] bonusCollected = new boolean[new int[]{-1, -1, -1, -1}.length];
   private Sprite[] slots = new Sprite[20];
   private boolean frozen;
   private static int bestScore;
   private int frameCounter;
   private int animFrame2;
   private int frameTimer;
   private int animStep;
   private Image backImage;
   private Image barMiddle;
   private Image barEnd;
   private Image barStart;
   private Image barFill;
   private Image barCapRight;
   private Image barTile;
   private int frameIndex;
   private int cursorRow;
   private static boolean hasSavedFlag;
   private static final byte[] levelDurations;
   private boolean failed;
   private Hud hud;
   private Image iconA;
   private Image iconB;
   private Image iconC;
   private Image fillImage;
   private Image emptyImage;
   private int nextWaveTimer;
   private static int mapWidth;
   private static int mapHeight;
   private static boolean modeFlag;
   private static int screenWidth;
   private static int screenHeight;
   private static final byte[] spriteFlips;
   private FrameStyle frameStyle;
   private Image boardImage;
   public static boolean finished;
   private String footerText;
   private byte[][] tiles;
   private int speedLevel;
   private int combo;
   private byte[][] floorMap;
   private int bonus;
   private int kills;
   private int animState;
   private int animFrame;
   private int bonus3;
   private boolean isSlow;
   private int mirrorOffset;
   private int bonus2;
   private int direction;
   private Sprite[] itemSprites;
   private short[] spriteTimes;
   private short[] spriteSizes;
   private byte[] spriteFrames;
   private byte[] drawIndex;
   private byte[] spriteFlags;
   private boolean[] spriteFlagged;
   private int cursorIndex;
   private boolean directionForward;
   private boolean turnLeft;
   private boolean firstFrame = true;
   private static final int[][] waveTable;
   private int scoreTimer;
   private boolean needsRedraw;
   private int totalBonus;
   private static Vector eventQueue;
   private static boolean ready;
   private boolean reloading;

   static {
      byte[][] cellPairs = new byte[][]{{1, 1}, {2, 2}, {3, 2}, {4, 0}, {4, 3}, {9, 0}, {9, 1}, {9, 2}, {10, 1}, {10, 4}, {13, 0}, {14, 2}, {15, 2}, {16, 1}, {16, 4}, {19, 0}, {20, 1}, {21, 1}, {21, 3}, {22, 0}};
      levelDurations = new byte[]{13, 18, 23, 28};
      mapWidth = 14;
      mapHeight = 19;
      screenWidth = Engine.getScreenWidth();
      screenHeight = Engine.getScreenHeight();
      spriteFlips = new byte[]{0, 1, 3, 2, 4, 8, 8, 9, 5, 6, 13, 11, 12, 10, 16, 17, 14, 15, 18, 22, 21, 20, 19, 23, 25, 24, 26, 30, 29, 28, 27, 31, 34, 35, 32, 33, 38, 39, 36, 37, 42, 41, 40, 43};
      waveTable = new int[][]{{105, -276, 152, -255, 99, -217, 145, -163, 63, -150, 36, -98, 52, -175, 90, -180, 47, -210}, {117, -267, 96, -214, 140, -152, 66, -149, 97, -112, 38, -66, 28, -20, 28, -76, 61, -117, 33, -167, 87, -167, 70, -254}, {159, -252, 109, -202, 127, -175, 69, -128, 89, -63, 0, 0, 67, -67, 30, -147, 104, -173, 68, -193, 95, -241}, {55, -227, 112, -170, 99, -118, 48, -111, 85, -73, 7, -49, 6, 0, -3, 0, -11, -56, 33, -83, 19, -115, 67, -139}, {81, -122, 115, -70, 21, -69, 60, -41, 8, 0, -6, 0, 7, -37, -10, -74, 77, -97}, {-24, -35, 20, -17, 10, 0, -7, 0}};
      eventQueue = new Vector();
   }

   public MenuManager(FrameStyle frameStyle, FrameStyle altFrame, FrameStyle cursorSprite2, Hud hud) {
      new Vector();
      new Vector();
      initTables();
      loadProgress();
      this.frameStyle = frameStyle;
      this.hud = hud;
      this.altFrame = altFrame;
      this.cursorSprite2 = cursorSprite2;
      // These seven arrays are parallel and must keep the same length of 285.
      this.itemSprites = new Sprite[285];
      this.spriteTimes = new short[285];
      this.spriteSizes = new short[285];
      this.spriteFrames = new byte[285];
      this.drawIndex = new byte[285];
      this.spriteFlags = new byte[285];
      this.spriteFlagged = new boolean[285];
   }

   // Concatenates the four sprite id groups into one table, with the matching level name ids.
   private static void initTables() {
      // getStepLimit() must be at least 24, the four groups of six rows copied below; a smaller
      // value overflows the index.
      spriteIds = new int[getStepLimit()][];
      LevelNames.ids = new int[getStepLimit()];
      heatMap = new int[getStepLimit()][];
      int index = 0;

      int group;
      int k;
      for(group = 0; group < baseSpriteIds.length; ++group) {
         spriteIds[index] = new int[baseSpriteIds[group].length];
         heatMap[index] = new int[baseSpriteIds[group].length];

         for(k = 0; k < baseSpriteIds[group].length; ++k) {
            spriteIds[index][k] = baseSpriteIds[group][k];
         }

         LevelNames.ids[index] = LevelNames.baseIds[group];
         ++index;
      }

      for(group = 0; group < altSpriteIds.length; ++group) {
         spriteIds[index] = new int[altSpriteIds[group].length];
         heatMap[index] = new int[altSpriteIds[group].length];

         for(k = 0; k < altSpriteIds[group].length; ++k) {
            spriteIds[index][k] = altSpriteIds[group][k];
         }

         LevelNames.ids[index] = LevelNames.altIds[group];
         ++index;
      }

      for(group = 0; group < thirdSpriteIds.length; ++group) {
         spriteIds[index] = new int[thirdSpriteIds[group].length];
         heatMap[index] = new int[thirdSpriteIds[group].length];

         for(k = 0; k < thirdSpriteIds[group].length; ++k) {
            spriteIds[index][k] = thirdSpriteIds[group][k];
         }

         LevelNames.ids[index] = LevelNames.thirdIds[group];
         ++index;
      }

      for(group = 0; group < fourthSpriteIds.length; ++group) {
         spriteIds[index] = new int[fourthSpriteIds[group].length];
         heatMap[index] = new int[fourthSpriteIds[group].length];

         for(k = 0; k < fourthSpriteIds[group].length; ++k) {
            spriteIds[index][k] = fourthSpriteIds[group][k];
         }

         LevelNames.ids[index] = LevelNames.fourthIds[group];
         ++index;
      }

   }

   private void randomizeGrid() {
      // One extra cell per axis covers a partial tile at the edge: a width of 176 gives 176 / 14 +
      // 1 = 13 columns, 182 pixels.
      this.floorMap = new byte[Engine.getScreenWidth() / 14 + 1][Engine.getScreenHeight() / 14 + 1];

      for(int col = 0; col < this.floorMap.length; ++col) {
         for(int row = 0; row < this.floorMap[col].length; ++row) {
            this.floorMap[col][row] = (byte)(randomInt(3) + 52);
            if(randomInt(100) < 5) {
               this.floorMap[col][row] = 55;
            }
         }
      }

   }

   private int getCutoffHeight() {
      // Integer three quarters of the layout height, for example 200 gives 150.
      return this.getLayoutHeight() * 3 / 4;
   }

   // Stacks the bounds of three cursor animations and checks them against the screen size.
   private boolean isGameOver() {
      int[] bounds = new int[4];
      int offset = 0;
      if(modeFlag) {
         offset = 4;
      }

      // An offset of 4 selects the alternate set of cursor animations when modeFlag is set.
      this.cursorSprite.setAnimation(keyCodes[1] + offset);
      int[] frame = this.cursorSprite.getBounds(0);
      bounds[0] = frame[0];
      bounds[1] = frame[1];
      bounds[2] = frame[2];
      // The total height is the sum of three animations' first frame heights, stacked one above
      // another.
      int height = 0 + frame[3];
      this.cursorSprite.setAnimation(keyCodes[3] + offset);
      height += this.cursorSprite.getBounds(0)[3];
      this.cursorSprite.setAnimation(keyCodes[2] + offset);
      bounds[3] = height + this.cursorSprite.getBounds(0)[3];
      if(bounds[2] < Engine.getScreenWidth()) {
         return true;
      } else if(bounds[3] < Engine.getScreenHeight()) {
         return true;
      } else if(bounds[3] - mapHeight * 14 >> 1 < this.getCutoffHeight()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Every row is taken to be as long as the first one; a longer later row throws, and an empty
    * outer array throws on source[0].
    */
   private static byte[][] transpose(byte[][] source) {
      byte[][] result = new byte[source[0].length][source.length];

      for(int row = 0; row < source.length; ++row) {
         for(int col = 0; col < source[row].length; ++col) {
            result[col][row] = source[row][col];
         }
      }

      return result;
   }

   private void flipSprites(Vector creatures) {
      // The two marked cells swap their column and row; the third entry of each mark is left as
      // is.
      byte first = this.cellMarks[0][0];
      byte second = this.cellMarks[0][1];
      this.cellMarks[0][0] = second;
      this.cellMarks[0][1] = first;
      byte third = this.cellMarks[1][0];
      byte fourth = this.cellMarks[1][1];
      this.cellMarks[1][0] = fourth;
      this.cellMarks[1][1] = third;

      for(int i = 0; i < creatures.size(); ++i) {
         Creature creature = (Creature)creatures.elementAt(i);
         int oldCol = creature.col;
         int oldRow = creature.row;
         creature.col = oldRow;
         creature.row = oldCol;
         // Types 6 and 7 trade places, and the neighbouring cell is re-marked on the new axis:
         // type 7 marks the cell to the right with 10, type 6 the cell below with 9.
         switch(creature.type) {
         case 6:
            creature.type = 7;
            creature.sprite.setAnimation(stepTable[creature.type][difficulty]);
            grid[creature.col + 1][creature.row] = 10;
            break;
         case 7:
            creature.type = 6;
            creature.sprite.setAnimation(stepTable[creature.type][difficulty]);
            grid[creature.col][creature.row + 1] = 9;
            break;
         case 33:
            byte[] cells = creature.cells;

            for(int c = 0; c < cells.length; c += 2) {
               // Only even positions hold a direction; it is remapped 0 to 3 and 1 to 2 the same
               // way flipAll remaps effect directions, and odd positions keep their values.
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

            creature.cells = cells;
            break;
         case 90:
            creature.col = mapWidth - 1;
            break;
         case 91:
            // The new column depends on the creature's position in the list, so reordering the
            // list changes where it lands.
            creature.col = mapWidth - 2 + i;
            break;
         case 100:
            // Only the first bonusSpawns.length creatures of this type are moved; any later ones
            // keep the swapped column.
            if(i < bonusSpawns.length) {
               creature.col = oldRow - 1;
            }
         }
      }

   }

   // Mirrors the board along its diagonal, together with everything placed on it.
   private void flipAll() {
      int i;
      for(i = 0; i < this.tileSprites.length; ++i) {
         // Each tile sprite takes the animation listed for its own index, so there must be no more
         // tile sprites than the 44 entries of spriteFlips.
         this.tileSprites[i].setAnimation(spriteFlips[i]);
      }

      tileMap = transpose(tileMap);
      this.occupancy = transpose(this.occupancy);
      // Grid is transposed before any creature list is flipped, because flipSprites writes marks
      // into grid at the already swapped coordinates; flipping the lists first would let this
      // transpose move those marks off their creatures.
      grid = transpose(grid);
      i = this.cursorCol;
      this.cursorCol = this.centerRow;
      this.centerRow = i;

      Effect effect;
      for(i = 0; i < this.enemies.size(); ++i) {
         effect = (Effect)this.enemies.elementAt(i);
         int first = effect.x;
         int second = effect.y;
         effect.x = second;
         effect.y = first;
         first = effect.ox;
         second = effect.oy;
         effect.ox = second;
         effect.oy = first;
         this.flipSprites(effect.sprites);
         this.flipSprites(effect.paths);
         switch(effect.direction) {
         case 0:
            effect.direction = 3;
            break;
         case 1:
            effect.direction = 2;
            break;
         case 2:
            effect.direction = 1;
            break;
         case 3:
            effect.direction = 0;
         }
      }

      this.flipSprites(this.bullets);
      this.flipSprites(this.bonusItems);
      this.flipSprites(this.effects);
   }

   /**
    * Turning the mode on resets difficulty and bestScore to 0; turning it off leaves both
    * unchanged.
    */
   public static void setMirrored(boolean enabled) {
      mirrored = enabled;
      if(enabled) {
         difficulty = 0;
         bestScore = 0;
      }

   }

   public static boolean isMirrored() {
      return mirrored;
   }

   public static int getMirrorOffset() {
      // Returns 3 until stage 2 of loadStage sets hasSavedFlag, and 0 from then on.
      return hasSavedFlag?0:3;
   }

   /**
    * Scans from the end, so the last match wins; gives -1 when there is no match or the array is
    * empty. The byte cast wraps indexes above 127.
    */
   public static byte indexOf(byte[] values, int value) {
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
    * The mark must be 0 or 1, the two rows of cellMarks, and col and row are stored as bytes, so
    * they must fit in -128 to 127.
    */
   private void markCell(int mark, int col, int row) {
      this.cellMarks[mark][0] = (byte)col;
      this.cellMarks[mark][1] = (byte)row;
      this.cellMarks[mark][2] = 0;
      grid[col][row] = 32;
      this.addTile(29, col, row, (byte[])null);
   }

   /**
    * Stages 0, 1 and 2 are meant to run in that order; any other value does nothing.
    */
   public final void loadStage(int stage) {
      this.reloading = false;
      if(stage == 0) {
         this.clearText();
         this.title = Engine.getText(68);
         this.hint = Engine.getText(70);
         this.labelText = "\\n" + Engine.getText(83) + " ";
         this.timeUpText = Engine.getText(64) + this.labelText;
         String suffix = "\\n" + Engine.getText(65) + " ";
         // Uses currentLevel as an index, so the level must be chosen before stage 0 runs.
         this.detailText = Engine.getText(LevelNames.ids[currentLevel]) + suffix;
         this.hintText = Engine.getText(66);
         this.newRecordPrefix = Engine.getText(84) + " ";
         this.recordPrefix = Engine.getText(82) + " ";
         this.titlePrefix = Engine.getText(67) + "\\n\\n";
         this.loseText = Engine.getText(85);
         Engine.getText(69);
         this.statusText = Engine.getText(71);
         finished = false;
         this.dirty = false;
         // Progress is saved before bestScore is cleared, so the stored value is the previous one.
         saveProgress();
         bestScore = 0;
         this.labels = new String[]{Engine.getText(72), Engine.getText(77), Engine.getText(78), Engine.getText(79), Engine.getText(76), Engine.getText(75) + " "};
         this.message = Engine.getText(80);
         this.caption = Engine.getText(81);
         this.bonus2 = 0;
      } else if(stage == 1) {
         // A failing load skips the loads after it and is swallowed, leaving those fields
         // unchanged; the sprites built below then use whatever they hold.
         try {
            this.centerSprite = Loader.loadSprite(655374, false, this.itemList);
            this.background = Loader.loadSprite(655375, false, this.itemList);
            this.audio = Loader.loadSprite(655376, false, this.itemList);
            this.moveGraphic = Loader.loadSprite(720896, false, this.itemList);
            this.arrowGraphic = Loader.loadSprite(720899, false, this.itemList);
         } catch (Exception ignored) {
         }

         this.markerSprite = new Sprite(this.moveGraphic);
         this.markerSprite.setAnimation(97);
         this.cursorSprite = new Sprite(this.background);
         this.cursor = new Sprite(this.audio);
         this.arrowSprite = new Sprite(this.moveGraphic);
         // offsetTable has five entries, so difficulty must be 0 to 4.
         this.arrowSprite.setAnimation(offsetTable[difficulty]);
      } else if(stage == 2) {
         this.backImage = Engine.loadImage(393218);
         this.barMiddle = Engine.loadImage(393219);
         this.barEnd = Engine.loadImage(393220);
         this.barStart = Engine.loadImage(393221);
         this.barFill = Engine.loadImage(393222);
         this.barCapRight = Engine.loadImage(393223);
         this.barTile = Engine.loadImage(393224);
         int[] iconIds = new int[]{393227, 393228, 393229, 393230};
         this.iconA = Engine.loadImage(393225);
         // iconIds has four entries, so difficulty must be 0 to 3 here, although offsetTable in
         // stage 1 accepts 0 to 4.
         this.iconB = Engine.loadImage(iconIds[difficulty]);
         this.iconC = Engine.loadImage(393226);
         this.fillImage = Engine.loadImage(393231);
         this.emptyImage = Engine.loadImage(458752);
         this.enemies.removeAllElements();
         hasSavedFlag = true;
         this.nextState = 1;
         // This check reads cursorSprite, which is only created in stage 1, so stage 1 must run
         // before stage 2.
         if(this.isGameOver()) {
            this.randomizeGrid();
         }

         this.loadLevel(true);
         this.resetInput();
         // Called last, after the level and input have been reset.
         Engine.finishLoading();
      }

   }
}
