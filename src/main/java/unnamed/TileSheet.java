package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static tile image collection
public class TileSheet {
	/**
	 * The sheet is read row by row in tiles of tileWidth by tileHeight.
	 */
	private Image image;
	private int count;
	private int tileWidth;
	private int tileHeight;
	
	public TileSheet(Image image, int tileWidth, int tileHeight) {
		this.image = image;
		
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		
		this.count = (this.image.getWidth() / tileWidth) * (this.image.getHeight() / tileHeight);
	}
	
	public int getTileWidth() {
		return this.tileWidth;
	}
	
	public int getTileHeight() {
		return this.tileHeight;
	}
	
	public void drawTile(Graphics g, int x, int y, int index) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		// Draws one tile by clipping to the tile's cell and drawing the whole image shifted so the
		// chosen tile lands at x,y. With ten tiles per row, index 12 is column 2, row 1, so the
		// image is drawn at (x - 2w, y - h).
		g.clipRect(x, y, this.tileWidth, this.tileHeight);
		
		int tilesPerRow = this.image.getWidth() / this.tileWidth;
		
		int xx = x - (index % tilesPerRow) * this.tileWidth;
		int yy = y - (index / tilesPerRow) * this.tileHeight;
		
		g.drawImage(this.image, xx, yy, Graphics.TOP | Graphics.LEFT);
		// Restores the caller's clip, because clipRect above only narrowed it.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
