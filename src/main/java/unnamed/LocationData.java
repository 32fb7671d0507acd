/*
 * Constant lookup tables for the playing locations; the name and image tables have five entries,
 * one per level index.
 */
package unnamed;

public class LocationData {
    /**
     * Screen position of the bonus cash image for each level, as x then y.
     */
    public static final int locationOffsets[][] = {
        {
            96, 20
        }, {
            72, 11
        }, {
            47, 24
        }, {
            46, 0
        }, {
            71, 34
        }
    };
    public static final int levelOrigins[] = {
        1, 44, 87, 130, 0, 130
    };
    public static final int levelSizes[] = {
        2, 2, 2, 2, 19, 19
    };
    /**
     * Stand x position per event type (row) and tier (column), in screen pixels; secondaryColors
     * holds the matching y.
     */
    public static final int primaryColors[][] = {
        {
            65, 47, 42
        }, {
            41, 21, 21
        }, {
            48, 45, 46
        }, {
            46, 45, 38
        }, {
            42, 36, 22
        }
    };
    public static final int secondaryColors[][] = {
        {
            63, 41, 47
        }, {
            50, 29, 35
        }, {
            63, 38, 49
        }, {
            39, 15, 20
        }, {
            74, 50, 54
        }
    };
    /**
     * Background image for each level, drawn 38 pixels down.
     */
    public static final String imageNames[] = {
        "Suburb.png", "Park.png", "Town.png", "Beach.png", "Mall.png"
    };
    public static final String locationNames[] = {
        "Suburbs", "Park", "Downtown", "Beach", "Mall"
    };
    public static final String creditLines[] = {
        "(c)2003-2004.", "Sample Games Inc.", "All Rights Reserved."
    };

}
