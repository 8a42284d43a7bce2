import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class MenuManager
{
	private int cameraX;
	private int gold;
	private int frameCounter;
	private int pendingKey = -1;
	private int nextState;
	private static boolean gameOver;
	private boolean needsRedraw;
	private static Random random = new Random();
	private ShadowFont cursorSprite2;
	private ShadowFont altFrame;
	private static int frameCounter2;
	public static boolean debugMode;
	private SpriteData background;
	private Sprite[] tileSprites;
	private Sprite cursorSprite;
	private SpriteData audio;
	private Sprite cursor;
	private SpriteData moveGraphic;
	private Sprite markerSprite;
	private SpriteData arrowGraphic;
	private SpriteData centerSprite;
	private Sprite arrowSprite;
	private int cols;
	private int animStep;
	private Vector effects=new Vector();
	private int comboCount;
	private static byte[][] grid;
	private Vector enemies = new Vector();
	public static int difficulty;
	public static int currentLevel;
	private static int stage;
	public static int currentPlayer = 1;
	private static int[] bestScores2 = new int[5];
	private static int[][] bonusUnlocked = new int[5][2];
	private static int lastScore;
	private static int bonusPoints;

	private static boolean bossReached;
	private static int[][] heatMap;
	public static byte[] bestScores = new byte[((MenuManager) null).scoreTable.length];
	public static final byte[] stepOffsets = { 0, 6, 12, 18, 24, };
	private SpriteData assets;
	private Sprite bonusSprite;
	private Vector bonusItems = new Vector();
	private static byte[][] boardState = new byte[5][5];
	private static boolean[] occupiedFlags = new boolean[new int[] { -1, -1, -1, -1, }.length];
	private Sprite[] slots = new Sprite[20];
	private static int totalScore;
	private int baseState;
	private Image backImage;
	private Image barMiddle;
	private Image barEnd;
	private Image barStart;
	private Image barFill;
	private Image barCapRight;
	private Image barTile;
	private static boolean resetPending;
	private static int mapWidth;	private static int mapHeight;
	public static boolean finished;
	private boolean directionForward;
	private static Vector savedStrings;
	private static boolean hasSavedFlag;

	/**
	 * Returns true when a move from (x, y) in dir leaves the map or enters a cell of value 1 or
	 * 17. Directions: 0 is y+1, 1 is y-1, 2 is x-1, 3 is x+1. The incoming cell value is
	 * overwritten before use.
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
   * Steps phase through the cycle 0, 2, 1, 3, 0; reverseRotation walks the same cycle backwards. A
   * phase outside 0..3 is left unchanged.
   */
  private void advanceRotation(Effect effect)
  {
    effect.moved = false;
    directionForward = false;
    switch (effect.phase) {
    case 0: effect.phase = 2; return;
    case 1: effect.phase = 3; return;
    case 2: effect.phase = 1; return;
    case 3: effect.phase = 0;
    }
  }

  /**
   * Inverse of advanceRotation: 0, 3, 1, 2, 0.
   */
  private void reverseRotation(Effect effect) {
    effect.moved = false;
    directionForward = true;
    switch (effect.phase) {
    case 0: effect.phase = 3; return;
    case 1: effect.phase = 2; return;
    case 2: effect.phase = 0; return;
    case 3: effect.phase = 1;
    }
  }

	/**
	 * The differences telescope, so this always equals stepOffsets[4], which is 24.
	 */
	public static int getStepLimit()
	{
	  return 0 + stepOffsets[1] + (stepOffsets[2] - stepOffsets[1]) +
	  (stepOffsets[3] - stepOffsets[2]) + (stepOffsets[4] - stepOffsets[3]);
	}

  /**
   * Both indices must be valid, or elementAt throws before anything is changed.
   */
  private static void swapElements(Vector vector, int index1, int index2)
  {
    Object temp = vector.elementAt(index1);
    vector.setElementAt(vector.elementAt(index2), index1);
    vector.setElementAt(temp, index2);
  }

	/**
	 * Sets every saved field back to its start value and persists it. heatMap must already be
	 * allocated. savedStrings and hasSavedFlag are not reset.
	 */
	public static void resetAll()
    {
    	difficulty = 0;
    	stage = 0;
    	currentLevel=0;
    	currentPlayer = 1;
    	totalScore = 0;
    	lastScore = 0;
    	bonusPoints = 0;
    	bossReached = false;
    	TextIds.loaded = false;
    	for (int i = 0; i < boardState.length; i++) {
      	for (int j = 0; j < boardState[i].length; j++) {
      	  boardState[i][j] = 0;
      	}
    	}
    	for (int i = 0; i < bestScores.length; i++) {
    	  bestScores[i] = 0;
    	}
    	frameCounter2 = 0;
    	for (int i = 0; i < occupiedFlags.length; i++) {
      	occupiedFlags[i] = false;
    	}
    	for (int i = 0; i < heatMap.length; i++){
      	for (int j = 0; j < heatMap[i].length; j++) {
      	  heatMap[i][j] = 0;
      	}
    	}
    	for (int i = 0; i < bestScores2.length; i++){
      	bestScores2[i] = 0;
      	for (int j = 0; j < bonusUnlocked[i].length; j++) {
      	  // -1 marks a bonus entry as not unlocked.
      	  bonusUnlocked[i][j] = -1;
      	}
    	}
    	// Writes nothing while gameOver is set.
    	saveProgress();
    }

  private int getLayoutHeight() {
    // One pixel taller than the larger of the cursor font and the back image.
    return Math.max(cursorSprite2.getHeight(), backImage.getHeight()) + 1;
  }
	public static void clearResetFlag() { resetPending = false; }

  /**
   * Progress is always saved first; assets are dropped only when resetPending is set, and the flag
   * is cleared so a second call frees nothing.
   */
  public final void releaseResources() {
    saveProgress();
    stage = 0;
    if (resetPending) {
      resetPending = false;
      for (int i = slots.length; --i >= 0;)
      {
			slots[i] = null;
      }	markerSprite = null;
      cursorSprite = (this.arrowSprite = null);
      centerSprite = (background = null);
      audio = (this.moveGraphic = null);
      arrowGraphic = (this.cursor = null);
      backImage = (this.barMiddle = null);
      barEnd = (barStart = null);
      barFill = (barCapRight = null);
      barTile = null;
      enemies.removeAllElements();
      assets = null;
      bonusSprite = null;
      for (int i = 0; i < tileSprites.length; i++)
      {
	  tileSprites[i] = null;
      }	effects.removeAllElements();
      bonusItems.removeAllElements();
      clearText();
    }
  }

	public final void resumeGame() {
    nextState = 1;
    needsRedraw = true;
    // The score is restored from baseState before the level is reloaded.
    totalScore = baseState;
    loadLevel(true);
  }



	public final void markFinished() {
    releaseResources();
    finished = true;
  }

  private static void saveProgress()
  {
    // While gameOver is set, stored progress is left as it is.
    if (gameOver) {
	return;
	}
    byte[] info = null;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    try
    {
    	dataOutputStream.writeByte(difficulty);
    	dataOutputStream.writeByte(currentLevel);
    	dataOutputStream.writeByte(currentPlayer);
    	dataOutputStream.writeInt(totalScore);
    	dataOutputStream.writeInt(lastScore);
    	dataOutputStream.writeInt(bonusPoints);
    	dataOutputStream.writeBoolean(bossReached);
    	for (int i = 0; i < boardState.length; i++) {
      		for (int j = 0; j < boardState[i].length; j++) {
    	    	dataOutputStream.writeByte(boardState[i][j]);
      		}
    	}
    	for (int i = 0; i < bestScores.length; i++) {
      		dataOutputStream.writeByte(bestScores[i]);
    	}
    	dataOutputStream.writeInt(frameCounter2);
    	dataOutputStream.writeBoolean(TextIds.loaded);
    	for (int i = 0; i < occupiedFlags.length; i++) {
      		dataOutputStream.writeBoolean(occupiedFlags[i]);
    	}
    	for (int i = 0; i < bestScores2.length; i++){
      		dataOutputStream.writeInt(bestScores2[i]);
      		for (int j = 0; j < bonusUnlocked[i].length; j++) {
    	    	dataOutputStream.writeInt(bonusUnlocked[i][j]);
      		}
    	}
    	for (int i = 0; i < heatMap.length; i++){
      		for (int j = 0; j < heatMap[i].length; j++) {
    	    	dataOutputStream.writeInt(heatMap[i][j]);
      		}
    	}
    	dataOutputStream.writeBoolean(hasSavedFlag);
    	// This must match the read order in loadProgress field for field; adding, removing or
    	// reordering a write breaks loading of data saved before the change.
    	byte count = (byte)savedStrings.size();
    	dataOutputStream.writeByte(count);
    	for (int i = 0; i < count; i++) {
      		dataOutputStream.writeUTF((String)savedStrings.elementAt(i));
    	}
    	dataOutputStream.flush();
    	info = byteArrayOutputStream.toByteArray();
    	dataOutputStream.close();
    	byteArrayOutputStream.close();
    }
    catch (Exception e) {}

    // If any write throws, info is still null here and is passed on to Platform.save as it is.
    Platform.save("progress", info, 0);
  }



	private static void loadProgress()
	{
		byte[] info;
		// With no stored progress every field keeps its current value.
		if ((info = Platform.load("progress")) == null) {
			return;
		}
		try
		{
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(info);
			DataInputStream dataInputStream;
			// Reads mirror saveProgress exactly; an exception partway leaves the fields read so
			// far updated and the rest unchanged.
			difficulty = (dataInputStream = new DataInputStream(byteArrayInputStream)).readByte();
			currentLevel = dataInputStream.readByte();
			currentPlayer = dataInputStream.readByte();
			totalScore = dataInputStream.readInt();
			lastScore = dataInputStream.readInt();
			bonusPoints = dataInputStream.readInt();
			bossReached = dataInputStream.readBoolean();
			for (int i = 0; i < boardState.length; i++) {
				for (int j = 0; j < boardState[i].length; j++) {
	    		boardState[i][j] = dataInputStream.readByte();
				}
			}
			for (int i = 0; i < bestScores.length; i++) {
	  		bestScores[i] = dataInputStream.readByte();
			}
			frameCounter2 = dataInputStream.readInt();
			TextIds.loaded = dataInputStream.readBoolean();
			for (int i = 0; i < occupiedFlags.length; i++)
			{
	  		occupiedFlags[i] = dataInputStream.readBoolean();
			}
			for (int i = 0; i < bestScores2.length; i++) {
	  		bestScores2[i] = dataInputStream.readInt();
	  		for (int j = 0; j < bonusUnlocked[i].length; j++) {
	    		bonusUnlocked[i][j] = dataInputStream.readInt();
	  	}
		}
			for (int i = 0; i < heatMap.length; i++) {
	  		for (int j = 0; j < heatMap[i].length; j++) {
	    		heatMap[i][j] = dataInputStream.readInt();
	  	}
		}
			hasSavedFlag = dataInputStream.readBoolean();
			// Strings are appended to savedStrings without clearing it first, so loading twice
			// duplicates them.
			byte count = dataInputStream.readByte();
			for (int i = 0; i < count; i++) {
	  		savedStrings.addElement(dataInputStream.readUTF());
			}
			dataInputStream.close();
			return;
		}
		catch (Exception e) {}
  }



}
