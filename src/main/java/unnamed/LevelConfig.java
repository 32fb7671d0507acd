/*
 * Holds the tuning of one of five hard-coded level variants, 0 to 4. After the switch fills in the
 * raw values, the constructor derives margins as (grid - tiles) * 5. It then turns tile counts
 * into pixels at 24 per tile. parsePath and pickWeighted use GameMidlet.rndm to pick a random path
 * and a weighted item type from this data. Any other variant leaves the arrays and strings null
 * and the numbers zero.
 */
package unnamed;

import java.util.Vector;

public final class LevelConfig {
	public int level;
	public int tilesWide;
	public int tilesHigh;
	public int gridWidth;
	public int gridHeight;
	public int marginX;
	public int marginY;
	public int spawnCount;
	public int targetScore;
	public int duration;
	public boolean timed;
	public int difficulty;
	public int[] slotWidths;
	public int[] slotOffsets;
	/**
	 * Paths are separated by "/" and coordinates by ","; each coordinate is in tile units.
	 */
	public String pathSpec;
	public String altPathSpec;
	private byte[] weights;
	public int type;
	
	public LevelConfig(int variant) {
		int[] offsets;
		int[] widths;
		byte[] weights;
		
		this.type = variant;
		
		switch (variant) {
		case 0:
			offsets = new int[]{ 0, 5, 10, 20, 30, 40 };
			widths = new int[]{ 15, 10, 5, 0, 0, 5, 10 };
			weights = new byte[]{ 5, 5, 25, 5, 5, 35, 10, 10, 0, 0, 0 };
			this.level = 0;
			this.tilesWide = 6;
			this.tilesHigh = 6;
			this.gridWidth = 6;
			this.gridHeight = 7;
			this.spawnCount = 6;
			this.targetScore = 0;
			this.duration = 70;
			this.timed = true;
			this.difficulty = 0;
			this.slotOffsets = offsets;
			this.slotWidths = widths;
			this.pathSpec = "1,7,13,7/8,1,8,7,1,7/6,13,6,7,1,7/1,7,8,7,8,1/13,7,1,7";
			this.altPathSpec = "8,1,8,13/1,7,6,7,6,13/6,13,6,7,1,7/8,13,8,1";
			this.weights = weights;
			break;
		case 1:
			offsets = new int[]{ 10, 10, 10, 20, 30, 40 };
			widths = new int[]{ 15, 10, 5, 0, 0, 5, 10 };
			weights = new byte[]{ 5, 0, 10, 20, 10, 40, 10, 5, 0, 0, 0 };
			this.timed = true;
			this.level = 1;
			this.tilesWide = 6;
			this.tilesHigh = 5;
			this.gridWidth = 6;
			this.gridHeight = 6;
			this.spawnCount = 10;
			this.targetScore = 1000;
			this.duration = 150;
			this.difficulty = 1;
			this.slotOffsets = offsets;
			this.slotWidths = widths;
			this.pathSpec = "1,6,13,6/8,1,8,6,1,6/5,13,5,6,13,6/13,6,5,6,5,15";
			this.altPathSpec = "13,7,0,7/1,6,5,6,5,15/8,1,8,6,8,15/3,4,3,15";
			this.weights = weights;
			break;
		case 2:
			offsets = new int[]{ 10, 10, 10, 20, 30, 40 };
			widths = new int[]{ 15, 10, 5, 0, 0, 5, 10 };
			weights = new byte[]{ 25, 15, 15, 15, 15, 5, 5, 5, 0, 0, 0 };
			this.timed = false;
			this.level = 2;
			this.tilesWide = 6;
			this.tilesHigh = 6;
			this.gridWidth = 5;
			this.gridHeight = 6;
			this.spawnCount = 6;
			this.targetScore = 3000;
			this.duration = 50;
			this.difficulty = 2;
			this.slotOffsets = offsets;
			this.slotWidths = widths;
			this.pathSpec = "5,1,5,13/13,4,5,4,5,7,1,7/1,6,5,6,5,1";
			this.altPathSpec = "5,1,5,5,1,5/13,4,1,4";
			this.weights = weights;
			break;
		case 3:
			offsets = new int[]{ 0, 0, 0, 30, 40, 60 };
			widths = new int[]{ 15, 10, 5, 0, 0, 0, 0 };
			weights = new byte[]{ 0, 0, 10, 0, 0, 10, 15, 15, 10, 15, 25 };
			this.timed = false;
			this.level = 3;
			this.tilesWide = 7;
			this.tilesHigh = 5;
			this.gridWidth = 6;
			this.gridHeight = 5;
			this.spawnCount = 12;
			this.targetScore = 4000;
			this.duration = 200;
			this.difficulty = 3;
			this.slotOffsets = offsets;
			this.slotWidths = widths;
			this.pathSpec = "1,3,6,3,6,13/6,13,6,3,1,3/1,6,6,6,6,1";
			this.altPathSpec = "1,7,13,7/8,1,8,13/8,13,8,1";
			this.weights = weights;
			break;
		case 4:
			offsets = new int[]{ 40, 30, 20, 10, 0, 0 };
			widths = new int[]{ 0, 0, 0, 0, 0, 0, 0 };
			weights = new byte[]{ 5, 5, 15, 30, 20, 15, 5, 5, 0, 0, 0 };
			this.timed = true;
			this.level = 4;
			this.tilesWide = 5;
			this.tilesHigh = 6;
			this.gridWidth = 5;
			this.gridHeight = 7;
			this.spawnCount = 14;
			this.targetScore = 5000;
			this.duration = 300;
			this.difficulty = 4;
			this.slotOffsets = offsets;
			this.slotWidths = widths;
			this.pathSpec = "1,7,13,7/13,7,1,7/5,13,5,7,1,7/4,13,4,7,13,7";
			this.altPathSpec = "4,1,4,13/1,7,13,7/13,7,1,7";
			this.weights = weights;
			break;
		}
		
		// These steps must come before the multiplication by 24. Variant 0 gives marginX (6-6)*5 =
		// 0 and marginY (7-6)*5 = 5, then 144 by 144 for the tiles and 144 by 168 for the grid.
		this.marginX = this.gridWidth;
		this.marginY = this.gridHeight;
		this.marginX -= this.tilesWide;
		this.marginY -= this.tilesHigh;
		this.marginX *= 5;
		this.marginY *= 5;
		this.tilesWide *= 24;
		this.tilesHigh *= 24;
		this.gridWidth *= 24;
		this.gridHeight *= 24;
	}
	
	public int[] parsePath(boolean primary) {
		Vector paths;
		
		if (primary) {
			paths = GameMidlet.split(this.pathSpec, "/");
		} else {
			paths = GameMidlet.split(this.altPathSpec, "/");
		}
		
		// One path is chosen at random from the list; variant 0's primary spec has five.
		String path = (String) paths.elementAt(GameMidlet.rndm(0, paths.size() - 1));
		Vector values = GameMidlet.split(path, ",");
		
		int[] result = new int[values.size()];
		
		for (int i = 0; i < values.size(); i++) {
			String value = (String) values.elementAt(i);
			
			// "1,7,13,7" becomes {24, 168, 312, 168} in pixels.
			result[i] = Integer.parseInt(value) * 24;
		}
		
		return result;
	}
	
	public int pickWeighted() {
		// A roll of 0 to 99 is compared with running sums of weights; the first slot whose sum
		// exceeds the roll is chosen. Each variant's weights sum to 100, so the walk always stops
		// within the array. Example, variant 0 with a roll of 12: sums 5, 10, 35 stop at slot 3,
		// and types[2] gives 0.
		int chance = GameMidlet.rndm(0, 99);
		int chancesum = 0;
		int type = 0;
		do {
			chancesum += this.weights[type++];
		} while (chancesum <= chance);
		
		// Maps the chosen weight slot to an item type number.
		int[] types = { 3, 4, 0, 5, 6, 9, 1, 2, 7, 9, 10 };
		
		return types[type - 1];
	}
}
