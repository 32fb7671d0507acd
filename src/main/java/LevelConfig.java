/*
 * Builds the tuning for one of five level variants and turns it into random choices at play time.
 * The constructor fills every field from a hard-coded table keyed by the variant. It then derives
 * the ranges and converts the cell bounds into pixels. parseRoutes picks one route string at
 * random and scales its numbers by 24, and pickIndex makes a weighted draw from the per-variant
 * weights. Both draw methods read fields set by the constructor, so they depend on a known variant
 * having been passed.
 */
import java.util.Vector;

public final class LevelConfig {

    public int stage;
    public int minX;
    public int minY;
    public int rangeX;
    public int rangeY;
    public int maxX;
    public int maxY;
    public int coins;
    public int levelNumber;
    public int interval;
    public int goalScore;
    public int[] tiers;
    public String primaryRoutes;
    public String secondaryRoutes;
    public int[] offsets;
    public int variant;
    public boolean hasBonus;
    /**
     * Percentage weights read by pickIndex; in each of variants 0 to 4 the eleven entries add up
     * to exactly 100, which keeps pickIndex's loop inside the array.
     */
    private byte[] weights;

    public LevelConfig(int variant) {
        this.variant = variant;
        // A variant outside 0 to 4 falls to the default branch, leaving the numbers at zero and
        // the route strings and weights null, so parseRoutes and pickIndex would then throw
        // NullPointerException.
        switch(variant) {
            case 0:
                this.stage = 0;
                this.minX = 6;
                this.minY = 6;
                this.maxX = 6;
                this.maxY = 7;
                this.interval = 6;
                this.goalScore = 0;
                this.coins = 70;
                this.hasBonus = true;
                this.levelNumber = 0;
                this.tiers = new int[]{0, 5, 10, 20, 30, 40};
                this.offsets = new int[]{15, 10, 5, 0, 0, 5, 10};
                this.primaryRoutes = "1,7,13,7/8,1,8,7,1,7/6,13,6,7,1,7/1,7,8,7,8,1/13,7,1,7";
                this.secondaryRoutes = "8,1,8,13/1,7,6,7,6,13/6,13,6,7,1,7/8,13,8,1";
                this.weights = new byte[]{5, 5, 25, 5, 5, 35, 10, 10, 0, 0, 0};
                break;
            case 1:
                this.hasBonus = true;
                this.stage = 1;
                this.minX = 6;
                this.minY = 5;
                this.maxX = 6;
                this.maxY = 6;
                this.interval = 10;
                this.goalScore = 1000;
                this.coins = 150;
                this.levelNumber = 1;
                this.tiers = new int[]{10, 10, 10, 20, 30, 40};
                this.offsets = new int[]{15, 10, 5, 0, 0, 5, 10};
                this.primaryRoutes = "1,6,13,6/8,1,8,6,1,6/5,13,5,6,13,6/13,6,5,6,5,15";
                this.secondaryRoutes = "13,7,0,7/1,6,5,6,5,15/8,1,8,6,8,15/3,4,3,15";
                this.weights = new byte[]{5, 0, 10, 20, 10, 40, 10, 5, 0, 0, 0};
                break;
            case 2:
                this.hasBonus = false;
                this.stage = 2;
                this.minX = 6;
                this.minY = 6;
                this.maxX = 5;
                this.maxY = 6;
                this.interval = 6;
                this.goalScore = 3000;
                this.coins = 50;
                this.levelNumber = 2;
                this.tiers = new int[]{10, 10, 10, 20, 30, 40};
                this.offsets = new int[]{15, 10, 5, 0, 0, 5, 10};
                this.primaryRoutes = "5,1,5,13/3,4,5,4,5,7,1,7/1,6,5,6,5,1";
                this.secondaryRoutes = "5,1,5,5,1,5/2,13,2,1";
                this.weights = new byte[]{25, 15, 15, 15, 15, 5, 5, 5, 0, 0, 0};
                break;
            case 3:
                this.hasBonus = false;
                this.stage = 3;
                this.minX = 7;
                this.minY = 5;
                this.maxX = 6;
                this.maxY = 5;
                this.interval = 12;
                this.goalScore = 4000;
                this.coins = 200;
                this.levelNumber = 3;
                this.tiers = new int[]{0, 0, 0, 30, 40, 60};
                this.offsets = new int[]{15, 10, 5, 0, 0, 0, 0};
                this.primaryRoutes = "1,3,6,3,6,13/6,13,6,3,1,3/1,6,6,6,6,1";
                this.secondaryRoutes = "1,7,13,7/2,1,2,13/2,13,2,1";
                this.weights = new byte[]{0, 0, 10, 0, 0, 10, 15, 15, 10, 15, 25};
                break;
            case 4:
                this.hasBonus = true;
                this.stage = 4;
                this.minX = 5;
                this.minY = 6;
                this.maxX = 5;
                this.maxY = 7;
                this.interval = 14;
                this.goalScore = 5000;
                this.coins = 300;
                this.levelNumber = 4;
                this.tiers = new int[]{40, 30, 20, 10, 0, 0};
                this.offsets = new int[]{0, 0, 0, 0, 0, 0, 0};
                this.primaryRoutes = "1,7,13,7/13,7,1,7/5,13,5,7,1,7/4,13,4,7,13,7";
                this.secondaryRoutes = "4,1,4,13/1,7,13,7/13,7,1,7";
                this.weights = new byte[]{5, 5, 15, 30, 20, 15, 5, 5, 0, 0, 0};
                break;
            default:
                break;
        }

        // The ranges are computed in cells, before the scaling below, as five times max minus min;
        // variant 0 gives rangeX (6-6)*5 = 0 and rangeY (7-6)*5 = 5, and variant 3 gives rangeX
        // (6-7)*5 = -5.
        this.rangeX = this.maxX;
        this.rangeY = this.maxY;
        this.rangeX -= this.minX;
        this.rangeY -= this.minY;
        this.rangeX *= 5;
        this.rangeY *= 5;
        // bounds are given in 24-pixel cells
        this.minX *= 24;
        this.minY *= 24;
        this.maxX *= 24;
        this.maxY *= 24;
    }

    /**
     * Returns the values of one randomly chosen route in pixels; routes are separated by "/" and
     * values by ",", so "1,7,13,7" becomes {24, 168, 312, 168}. A non-numeric value makes
     * Integer.parseInt throw.
     */
    public int[] parseRoutes(boolean primary) {
        Vector routes;
        if(primary) {
            routes = GameMidlet.split(this.primaryRoutes, "/");
        } else {
            routes = GameMidlet.split(this.secondaryRoutes, "/");
        }

        Vector points = GameMidlet.split((String) routes.elementAt(GameMidlet.randomInt(0, routes.size() - 1)), ",");
        int[] coords = new int[points.size()];

        for(int idx = 0; idx < points.size(); ++idx) {
            coords[idx] = 24 * Integer.parseInt((String) points.elementAt(idx));
        }

        return coords;
    }

    /**
     * Adds weights to a running total until the total exceeds a roll of 0 to 99, so index ends one
     * past the winning slot. With variant 0 weights {5, 5, 25, ...}, a roll of 12 gives totals 5,
     * 10, 35 and stops at index 3. A roll of 40 gives 5, 10, 35, 40, 45, stops at index 5 and
     * returns results[4] = 6.
     */
    public int pickIndex() {
        int index = 0;
        int total = 0;
        int roll = GameMidlet.randomInt(0, 99);

        // weighted random choice over the percentage weights
        do {
            total += this.weights[index++];
        } while(total <= roll);

        int[] results = new int[]{3, 4, 0, 5, 6, 9, 1, 2, 7, 9, 10};
        // When the third weight slot wins, the result is not results[2] but a random pick among
        // results[0] to results[2], that is 3, 4 or 0; every other slot maps directly to
        // results[index-1].
        return index == 3?results[GameMidlet.randomInt(0, 2)]:results[index-1];
    }

}
