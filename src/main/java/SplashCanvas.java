/*
 * Provides a fixed 176x220 full-screen canvas that turns key codes into actions posted to the
 * midlet, keeps one dirty rectangle that paint consumes and clears, and draws a splash of coloured
 * rectangles driven by a progress counter. Beside it sits a static reader for data split across
 * numbered resource files of blockSize bytes each. loadLogo reads the header and offset table,
 * ensureLoaded decodes one entry into the cache, and selectBlock picks the cached entry that
 * getValue and getString index into. The reader's position, buffer and block number are shared
 * static state, so its calls must not interleave. tick, called repeatedly, advances progress and
 * marks the screen dirty so paint redraws the fading layers that loadIndex read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends Canvas {

	/**
	 * Handlers here dereference this without a null check, so it must be assigned before the
	 * canvas is shown or receives keys.
	 */
	public static GameMidlet midlet;

	/*
	 * Rendering / dirty-rect system
	 */
	public static int[] dirtyRect = new int[4];
	/**
	 * Set whenever dirtyRect ({x, y, width, height}, zero width or height meaning empty) grows;
	 * paint draws only while this is true and resets both.
	 */
	public static boolean dirty = false;
	/**
	 * Raw key codes that getGameAction maps to its own two codes before asking the platform;
	 * filled in by the constructor.
	 */
	private int[] softKeys = new int[2];

	public static int tickCount = 0;
	public static int phase = 0;
	public static boolean paused = false;
	// Chunked resource reader: data is read from "/<base>.<n>" block files
	private static String resourceBase;
	/**
	 * Number of entries in the offset table, read as a short from the header.
	 */
	private static int entryCount;
	private static int blockCount;
	/**
	 * Bytes per resource file; buffer holds exactly one such block.
	 */
	private static int blockSize;
	private static int totalSize;
	/**
	 * Absolute byte position of each entry across the concatenated blocks; ensureLoaded splits it
	 * into a block number and an offset inside that block.
	 */
	private static int[] offsets;
	/**
	 * Decoded values per entry id, null until ensureLoaded fills the slot or after unloadBlock
	 * clears it.
	 */
	private static Object[] cache;
	private static Object[] currentBlock;
	/**
	 * Number of the block now in buffer; -1 means none, so the next seekTo that lands on block 0
	 * loads it.
	 */
	private static int currentBlockIndex;
	private static byte[] buffer;
	/**
	 * Wraps buffer; seekTo rewinds it and skips to bufferPos, so its next read starts at the
	 * current position.
	 */
	private static DataInputStream reader;
	/**
	 * Read position inside the current block; it may briefly reach blockSize or go negative until
	 * seekTo brings it back into 0..blockSize-1.
	 */
	private static int bufferPos;

	/**
	 * Scratch array reused by setMessageRect, so the clip passed to setMessage is overwritten by
	 * the next call.
	 */
	private static int[] clipTmp = new int[4];
	private static boolean needsRepaint = false;
	/**
	 * Copy of dirtyRect taken at the start of paint, so dirtyRect can be cleared before drawing
	 * begins.
	 */
	private static int[] paintClip = new int[4];
	private static int[] rectTmp = new int[4];
	private static int[] spareRect = new int[4];

	private static int[] unusedRect = new int[4];
	/**
	 * Output of the entry being decoded; readValue appends to it when collect is true.
	 */
	private static Object[] pendingValues;
	private static int pendingIndex;
	/**
	 * Values later data can point back to: first those copied from dependency entries, then each
	 * tracked value in decoding order.
	 */
	private static Object[] constants;
	private static int constantIndex;

	/**
	 * Shared instances returned by boxBool, so decoding a boolean allocates nothing.
	 */
	private static final Boolean boolTrue = new Boolean(true);
	private static final Boolean boolFalse = new Boolean(false);
	private static String emptyText = "";

	/*
	 * Splash animation variables
	 */
	private static boolean skipEnabled = false;
	/**
	 * Set by tick once exit and skip are both requested; volatile so other threads see the change.
	 */
	public static volatile boolean finished = false;
	public static volatile boolean exitRequested = false;
	/**
	 * Until loadIndex has run, paintLogo draws only the background.
	 */
	private static boolean loaded = false;
	/**
	 * Animation counter advanced by tick; paintLogo maps windows of it to fade levels 0..10 per
	 * layer.
	 */
	private static int progress;
	private static boolean skipRequested = false;
	/**
	 * Each row of these four tables is {x, y, width, height} as signed bytes filled by readTable.
	 */
	private static byte[][] bigBlocks;
	private static byte[][] smallBlocks;
	private static byte[][] midBlocks;
	private static byte[][] tinyBlocks;
	public static SplashCanvas instance;

	/**
	 * Requests full-screen mode and records the two raw key codes that getGameAction treats
	 * specially.
	 */
	public SplashCanvas() {
		super.setFullScreenMode(true);
		this.softKeys[0] = -6;
		this.softKeys[1] = -7;
	}

	/**
	 * Pauses the midlet only when this canvas is its current screen; hiding an inactive canvas
	 * does nothing.
	 */
	public final void hideNotify() {
		if (midlet.currentScreen == this) {
			midlet.pauseApp();
		}
	}

	/**
	 * The whole screen is marked dirty before resuming because paint draws nothing unless dirty is
	 * set.
	 */
	public final void showNotify() {
		markFullDirty();
		midlet.startApp();
	}

	/**
	 * Reports a fixed size rather than the device's; every bounds check below assumes 176 by 220.
	 */
	public final int getWidth() {
		return 176;
	}

	public final int getHeight() {
		return 220;
	}

	/**
	 * Checks in order: digit, star and pound codes pass through unchanged, the two soft keys
	 * become -9996 and -9997, and anything else goes to the platform mapping with FIRE folded into
	 * -9996. If the platform throws, Integer.MAX_VALUE is returned.
	 */
	public final int getGameAction(final int keyCode) {
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) {
			return keyCode;
		}
		if (keyCode == this.softKeys[0]) {
			return -9996;
		}
		if (keyCode == this.softKeys[1]) {
			return -9997;
		}
		int action = Integer.MAX_VALUE;
		try {
			action = super.getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (action == Canvas.FIRE) {
			action = -9996;
		}
		return action;
	}

	/**
	 * A null rect forwards a null clip, which addDirtyRect ignores, so the text is stored but no
	 * area is marked dirty.
	 */
	public void setMessageRect(final int messageIndex, final String message,
			final Rect rect, final int style) {
		if (rect == null) {
			this.setMessage(messageIndex, message, null, style);
		} else {
			clipTmp[0] = rect.left;
			clipTmp[1] = rect.top;
			clipTmp[2] = rect.width;
			clipTmp[3] = rect.height;
			this.setMessage(messageIndex, message, clipTmp, style);
		}
	}

	/**
	 * Setting the same text and style again returns early without marking anything. While the
	 * midlet is switching, the slot still changes but no dirty area is added.
	 */
	public void setMessage(final int messageIndex, final String message,
			final int[] clip, final int style) {
		if (this.messages[messageIndex] != null
				&& this.messages[messageIndex].equals(message)
				&& this.messageStyles[messageIndex] == style) {
			return;
		}
		needsRepaint = true;
		this.messages[messageIndex] = message;
		this.messageStyles[messageIndex] = style;
		if (!midlet.switching) {
			addDirtyRect(clip);
		}
	}

	/**
	 * Replaces the dirty area with the whole screen rather than adding to it.
	 */
	public static final void markFullDirty() {
		dirtyRect[0] = 0;
		dirtyRect[1] = 0;
		dirtyRect[2] = 176;
		dirtyRect[3] = 220;
		dirty = true;
	}

	/**
	 * Adds the rectangle only if part of it lies on screen; e.g. {-20, 10, 20, 5} ends exactly at
	 * x=0 and is dropped. Nothing is clipped, so dirtyRect may extend past the screen.
	 */
	public static final void addDirtyRect(final int[] rect) {
		if (rect != null && rect[0] + rect[2] > 0 && rect[1] + rect[3] > 0
				&& rect[0] < 176 && rect[1] < 220) {
			unionRect(dirtyRect, rect);
			dirty = true;
		}
	}

	/**
	 * Same overlap test as addDirtyRect, but the box goes through setRect's scratch array.
	 */
	public static final void addDirtyArea(final int x, final int y,
			final int width, final int height) {
		if (x + width > 0 && y + height > 0 && x < 176 && y < 220) {
			setRect(dirtyRect, x, y, width, height);
			dirty = true;
		}
	}

	/**
	 * Once skipping is enabled, a key either sets progress to 99 (midlet initialized), so tick
	 * reaches 100 and wraps it a step later, or records a skip request. The key is posted either
	 * way, with 0 for press and 1 for release.
	 */
	public final void keyPressed(final int key) {
		if (skipEnabled) {
			if (midlet.initialized) {
				progress = 99;
			} else {
				skipRequested = true;
			}
		}
		midlet.postEvent(getGameAction(key), 0);
	}

	public final void keyReleased(final int key) {
		midlet.postEvent(getGameAction(key), 1);
	}

	/**
	 * Draws only when not paused, not switching, something is dirty, and this canvas or no canvas
	 * is current. dirtyRect is cleared before drawing, so areas marked during paintContent stay
	 * pending for the next paint; paintContent runs under GameMidlet.lock, paintOverlay outside
	 * it.
	 */
	public final void paint(final Graphics graphics) {
		if (!midlet.paused && dirty && !midlet.switching
				&& (midlet.currentScreen == null
						|| midlet.currentScreen == this)) {
			paintClip[0] = dirtyRect[0];
			paintClip[1] = dirtyRect[1];
			paintClip[2] = dirtyRect[2];
			paintClip[3] = dirtyRect[3];
			dirtyRect[0] = 0;
			dirtyRect[1] = 0;
			dirtyRect[2] = 0;
			dirtyRect[3] = 0;
			dirty = false;
			graphics.setClip(paintClip[0], paintClip[1], paintClip[2], paintClip[3]);
			synchronized (GameMidlet.lock) {
				this.paintContent(graphics);
			}
			this.paintOverlay(graphics);
			return;
		}
	}

	/**
	 * No-op hooks; the class and methods are not final, so subclasses may override them.
	 */
	public void onFlag(final boolean flag) {
	}

	public void onValue(final int value) {
	}

	public void onSlot(final int slot) {
	}

	public void onTime(final long time) {
	}

	public void paintContent(final Graphics graphics) {
		paintLogo(graphics);
	}

	public void paintOverlay(final Graphics graphics) {
	}

	/**
	 * Packs 0..255 channels into 0xRRGGBB; e.g. rgb(46, 2, 118) = 46*65536 + 2*256 + 118 =
	 * 3015286. Values outside 0..255 spill into the next channel because + is used.
	 */
	public static final int rgb(final int r, final int g, final int b) {
		return (r << 16) + (g << 8) + b;
	}

	/**
	 * Fills rect row by row in color, then in black draws height/2 rows below it shifted one pixel
	 * right, plus one pixel per row in the column just right of it; the graphics colour is left
	 * black.
	 */
	public static final void fillPanel(final Graphics graphics, final Rect rect, final int color) {
		graphics.setColor(color);
		for (int i = 0; i < rect.height; ++i) {
			graphics.drawLine(rect.left, rect.top + i, rect.left + rect.width - 1,
			    rect.top + i);
		}
		graphics.setColor(0);
		for (int i = 0; i < rect.height / 2; ++i) {
			graphics
			    .drawLine(rect.left + 1, rect.top + rect.height + i, (rect.left
			        + 1 + rect.width) - 1, rect.top + rect.height + i);
			graphics.drawLine((rect.left + 1 + rect.width) - 1, rect.top + 1
			    + i, (rect.left + 1 + rect.width) - 1, rect.top + 1 + i);
		}
	}

	/**
	 * Works in rect-local coordinates through translate, undone at the end so the caller's origin
	 * is restored. The interior is filled one pixel in from each edge, top and left edges in
	 * topLeft, bottom and right in bottomRight, and the four outer corner pixels stay undrawn.
	 */
	public static final void drawBevelRaised(final Graphics graphics, final int fill, final int topLeft,
			final int bottomRight, final Rect rect) {
		graphics.translate(rect.left, rect.top);
		graphics.setColor(fill);
		graphics.fillRect(1, 1, rect.width - 2, rect.height - 2);
		graphics.setColor(topLeft);
		graphics.drawLine(1, 0, rect.width - 2, 0);
		graphics.drawLine(rect.width - 2, 1, rect.width - 2, 1);
		graphics.drawLine(1, 1, 1, 1);
		graphics.drawLine(1, rect.height - 2, 1, rect.height - 2);
		graphics.drawLine(0, 1, 0, rect.height - 2);
		graphics.setColor(bottomRight);
		graphics.drawLine(1, rect.height - 1, rect.width - 2, rect.height - 1);
		graphics.drawLine(rect.width - 1, 1, rect.width - 1, rect.height - 2);
		graphics.drawLine(rect.width - 2, rect.height - 2, rect.width - 2, rect.height - 2);
		graphics.translate(-rect.left, -rect.top);
	}

	/**
	 * Uses absolute coordinates and draws edges at left+width and top+height, one pixel past the
	 * filled area, so the outline covers (width+1) by (height+1) pixels.
	 */
	public static final void drawBox(final Graphics graphics, final int fill, final int topLeft,
			final int bottomRight, final Rect rect) {
		graphics.setColor(fill);
		graphics.fillRect(rect.left, rect.top, rect.width, rect.height);
		graphics.setColor(topLeft);
		graphics.drawLine(rect.left, rect.top, rect.left + rect.width,
		    rect.top);
		graphics.drawLine(rect.left, rect.top, rect.left, rect.top
		    + rect.height);
		graphics.setColor(bottomRight);
		graphics.drawLine(rect.left + rect.width, rect.top, rect.left
		    + rect.width, rect.top + rect.height);
		graphics.drawLine(rect.left, rect.top + rect.height, rect.left
		    + rect.width, rect.top + rect.height);
	}

	/**
	 * Like drawBevelRaised, but the edge lines stop two pixels from each corner, and the corner
	 * dots are split: the top ones in topLeft, the bottom ones in bottomRight.
	 */
	public static final void drawBevelInset(final Graphics graphics, final int fill, final int topLeft,
			final int bottomRight, final Rect rect) {
		graphics.translate(rect.left, rect.top);
		graphics.setColor(fill);
		graphics.fillRect(1, 1, rect.width - 2, rect.height - 2);
		graphics.setColor(topLeft);
		graphics.drawLine(1, 1, 1, 1);
		graphics.drawLine(rect.width - 2, 1, rect.width - 2, 1);
		graphics.drawLine(0, 2, 0, rect.height - 3);
		graphics.drawLine(2, 0, rect.width - 3, 0);
		graphics.setColor(bottomRight);
		graphics.drawLine(1, rect.height - 2, 1, rect.height - 2);
		graphics.drawLine(rect.width - 2, rect.height - 2, rect.width - 2, rect.height - 2);
		graphics.drawLine(2, rect.height - 1, rect.width - 3, rect.height - 1);
		graphics.drawLine(rect.width - 1, 2, rect.width - 1, rect.height - 3);
		graphics.translate(-rect.left, -rect.top);
	}

	/**
	 * Reads the header through a provisional 10-byte block, then sizes the real buffer from it.
	 * The header holds an int blockSize, an int totalSize and a short entryCount, followed by one
	 * int offset per entry; blockSize 0 means one block of totalSize bytes.
	 */
	public static final void loadLogo() {
		SplashCanvas.blockSize = 10;
		SplashCanvas.totalSize = 10;
		currentBlockIndex = -1;
		buffer = new byte[10];
		resourceBase = "";
		reader = new DataInputStream(new ByteArrayInputStream(buffer));
		// Starting at the end of the provisional block makes the first seekTo step into block 0
		// and load it.
		bufferPos = 10;
		try {
			final DataInputStream header = readStream(10);
			SplashCanvas.blockSize = header.readInt();
			SplashCanvas.totalSize = header.readInt();
			SplashCanvas.entryCount = header.readShort();
			if (SplashCanvas.blockSize == 0) {
				SplashCanvas.blockSize = SplashCanvas.totalSize;
			}
			// Ceiling division; e.g. totalSize 10000 and blockSize 4096 give 9999/4096 + 1 = 3
			// blocks.
			SplashCanvas.blockCount = (SplashCanvas.totalSize - 1)
			    / SplashCanvas.blockSize + 1;
			buffer = new byte[SplashCanvas.blockSize];
			reader = new DataInputStream(new ByteArrayInputStream(buffer));
			// With bufferPos at the new blockSize and the index at -1, seekTo(start) lands on
			// block 0 at offset 10 and reloads it into the real-size buffer, just past the header.
			final int start = bufferPos;
			bufferPos = SplashCanvas.blockSize;
			currentBlockIndex = -1;
			seekTo(start);
			SplashCanvas.offsets = new int[SplashCanvas.entryCount];
			SplashCanvas.cache = new Object[SplashCanvas.entryCount];
			final DataInputStream offsetStream = readStream(SplashCanvas.entryCount * 4);
			for (int i = 0; i < SplashCanvas.entryCount; ++i) {
				SplashCanvas.offsets[i] = offsetStream.readInt();
			}
		} catch (IOException ex) {
			throw new RuntimeException("IOException Caught : " + ex.toString());
		}
	}

	/**
	 * Moves the position by delta bytes, across blocks if needed, and reloads buffer only when the
	 * block number changes; e.g. blockSize 100, block 2, bufferPos 90, seekTo(25) gives 115, so
	 * block 3 at position 15.
	 */
	private static final void seekTo(final int delta) {
		final int previousBlockIndex = SplashCanvas.currentBlockIndex;
		for (bufferPos += delta; bufferPos >= SplashCanvas.blockSize; ++SplashCanvas.currentBlockIndex, bufferPos -= SplashCanvas.blockSize) {
		}
		while (bufferPos < 0) {
			--SplashCanvas.currentBlockIndex;
			bufferPos += SplashCanvas.blockSize;
		}
		if (SplashCanvas.currentBlockIndex != previousBlockIndex) {
			try {
				// The leading slash makes the name absolute, so the class used for lookup does not
				// matter; reading loops because one read may return fewer bytes than asked.
				final InputStream resourceAsStream = System.out.getClass()
				    .getResourceAsStream(
				        "/" + resourceBase + "."
				            + String.valueOf(SplashCanvas.currentBlockIndex));
				int offset = 0;
				int read = 0;
				while (true) {
					read = resourceAsStream.read(buffer, offset, buffer.length
					    - offset);
					offset += read;
					if (read == -1) {
						break;
					}
					if (offset >= buffer.length) {
						break;
					}
				}
				resourceAsStream.close();
			} catch (IOException ex) {
				throw new RuntimeException("IOException Caught : "
				    + ex.toString());
			}
		}
		try {
			// reset returns the byte stream to its start, mark being 0 by default, before skipping
			// to bufferPos.
			reader.reset();
			reader.skipBytes(bufferPos);
		} catch (IOException ex) {
			throw new RuntimeException("IOException Caught : " + ex.toString());
		}
	}

	/**
	 * Each pass copies at most the rest of the current block, and seekTo(0) rolls over into the
	 * next block; the result is the index in target just past the copied bytes.
	 */
	private static final int readBytes(final int length, final byte[] target,
			final int offset) {
		for (int i = 0; i < length;) {
			seekTo(0);
			final int min = Math.min(SplashCanvas.blockSize - bufferPos, length - i);
			System.arraycopy(buffer, bufferPos, target, i + offset, min);
			i += min;
			bufferPos += min;
		}
		return offset + length;
	}

	/**
	 * Returns a stream over the next length bytes and advances past them. If they fit in the
	 * current block, the shared reader is returned, valid only until the next seek; otherwise they
	 * are copied, e.g. blockSize 100, bufferPos 98, length 4 takes 2 bytes here and 2 from the
	 * next block.
	 */
	private static final DataInputStream readStream(final int length) {
		if (bufferPos + length <= SplashCanvas.blockSize) {
			seekTo(0);
			bufferPos += length;
			return reader;
		}
		final byte[] bytes = new byte[length];
		final DataInputStream dataInputStream = new DataInputStream(
		    new ByteArrayInputStream(bytes));
		readBytes(length, bytes, 0);
		return dataInputStream;
	}

	private static Boolean boxBool(final boolean value) {
		if (value) {
			return boolTrue;
		}
		return boolFalse;
	}

	/**
	 * When tracked, a short ref comes first: 0 means a new value follows, 1 yields null, and n of
	 * 2 or more reuses constants[n - 2]. A type of 0 means the kind is read from the stream;
	 * collect appends the result to pendingValues.
	 */
	private static final Object readValue(short type, final boolean collect,
			final boolean tracked) {
		Object o = null;
		try {
			DataInputStream stream = null;
			short ref = 0;
			if (tracked) {
				stream = readStream(2);
				ref = stream.readShort();
			}
			switch (ref) {
				case 1: {
					break;
				}
				case 0: {
					// Only tracked reads advance the counter, so untracked values such as array
					// elements never take a slot.
					final int index = constantIndex;
					if (tracked) {
						++constantIndex;
					}
					short kind;
					if (type == 0) {
						stream = readStream(2);
						kind = stream.readShort();
					} else {
						kind = type;
					}
					// fixed byte size of each value kind
					final char fixedSize = "\0\1\1\2\4\4\1\2\4\4\0\0\0\10\10\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\4\2".charAt(kind);
					// A non-zero size pre-fetches those bytes in one readStream call so the cases
					// below read from stream.
					if (fixedSize > '\0') {
						stream = readStream(fixedSize);
					}
					switch (kind) {
						case 1: {
							o = boxBool(stream.readBoolean());
							break;
						}
						case 4:
						case 5: {
							o = new Integer(stream.readInt());
							break;
						}
						case 2: {
							o = new Byte(stream.readByte());
							break;
						}
						// Unsigned byte widened into a Short, e.g. 0xFF becomes 255 rather than
						// -1.
						case 6: {
							o = new Short((short) stream.readUnsignedByte());
							break;
						}
						case 3: {
							o = new Short(stream.readShort());
							break;
						}
						case 7: {
							o = new Integer(stream.readUnsignedShort());
							break;
						}
						// Unsigned 32-bit value held in a Long: bits read as -1 become 4294967296
						// - 1 = 4294967295.
						case 8:
						case 9: {
							long unsigned = stream.readInt();
							if (unsigned < 0L) {
								unsigned = 4294967296L + unsigned;
							}
							o = new Long(unsigned);
							break;
						}
						case 13:
						case 14: {
							o = new Long(stream.readLong());
							break;
						}
						// The length short was consumed by the pre-fetch; stepping back two bytes
						// lets readUTF see its own length prefix, so utfLength + 2 bytes are
						// fetched.
						case 35: {
							final short utfLength = stream.readShort();
							seekTo(-2);
							o = readStream(utfLength + 2).readUTF();
							break;
						}
						// The array header gives the element kind, then the count; elements are
						// read untracked and not collected, so they take no constant slots and do
						// not appear in pendingValues.
						case 34: {
							final short elementType = stream.readShort();
							final short length = stream.readShort();
							switch (elementType) {
								case 34: {
									final Object[] objects = new Object[length];
									o = objects;
									for (int i = 0; i < length; ++i) {
										objects[i] = readValue(elementType, false, false);
									}
									break;
								}
								case 35: {
									final String[] strings = new String[length];
									o = strings;
									for (int j = 0; j < length; ++j) {
										strings[j] = (String) readValue(elementType,
										    false, false);
									}
									break;
								}
								case 5: {
									final int[] ints = new int[length];
									o = ints;
									for (int k = 0; k < length; ++k) {
										ints[k] = (Integer) readValue(elementType,
										    false, false);
									}
									break;
								}
								case 1: {
									final boolean[] flags = new boolean[length];
									o = flags;
									for (int l = 0; l < length; ++l) {
										flags[l] = (Boolean) readValue(elementType,
										    false, false);
									}
									break;
								}
							}
							break;
						}
					}
					// Stored so later refs of index + 2 can point back to this value.
					if (tracked) {
						SplashCanvas.constants[index] = o;
						break;
					}
					break;
				}
				// A ref of 2 names constants[0], the first inherited or decoded value.
				default: {
					o = SplashCanvas.constants[ref - 2];
					break;
				}
			}
			if (collect) {
				pendingValues[pendingIndex] = o;
				++pendingIndex;
			}
			return o;
		} catch (IOException ex) {
			throw new RuntimeException("IOException Caught : " + ex.toString());
		}
	}

	/**
	 * Decodes entry id into the cache unless it is already there, returning true only if it had to
	 * load. The entry starts with an int dependency count and that many shorts; the shorts are
	 * skipped and the caller's deps are used, and each must already be cached because its values
	 * are copied to the front of constants.
	 */
	public static final boolean ensureLoaded(final short id,
			final short[] deps) {
		final boolean missing = cache[id] == null;
		try {
			if (missing) {
				final int block = offsets[id] / SplashCanvas.blockSize;
				final int offset = offsets[id] % SplashCanvas.blockSize;
				// seekTo takes a relative delta; e.g. blockSize 100, offset 250, current block 1
				// at pos 40: (2-1)*100 + (50-40) = 110.
				seekTo((block - SplashCanvas.currentBlockIndex)
				    * SplashCanvas.blockSize
				    + (offset - bufferPos));
				final int depCount = readStream(4).readInt();
				int inherited = 0;
				if (depCount > 0) {
					readStream(2 * depCount);
					for (int i = 0; i < depCount; ++i) {
						inherited += ((Object[]) cache[deps[i]]).length;
					}
				}
				final DataInputStream stream = readStream(8);
				final int valueCount = stream.readInt();
				final int constantCount = stream.readInt();
				pendingValues = new Object[valueCount];
				// Inherited values come first, so constantIndex starts at inherited and a ref of
				// inherited + 2 names the first new value.
				SplashCanvas.constants = new Object[inherited + constantCount];
				int pos = 0;
				for (int j = 0; j < depCount; ++j) {
					final short dep = deps[j];
					final Object[] depValues = (Object[]) cache[dep];
					System.arraycopy(depValues, 0, SplashCanvas.constants, pos,
					    depValues.length);
					pos += depValues.length;
				}
				pendingIndex = 0;
				constantIndex = inherited;
				for (int k = 0; k < valueCount; ++k) {
					readValue((short) 0, true, true);
				}
				// Scratch arrays are released after caching; System.gc also runs when nothing was
				// loaded.
				cache[id] = pendingValues;
				pendingValues = null;
				SplashCanvas.constants = null;
			}
			System.gc();
			return missing;
		} catch (IOException ex) {
			throw new RuntimeException("IOException Caught : " + ex.getMessage());
		}
	}

	/**
	 * The id must have been loaded by ensureLoaded, or currentBlock becomes null.
	 */
	public static final void selectBlock(final short id) {
		currentBlock = (Object[]) cache[id];
	}

	/**
	 * Also clears currentBlock if it referred to this entry, so the values can be collected.
	 */
	public static final void unloadBlock(final short id) {
		if (cache[id] == currentBlock) {
			currentBlock = null;
		}
		cache[id] = null;
		System.gc();
	}

	public static final Object getValue(final short index) {
		return currentBlock[index];
	}

	public static final String getString(final short index) {
		return (String) currentBlock[index];
	}

	/**
	 * Grows rect in place to the bounding box of both; an empty rect takes other's values, and an
	 * empty other changes nothing. E.g. {10,10,20,20} with {25,5,10,10} gives {10, 5,
	 * max(30,35)-10 = 25, max(30,15)-5 = 25}.
	 */
	public static final int[] unionRect(final int[] rect, final int[] other) {
		if (rect[2] == 0 || rect[3] == 0) {
			rect[0] = other[0];
			rect[1] = other[1];
			rect[2] = other[2];
			rect[3] = other[3];
		} else if (other[2] != 0 && other[3] != 0) {
			final int left = Math.min(rect[0], other[0]);
			final int top = Math.min(rect[1], other[1]);
			rect[2] = Math.max(rect[0] + rect[2], other[0] + other[2])
			    - left;
			rect[3] = Math.max(rect[1] + rect[3], other[1] + other[3])
			    - top;
			rect[0] = left;
			rect[1] = top;
		}
		return rect;
	}

	/**
	 * Unions the box into rect through the shared rectTmp array rather than overwriting rect.
	 */
	public static final int[] setRect(final int[] rect, final int x, final int y,
			final int width, final int height) {
		rectTmp[0] = x;
		rectTmp[1] = y;
		rectTmp[2] = width;
		rectTmp[3] = height;
		return unionRect(rect, rectTmp);
	}

	/**
	 * Splits s into paragraphs with GameMidlet.split, then into words on spaces, skipping empty
	 * words. A word joins the line while its width stays strictly below rect.width; otherwise the
	 * line is emitted and the word starts a new one, even if it alone is too wide. A page closes
	 * at maxLines = rect.height / lineHeight, e.g. 60 / 12 = 5.
	 */
	public static final Vector wrapText(final String s, final Rect rect, final TextRenderer textRenderer) {
		final Vector pages = new Vector();
		final Vector paragraphs = GameMidlet.split(s, "\n|");
		final int lineHeight = textRenderer.lineHeight();
		final int maxLines = rect.height / lineHeight;
		Vector page = new Vector();
		for (int size = paragraphs.size(), i = 0; i < size; ++i) {
			final Vector words = GameMidlet
			    .split((String) paragraphs.elementAt(i), " ");
			final String[] tokens = new String[words.size()];
			words.copyInto(tokens);
			String pending = null;
			String line = "";
			for (int j = 0; j < tokens.length; ++j) {
				final String word = tokens[j];
				if (!word.equals("")) {
					final String candidate;
					if (line == "") {
						candidate = word;
					} else {
						candidate = line + " " + word;
					}
					if (textRenderer.stringWidth(candidate) < rect.width) {
						line = candidate;
					} else {
						// A zero-width line is emitted only when the page already has lines, so a
						// page never starts with a blank line.
						if (textRenderer.stringWidth(line) > 0 || page.size() > 0) {
							page.addElement(line);
						}
						line = word;
						if (page.size() >= maxLines) {
							pages.addElement(page);
							page = new Vector();
						}
					}
				}
			}
			// Flushes the paragraph's last line, so each paragraph starts on a new line.
			if (textRenderer.stringWidth(line) > 0 || page.size() > 0) {
				page.addElement(line);
			}
			if (page.size() >= maxLines) {
				pages.addElement(page);
				page = new Vector();
			}
		}
		// Keeps the final partial page.
		if (page.size() > 0) {
			pages.addElement(page);
		}
		return pages;
	}

	/**
	 * Reads four tables of 4-byte rows (71, 7, 10 and 15 rows) in that order from one resource. An
	 * IOException is swallowed, leaving the rest zero-filled, and loaded is set regardless;
	 * progress starts at 15, where the first layer begins fading in.
	 */
	public static void loadIndex() {
		bigBlocks = new byte[71][4];
		smallBlocks = new byte[7][4];
		midBlocks = new byte[10][4];
		tinyBlocks = new byte[15][4];
		progress = 15;
		DataInputStream inputStream = new DataInputStream(instance.getClass()
		    .getResourceAsStream("/jd.blob"));
		try {
			readTable(bigBlocks, inputStream);
			readTable(smallBlocks, inputStream);
			readTable(midBlocks, inputStream);
			readTable(tinyBlocks, inputStream);
			inputStream.close();
			inputStream = null;
		} catch (IOException ex) {
		}
		loaded = true;
	}

	private static void readTable(final byte[][] table, final DataInputStream stream) throws IOException {
		for (int i = 0; i < table.length; ++i) {
			for (int j = 0; j < table[i].length; ++j) {
				table[i][j] = stream.readByte();
			}
		}
	}

	/**
	 * Blends toward white: level 10 gives the channel, level 0 gives 255; e.g. 128 at level 5 is
	 * 5*127/10 + 128 = 63 + 128 = 191.
	 */
	private static int blendChannel(final int channel, final int level) {
		return (10 - level) * (255 - channel) / 10 + channel;
	}

	/**
	 * Each row becomes a filled rectangle offset to (30, 110 + midlet.pauseTotal); layer 1 shifts
	 * it 40 right and 35 up.
	 */
	private static void drawBlocks(final Graphics graphics, final byte[][] blocks, final int red, final int green, final int blue, final int level, final int layer) {
		graphics.setColor(blendChannel(red, level), blendChannel(green, level), blendChannel(blue, level));
		for (int i = 0; i < blocks.length; ++i) {
			graphics.fillRect(30 + blocks[i][0] + 40 * layer, 110
			    + midlet.pauseTotal + blocks[i][1] + -35 * layer, blocks[i][2],
			    blocks[i][3]);
		}
	}

	/**
	 * Fade windows: big 15-25, small 45-55, mid 60-70, tiny 75-85. The big layer is always drawn,
	 * white at level 0, and each later layer only while the one before it is visible; e.g.
	 * progress 50 gives levels 10, 5, 0, 0.
	 */
	private static void paintLogo(final Graphics graphics) {
		graphics.setColor(midlet.runningColor);
		graphics.fillRect(0, 0, 176, 220);
		if (!loaded) {
			return;
		}
		final int[] levels = new int[4];
		if (progress < 15) {
			levels[0] = 0;
		} else if (progress <= 25) {
			levels[0] = progress - 15;
		} else {
			levels[0] = 10;
		}
		if (progress < 45) {
			levels[1] = 0;
		} else if (progress <= 55) {
			levels[1] = progress - 45;
		} else {
			levels[1] = 10;
		}
		if (progress < 60) {
			levels[2] = 0;
		} else if (progress <= 70) {
			levels[2] = progress - 60;
		} else {
			levels[2] = 10;
		}
		if (progress < 75) {
			levels[3] = 0;
		} else if (progress <= 85) {
			levels[3] = progress - 75;
		} else {
			levels[3] = 10;
		}
		drawBlocks(graphics, bigBlocks, 128, 128, 128, levels[0], 0);
		if (levels[1] > 0) {
			drawBlocks(graphics, smallBlocks, 46, 2, 118, levels[1], 1);
			if (levels[2] > 0) {
				drawBlocks(graphics, midBlocks, 117, 88, 165, levels[2], 1);
				if (levels[3] > 0) {
					drawBlocks(graphics, tinyBlocks, 192, 176, 224, levels[3], 1);
				}
			}
		}
	}

	/**
	 * Sleeps 50 ms on every call except the finishing step. At 100, progress wraps to 45 and a
	 * skip is marked, replaying the later layers; once exitRequested and skipRequested are both
	 * set, it marks the screen dirty a last time and sets finished. Keys begin skipping once
	 * progress passes 17.
	 */
	public static void tick(final long now) {
		if (instance != null && instance.isShown() && !finished) {
			if (progress >= 100) {
				skipRequested = true;
				progress = 45;
			}
			if (exitRequested && skipRequested) {
				addDirtyArea(0, 0, 176, 220);
				finished = true;
				return;
			}
			addDirtyArea(0, 0, 176, 220);
			++progress;
			if (progress > 17) {
				skipEnabled = true;
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ex) {
			}
		} else {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * With instance null, tick afterwards only sleeps.
	 */
	public static void releaseTables() {
		bigBlocks = null;
		smallBlocks = null;
		midBlocks = null;
		tinyBlocks = null;
		instance = null;
	}

	/**
	 * Two text slots written by setMessage, with each slot's style kept in messageStyles at the
	 * same index.
	 */
	public String[] messages = new String[2];

	public int[] messageStyles = new int[2];
}
