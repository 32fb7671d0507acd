/**
 * Mutable rectangle stored as left, top, width and height, with a field-by-field copy constructor
 * and a readable toString.
 */
public final class Rect {

    public int left;
    public int top;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(Rect other) {
        this.left = other.left;
        this.top = other.top;
        this.width = other.width;
        this.height = other.height;
    }

    public Rect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public String toString() {
        return "(" + this.left + ", " + this.top + ", " + this.width + ", " + this.height + ")";
    }

    /**
     * Equal only when all four fields match; any other type, including null, yields false.
     */
    public boolean equals(Object o) {
        if (o instanceof Rect) {
            Rect rect = (Rect) o;
            return this.left == rect.left && this.top == rect.top && this.width == rect.width && this.height == rect.height;
        }
        return false;
    }
}
