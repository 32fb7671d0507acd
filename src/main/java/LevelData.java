/**
 * Holds static lookup tables and screen rectangles, filled once in the static initializer when the
 * class is first used.
 */
public class LevelData {
    public static final int[][] sizes;
    public static final int[] rowOffsets;
    public static final int[] counts;
    public static final int[][] colors;
    public static final int[][] highlights;
    public static final String[] imageNames;
    public static final Rect leftButton;
    public static final Rect noBounds;
    public static final Rect rightButton;
    public static final Rect progressBar;
    public static final Rect fullScreen;

    static {
        // sizes, colors, highlights and imageNames each have five rows, while rowOffsets and
        // counts each have six entries.
        sizes = new int[][]{{96, 20}, {72, 11}, {47, 24}, {46, 0}, {71, 34}};
        rowOffsets = new int[]{1, 44, 87, 130, 0, 130};
        counts = new int[]{2, 2, 2, 2, 19, 19};
        colors = new int[][]{{66, 47, 44}, {42, 25, 21}, {48, 45, 46}, {44, 40, 38}, {42, 36, 22}};
        highlights = new int[][]{{63, 41, 47}, {49, 27, 35}, {59, 36, 47}, {36, 11, 20}, {74, 50, 54}};
        imageNames = new String[]{"Suburb.png", "Park.png", "Town.png", "Beach.png", "Mall.png"};
        leftButton = new Rect(9, 202, 50, 19);
        noBounds = new Rect(0, 0, 0, 0);
        rightButton = new Rect(118, 202, 50, 19);
        progressBar = new Rect(25, 101, 125, 17);
        // Covers a 176 by 220 pixel area; both buttons sit at y 202, near its bottom edge.
        fullScreen = new Rect(0, 0, 176, 220);
    }
}
