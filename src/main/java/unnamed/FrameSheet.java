/*
 * Draws single frames cut from one shared sheet image, using a table of per-frame boxes that load
 * reads. The constructor runs load, and size, frameWidth and draw all rely on the arrays it fills.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSheet
{
	private short[] xSrc;
	private short[] ySrc;
	private short[] wSrc;
	private short[] hSrc;
	private short[] xDst;
	private short[] yDst;
	private Image sheetImage;

	public FrameSheet(Image sheet, byte[] description)
	{
		load(sheet, description);
	}

	public void load(Image sheet, byte[] description)
	{
		DataInputStream reader =
				new DataInputStream(new ByteArrayInputStream(description));
		try
			{
				sheetImage = sheet;

				// The data is big-endian: a short frame count, then six shorts per frame in the
				// order below; if the data ends early the IOException is swallowed and the later
				// entries stay zero.
				short frames = reader.readShort();
				
				xSrc = new short[ frames ];
				ySrc = new short[ frames ];
				wSrc = new short[ frames ];
				hSrc = new short[ frames ];
				xDst = new short[ frames ];
				yDst = new short[ frames ];

				for( int i = 0; i < frames; i++ )
					{
						xSrc[ i ] = reader.readShort();
						ySrc[ i ] = reader.readShort();
						wSrc[ i ] = reader.readShort();
						hSrc[ i ] = reader.readShort();
						xDst[ i ] = reader.readShort();
						yDst[ i ] = reader.readShort();
					}
			}
		catch(IOException e) { }
	}

	public int size()
	{
		return xSrc.length;
	}

	public int frameWidth(int i)
	{
		return wSrc[i];
	}

	public void draw(Graphics g, int x, int y, int frame)
	{
		// With more than one frame, the clip is cut to the box at (x + xSrc, y + ySrc) and the
		// sheet is shifted so that its point (xDst, yDst) lands there: x=10, xSrc=2, xDst=40 clips
		// from 12 and draws the sheet at -28.
		if( xDst.length > 1 )
			{
				int xPrevClip = g.getClipX();
				int yPrevClip = g.getClipY();
				int wPrevClip = g.getClipWidth();
				int hPrevClip = g.getClipHeight();

				int xThisDraw = x + xSrc[frame];
				int yThisDraw = y + ySrc[frame];
				
				g.clipRect( xThisDraw, yThisDraw, wSrc[frame], hSrc[frame] );

				g.drawImage(sheetImage, xThisDraw - xDst[frame],
					    yThisDraw - yDst[frame],
					    Graphics.LEFT | Graphics.TOP);

				// Puts back the caller's clip, since clipRect only narrows it.
				g.setClip( xPrevClip, yPrevClip, wPrevClip, hPrevClip );
			}
		else g.drawImage(sheetImage, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
