import java.util.Random;
import java.util.Vector;

public final class MenuManager
{
	private int menuDelay;
	private int startupDelay;
	private int comboRate = -1;
	private int nextState;
	private static boolean bonusEnabled;
	private boolean dirty;
	private static Random random = new Random();
	private ShadowFont messageFont;
	private ShadowFont labelFont;
	private boolean initialized;
	private String[] labels;
	private String title;
	private String message;
	private String hint;
	private String labelText;
	private String detailText;
	private String footerText;
	public static boolean debugMode;
	private static final int[] keyCodes = {44, 45, 47, 46, 4};
	private SpriteData uiGraphic;
	private Sprite cursor;
	private SpriteData arrowGraphic;
	private SpriteData moveGraphic;
	private SpriteData centerSprite;
	private int itemsLeft;
	private int bonusTimer;
	private byte[][] portals = {{-1, -1, -1}, {-1, -1, -1}};
	private int extraCount;
	private Vector effects = new Vector();
	private Vector bullets = new Vector();
	private int pickupCount;
	private static byte[][] tileMap;
	private static byte[][] grid;
	private Vector enemies = new Vector();
	public static int tileVariant;
	private static int itemCount;
	private int exitLength;
	private boolean bossActive;
	private boolean exitReached;
	private int exitState;
	private static int score;
	private int totalGrowth;
	private boolean bonusStage;

	private void setupUnit(int playerXDiff, int playerYDiff, int direction, int unitType)
	{
		// unitType indexes both enemies and unitSequences, and type 1 is the only one marked
		// secondary, which also sets bossActive.
		Effect creature = (Effect)enemies.elementAt(unitType);
		if (unitType == 1)
		{
			creature.secondary = true;
			bossActive = true;
		}

		creature.spriteA = new Sprite(centerSprite);
		creature.spriteB = new Sprite(centerSprite);
		creature.spriteC = new Sprite(centerSprite);
		creature.spriteD = new Sprite(centerSprite);
		creature.stage = 0;
		creature.skipped = false;
		creature.blocked = false;
		creature.path.removeAllElements();
		creature.extra.removeAllElements();
		creature.spriteC.setSequence(unitSequences[unitType][14]);
		creature.spriteB.setSequence(unitSequences[unitType][13]);
		creature.spriteD.setSequence(unitSequences[unitType][15]);

		int pathEndX = playerXDiff;
		int pathEndY = playerYDiff;
		creature.path.addElement(new Creature(pathEndX, pathEndY, 65));

		// Pixel position is the cell times 14, so cell (3, 5) starts at (42, 70).
		creature.setPosition(pathEndX * 14, pathEndY * 14);

		// The secondary unit starts with a longer body
		int pathLength = 1;
		if (creature.secondary) pathLength = 3;
		// Segments run from the head away along direction: head 65, then body 66 cells, then one
		// tail 67, for 3 cells in all or 5 for the secondary unit.
		while (--pathLength >= 0)
		{
			switch (direction)
			{
				case 0: pathEndY--; break;
				case 1: pathEndY++; break;
				case 2: pathEndX++; break;
				case 3: pathEndX--; break;
			}
			creature.path.addElement(new Creature(pathEndX, pathEndY, 66));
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
			creature.path.addElement(new Creature(pathEndX, pathEndY, 67));
		}

		creature.direction = direction;
		creature.startX = playerXDiff;
		creature.startY = playerYDiff;
	}

	private void addEffect(int points, int row, int col, int multiplier)
	{
		// Score is credited at once; the list entry only keeps the points and multiplier with a
		// 14000 timer.
		score += multiplier * points;
		bullets.addElement(new Creature(row, col, 0));
		Creature creature = (Creature)bullets.lastElement();
		creature.timer = 14000;
		creature = (Creature)bullets.lastElement();
		creature.points = points;
		creature = (Creature)bullets.lastElement();
		creature.multiplier = multiplier;
	}

	private void applyEvent(int code, int row, int col, Effect unit)
	{
		// Callers pass a grid value, and subtracting 3 gives the tile kind the cases test, so the
		// 36 sent from tryOccupy lands in case 33.
		code -= 3;
		switch (code)
		{
			case 4:
				extraCount += 3;
				grid[row][col] = 0;
				addTile(16, row, col, null);
				return;
			case 5:
			{
				// Open every door that carries the same key as the tile that was hit
				byte key = -1;
				int i = effects.size();
				while (--i >= 0)
				{
					Creature block = (Creature)effects.elementAt(i);
					if (block.row == row && block.col == col)
					{
						key = block.data[0];
						break;
					}
				}
				// Iterating downward means the appended opened tile and the shift from
				// removeElementAt only touch indices already visited. If no tile sits at the hit
				// cell, key stays -1 and only doors keyed -1 open.
				int k = effects.size();
				while (--k >= 0)
				{
					Creature block = (Creature)effects.elementAt(k);
					switch (block.kind)
					{
						case 6:
						case 7:
							if (key == block.data[0])
							{
								grid[block.row][block.col] = 0;
								// Doors fill two cells: kind 7 also clears the cell below, kind 6
								// the cell to the right.
								if (block.kind == 7)
								{
									grid[block.row + 1][block.col] = 0;
								}
								else
								{
									grid[block.row][block.col + 1] = 0;
								}
								byte frame = openedSequences[block.kind][tileVariant];
								Creature opened = new Creature(block.row, block.col, 16);
								opened.sprite = new Sprite(arrowGraphic);
								opened.sprite.setSequence(frame);
								opened.span = 1;
								opened.persistent = 1;
								effects.addElement(opened);
								effects.removeElementAt(k);
							}
							continue;
						default:
							continue;
					}
				}
				grid[row][col] = 0;
				addTile(16, row, col, null);
				return;
			}
			case 6:
				unit.blocked = true;
				break;
			case 7:
				unit.blocked = true;
				return;
			case 8:
			{
				bonusTimer--;
				if (unit.stage == 2)
				{
					unit.active = false;
					unit.timer2 = 7000;
				}
				else
				{
					unit.stage = 1;
					grid[row][col] = 0;
				}
				addTile(16, row, col, null);
				return;
			}
			case 9:
				bonusStage = true;
				addTile(16, row, col, null);
				return;
			case 10:
			{
				unit.stunned = true;
				unit.timer2 = 7000;
				unit.delay = 500;
				addTile(16, row, col, null);
				return;
			}
			case 11:
				unit.blocked = true;
				return;
			case 13:
			{
				if (!debugMode)
				{
					itemCount++;
					if (bonusEnabled)
					{
						// The item counter is left alone in debug mode; with the bonus on, each
						// pickup adds 10001.
						itemCount += 10000;
					}
				}
				itemsLeft--;
				if (!unit.secondary)
				{
					// The multiplier grows with the unit's extras, so 2 extras give 500 times 3,
					// or 1500 points.
					addEffect(500, row, col, unit.extra.size() + 1);
					totalGrowth += unit.extra.size() + 1;
				}
				grid[row][col] = 0;
				if (code == 13)
				{
					pickupCount++;
				}
				addTile(16, row, col, null);
				return;
			}
			case 14:
				unit.blocked = true;
				return;
			case 26:
			{
				unit.locked = true;
				// The direction and path length at the moment of locking are kept for later use.
				unit.savedDirection = unit.direction;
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
				if (!unit.teleported)
				{
					addTile(16, row, col, null);
					int target = 0;
					// A hit on portal 0 sends the unit to portal 1, and any other portal cell
					// sends it to portal 0. This happens once until teleported is cleared.
					if (row == portals[0][0] && col == portals[0][1])
					{
						target = 1;
					}
					unit.exitRow = portals[target][0];
					unit.exitCol = portals[target][1];
					addTile(16, portals[target][0], portals[target][1], null);
					unit.teleported = true;
					return;
				}
				break;
			}
			case 33:
			{
				if (unit.stage == 2)
				{
					removeTile(row, col, 33);
					addTile(15, row, col, null);
					return;
				}
				unit.blocked = true;
				return;
			}
			case 34:
			{
				grid[row][col] = 0;
				addTile(16, row, col, null);
				if (!unit.secondary)
				{
					addEffect(1500, row, col, 1);
					totalGrowth++;
				}
				pickupCount += 3;
				return;
			}
			case 80:
			case 81:
			{
				if (unit.stage == 2)
				{
					exitState = 3;
					if (code == 80)
					{
						exitReached = true;
					}
					addTile(16, row, col, null);
					return;
				}
				unit.blocked = true;
				return;
			}
			case 90:
			case 91:
			{
				if (unit.stage == 2)
				{
					exitState = -1;
					exitReached = true;
					addTile(16, row, col, null);
					return;
				}
				unit.blocked = true;
				return;
			}
			default:
				break;
		}
	}

	private void addTile(int kind, int row, int col, byte[] data)
	{
		Creature block = new Creature(row, col, kind);
		switch (kind)
		{
			case 33:
				block.sprite = new Sprite(moveGraphic);
				break;
			default:
				block.sprite = new Sprite(arrowGraphic);
				break;
		}
		int variant = 0;
		// Kinds with a single sequence ignore tileVariant.
		if (tileSequences[kind].length > 1)
		{
			variant = tileVariant;
		}
		block.sprite.setSequence(tileSequences[kind][variant]);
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
					// bonusTimer counts live kind 8 tiles; removeTile and applyEvent case 8 take
					// it back down.
					bonusTimer++;
				}
				block.span = 4; block.persistent = 0;
				break;
			case 6:
			case 7:
				block.span = 4; block.persistent = 1;
				break;
			case 11:
				block.span = 6; block.persistent = 0;
				break;
			case 13:
			case 27:
				block.span = 3; block.persistent = 0;
				break;
			case 14:
				block.span = 0; block.persistent = 0;
				break;
			case 15:
			case 16:
				block.span = 1; block.persistent = 1;
				break;
			case 26:
				block.span = 5; block.persistent = 0;
				break;
			case 29:
				block.span = 7; block.persistent = 0;
				break;
			case 33:
				block.span = 8; block.persistent = 1;
				break;
			case 35:
				block.span = 7; block.persistent = 1;
				break;
			default:
				break;
		}
		// Tiles 15 and 16 are appended; all others go to the front of the list
		if (kind != 15 && kind != 16)
		{
			effects.insertElementAt(block, 0);
			return;
		}
		effects.addElement(block);
	}

	private boolean tryOccupy(int row, int col, int blockType)
	{
		byte v;
		// Grid value 1 marks a cell of the first unit's body; other positive values are a tile
		// kind plus 3.
		if ((v = grid[row][col]) > 0)
		{
			switch (v)
			{
				case 1:
				{
					Effect unit = (Effect)enemies.elementAt(0);
					Vector path = unit.path;
					int i = path.size();
					while (--i >= 0)
					{
						Creature body = (Creature)path.elementAt(i);
						if (body.row != row || body.col != col)
						{
							continue;
						}
						// Only the head, index 0, reacts specially; any other hit shortens the
						// body.
						if (i == 0 && unit.stage != 2 && (blockType == 90 || blockType == 91))
						{
							unit.blocked = true;
							return true;
						}
						if (i == 0 && blockType == 33 && unit.stage == 2)
						{
							applyEvent(36, row, col, unit);
							return false;
						}
						// Cut off the tail segment
						Creature tailCell = (Creature)unit.path.elementAt(unit.path.size() - 1);
						grid[tailCell.row][tailCell.col] = 0;
						unit.path.removeElementAt(unit.path.size() - 1);
						((Creature)unit.path.lastElement()).kind = 67;
						// Fewer than 3 cells left switches nextState to 3.
						if (path.size() < 3)
						{
							nextState = 3;
						}
						break;
					}
					if (tileMap[row][col] == keyCodes[4]) tileMap[row][col] = 0;
					addTile(15, row, col, null);
					grid[row][col] = 0;
					break;
				}
				default:
					if (v != blockType && v != 14 && blockType != 33) removeTile(row, col, v - 3);
					break;
			}
		}
		return false;
	}

	private static boolean isPassable(Creature block)
	{
		int v;
		if (grid[block.row][block.col] == 0 && ((v = block.kind) == 14 || v == 13 || v == 8))
		{
			return true;
		}
		return false;
	}

	private void removeTile(int row, int col, int blockType)
	{
		int i = effects.size();
		while (--i >= 0)
		{
			Creature block = (Creature)effects.elementAt(i);
			// Kinds 26 and 29 are never removed here, blockType -1 matches any other kind, and
			// only the first match found from the end goes.
			if (block.kind != 26 && block.kind != 29 && block.row == row && block.col == col
					&& (blockType == block.kind || blockType == -1))
			{
				if (block.kind != 13 && block.kind == 8) bonusTimer--;
				grid[row][col] = 0;
				effects.removeElementAt(i);
				return;
			}
		}
	}
}
