/*
 * Mutable integer rectangle with value equality and in-place growth to a bounding box.
 */
package unnamed;

public final class Rect {
	public int x, y, w, h;
	
	public Rect() { }
	
	public Rect(Rect r) {
		this.x = r.x;
		this.y = r.y;
		this.w = r.w;
		this.h = r.h;
	}
	
	public Rect(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
	
	public String toString() {
		return "(" + this.x + ", " + this.y + ", " + this.w + ", " + this.h + ")";
	}
	
	public boolean equals(Object o) {
		if (o instanceof Rect) {
			Rect r = (Rect) o;
			
			return (this.x == r.x) && (this.y == r.y) && (this.w == r.w) && (this.h == r.h);
		}
		
		return false;
	}
	
	public void union(int x2, int y2, int w2, int h2) {
		int x1 = this.x;
		int y1 = this.y;
		// Despite their names, w1 and h1 hold this rectangle's right and bottom edges.
		int w1 = this.x + this.w;
		int h1 = this.y + this.h;
		
		int right2 = x2 + w2;
		int bottom2 = y2 + h2;
		
		int x3, y3, w3, h3;
		
		// The result is the bounding box of both rectangles: (0,0,10,10) joined with (5,5,10,10)
		// gives (0,0,15,15).
		x3 = Math.min(x1, x2);
		y3 = Math.min(y1, y2);
		
		w3 = Math.max(w1, right2) - Math.min(x1, x2);
		h3 = Math.max(h1, bottom2) - Math.min(y1, y2);
		
		this.x = x3;
		this.y = y3;
		this.w = w3;
		this.h = h3;
	}
}
