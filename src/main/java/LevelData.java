/**
 * Static lookup tables. sizes, colors, highlights and imageNames each hold five rows in the same
 * order, while rowOffsets and counts hold six entries.
 */
public class LevelData {
    /**
     * The fields are final but the arrays are not, so writing into an element changes it for every
     * reader.
     */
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
        int[][] sizeTable = new int[5][];
        int[] size = new int[]{96, 20};
        sizeTable[0] = size;
        size = new int[]{72, 11};
        sizeTable[1] = size;
        size = new int[]{47, 24};
        sizeTable[2] = size;
        size = new int[]{46, 0};
        sizeTable[3] = size;
        size = new int[]{71, 34};
        sizeTable[4] = size;
        sizes = sizeTable;
        int[] offsetTable = new int[]{1, 44, 87, 130, 0, 130};
        rowOffsets = offsetTable;
        int[] countTable = new int[]{2, 2, 2, 2, 19, 19};
        counts = countTable;
        int[][] colorTable = new int[5][];
        int[] color = new int[]{66, 47, 44};
        colorTable[0] = color;
        color = new int[]{42, 25, 21};
        colorTable[1] = color;
        color = new int[]{48, 45, 46};
        colorTable[2] = color;
        color = new int[]{44, 40, 38};
        colorTable[3] = color;
        color = new int[]{42, 36, 22};
        colorTable[4] = color;
        colors = colorTable;
        int[][] highlight = new int[5][];
        int[] highlightColor = new int[]{63, 41, 47};
        highlight[0] = highlightColor;
        highlightColor = new int[]{49, 27, 35};
        highlight[1] = highlightColor;
        highlightColor = new int[]{59, 36, 47};
        highlight[2] = highlightColor;
        highlightColor = new int[]{36, 11, 20};
        highlight[3] = highlightColor;
        highlightColor = new int[]{74, 50, 54};
        highlight[4] = highlightColor;
        highlights = highlight;
        String[] names = new String[]{"Suburb.png", "Park.png", "Town.png", "Beach.png", "Mall.png"};
        imageNames = names;
        // Rects are left, top, width and height. The two buttons therefore span x 9 to 59 and 118
        // to 168 inside the 176 by 220 area of fullScreen.
        leftButton = new Rect(9, 202, 50, 19);
        noBounds = new Rect(0, 0, 0, 0);
        rightButton = new Rect(118, 202, 50, 19);
        progressBar = new Rect(25, 101, 125, 17);
        fullScreen = new Rect(0, 0, 176, 220);
    }
}
