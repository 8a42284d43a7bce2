/**
 * Text ids of the level names, in four groups of six levels; ids is the 24-entry table that
 * MenuManager builds from the groups.
 */
public final class LevelNames {
	static int[] ids;
	static final int[] baseIds = {88, 89, 90, 91, 92, 93};
	static final int[] altIds = {94, 95, 96, 97, 98, 99};
	static final int[] thirdIds = {100, 101, 102, 103, 104, 105};
	static final int[] fourthIds = {106, 107, 108, 109, 110, 111};

	// The group, 0 to 3, that a level belongs to.
	static int themeOf(int level) {
		// Levels run 0 to 23 in groups of six. Level 13 is in group 2.
		return level / baseIds.length;
	}
}
