/*
 * Base MIDlet that runs the game on one low-priority thread. On the first start the thread shows a
 * LoadingCanvas, calls the subclass initialize and waits until the canvas reports loaded. It then
 * fires EVENT_INITIALIZED and activates the screen chosen by then. After that it loops until
 * destroyed: it delivers at most one queued key event, ticks the current screen with the time
 * since start (not counting pauses), repaints when asked and swaps screens after setNextScreen.
 * Key events travel through a fixed six-slot queue of packed longs, shared under a lock with
 * queueEvent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
	public static final int EVENT_INITIALIZED	= 0;
	public static final int EVENT_PAUSED		= 1;
	public static final int EVENT_RESUMED		= 2;
	public static final int EVENT_CLOSED		= 3;
	
	public String resources[];
	
	public boolean paused = false;
	public int state = 0;
	
	GameCanvas currentScreen;
	private GameCanvas nextScreen;
	
	public int frameOffset;
	
	private static Random random = new Random();
	
	private boolean starting = true;
	private Thread thread;
	private long startTime;
	private long pauseTime;
	boolean destroyed = false;
	boolean running = true;
	/**
	 * Each entry packs the keycode in the low 32 bits and the action in the high 32 bits.
	 */
	private long events[] = new long[6];
	private int eventCount;
	boolean screenChanged = false;
	
	public GameMidlet(String[] files) {
		this.resources = files;
	}
	
	protected final void startApp() {
		if (this.thread == null) {
			this.startTime = System.currentTimeMillis();
			this.thread = new Thread(this);
			this.thread.setPriority(Thread.MIN_PRIORITY);
			this.thread.start();
		} else if (this.paused) {
			onEvent(EVENT_RESUMED);
			
			if (this.pauseTime != 0L) {
				// Moving startTime forward by the length of the pause keeps the timestamps
				// continuous. A pause from 10000 to 13000 ms adds 3000, so onTick does not see the
				// gap.
				this.startTime = this.startTime + (System.currentTimeMillis() - this.pauseTime);
				this.pauseTime = 0L;
			} else {
				this.startTime = System.currentTimeMillis();
			}
			
			this.paused = false;
			this.running = true;
			
			this.currentScreen.invalidateAll();
		}
	}
	
	protected final void pauseApp() {
		// Pause requests during startup, or while already paused, are ignored.
		if (!this.starting && !this.paused) {
			this.paused = true;
			this.running = false;
			this.pauseTime = System.currentTimeMillis();
			
			onEvent(EVENT_PAUSED);
		}
	}
	
	protected final void destroyApp(boolean force) {
		if (!this.destroyed) {
			// The flag ends the run loop and makes sure EVENT_CLOSED fires only once.
			this.destroyed = true;
			onEvent(EVENT_CLOSED);
		}
	}
	
	public void exit() {
		this.destroyed = true;
		
		onEvent(EVENT_CLOSED);
		
		notifyDestroyed();
	}
	
	public final void run() {
		if (this.starting) {
			LoadingCanvas loadingScreen = new LoadingCanvas(this);
			
			Display.getDisplay(this).setCurrent(loadingScreen);
			
			initialize(loadingScreen);
			
			synchronized (loadingScreen) {
				try {
					// The loop ends only after loaded is true and the loading screen's monitor is
					// notified; an interrupt also ends the wait.
					while (!loadingScreen.loaded) {
						loadingScreen.wait();
					}
				} catch (InterruptedException ie) { }
			}
			
			onEvent(EVENT_INITIALIZED);
			
			switchScreen();
			
			this.starting = false;
		}
		
		while (!this.destroyed) {
			if (this.running) {
				if (this.eventCount > 0) {
					int keycode = Integer.MAX_VALUE;
					int type = Integer.MAX_VALUE;
					
					synchronized (this.events) {
						long event = this.events[0];
						
						keycode = (int) (event & 0xffffffffL);
						// Casting the low half back to int restores negative keycodes: -5 packed
						// as 0xFFFFFFFB comes back as -5.
						type = (int) (event >> 32);
						
						// The queue is an array kept in order: removing the head shifts the other
						// entries down one slot.
						if (this.eventCount > 1) {
							this.events[0] = this.events[1];
							this.events[1] = this.events[2];
							this.events[2] = this.events[3];
							this.events[3] = this.events[4];
							this.events[4] = this.events[5];
						}
						
						this.eventCount--;
					}
					
					// Action 0 goes to onSoftKeyHeld; any other action goes to onSoftKeyReleased.
					if (type == 0) {
						this.currentScreen.onSoftKeyHeld(keycode);
					} else {
						this.currentScreen.onSoftKeyReleased(keycode);
					}
				}
				
				long timestamp = System.currentTimeMillis() - this.startTime;
				
				this.currentScreen.onTick(timestamp);
				
				if (this.currentScreen.needsRedraw) {
					this.currentScreen.repaint();
					this.currentScreen.serviceRepaints();
				}
				
				// A swap asked for during this pass runs only after the tick and repaint of the
				// old screen.
				if (this.nextScreen != this.currentScreen) {
					switchScreen();
				}
			}
			
			Thread.yield();
		}
	}
	
	void queueEvent(int keycode, int action) {
		// Held events (action 0) are refused once five are pending, which keeps the sixth slot for
		// a release event.
		if (action == 0 && this.eventCount >= 5) {
			return;
		}
		
		if (this.eventCount == 6) {
			return;
		}
		
		synchronized (this.events) {
			this.events[this.eventCount++] = (keycode & 0xffffffffL) | ((long) action << 32);
		}
	}
	
	protected void onEvent(int eventId) { }
	
	protected void initialize(LoadingCanvas loadingScreen) { }
	
	public abstract void paint(Graphics g);
	
	public long getElapsed() {
		return System.currentTimeMillis() - this.startTime;
	}
	
	public GameCanvas getScreen() {
		return this.currentScreen;
	}
	
	/**
	 * Only records the request; run performs the switch. Asking for the current screen again does
	 * nothing.
	 */
	public void setNextScreen(GameCanvas next) {
		if (this.currentScreen != null) {
			if (this.currentScreen == next) {
				return;
			}
		}
		
		this.nextScreen = next;
	}
	
	private void switchScreen() {
		this.screenChanged = true;
		
		if (null != this.currentScreen) {
			this.currentScreen.needsRedraw = false;
			
			this.currentScreen.onActivate(false);
		}
		
		// Pending key events are dropped so input meant for the old screen never reaches the new
		// one.
		this.eventCount = 0;
		   
		this.nextScreen.onActivate(true);
		this.currentScreen = this.nextScreen;
		   
		Display.getDisplay(this).setCurrent(this.currentScreen);
		this.currentScreen.invalidateAll();
	}
	
	/**
	 * Consecutive delimiters give empty tokens, and a trailing delimiter adds none. Example:
	 * "a,,b" gives "a", "", "b", but "a," gives only "a". An empty input gives one empty token.
	 */
	public static final Vector split(String theString, String theDelimiters) {
		Vector v = new Vector();
		int startPos = 0;
		int strLength = 0;
		int i = 0;
		
		if ((strLength = theString.length()) == 0) {
			v.addElement("");
		} else {
			while (startPos < strLength) {
				while (i < strLength && theDelimiters.indexOf(theString.charAt(i)) < 0) {
					i++;
				}
				
				if (i < strLength) {
					v.addElement(theString.substring(startPos, i));
				} else {
					v.addElement(theString.substring(startPos));
				}
				
				startPos = ++i;
			}
		}
		
		return v;
	}
	
	public static final String[] loadStrings(String aFilename)
	{
	   DataInputStream data;

	   try
	   {
		   data = 
			   new DataInputStream(
				new ByteArrayInputStream(loadBytes(aFilename + ".str")));
			
			// The count is a signed byte, so the file can hold at most 127 strings. Any read
			// failure returns null instead of a partial array.
			byte	therez = data.readByte();
			String	rez[] = new String[therez];
			
			// Now we populate the string array with all the messages, 
			// in sequence.
			
			for (int i = 0; i < therez; i++)
			{
			   rez[i] = data.readUTF();
			}
			
			data.close();
			return (rez);   
	   }
	   catch(Exception theException)
	   { }
	   
	   return null;
	}
	
	/**
	 * Reads the resource at "/"+filename in 1 KB chunks. Returns null when the resource is missing
	 * or reading fails.
	 */
	public static final byte[] loadBytes(String filename) {
		byte resources[] = null;
	   
	   int count = 0;
	   byte[] buffer = new byte[1024];
	   InputStream in = null;
	   ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
	   
	   try
	   {
		   in =
		   out.getClass().getResourceAsStream(
			 "/" + filename);
	        
		   if (null != in)
		   {
			  do
			  {
			     int n = in.read(buffer);
			        
			     if (-1 != n)
			     {
			        out.write(buffer, 0, n);
			     }
			        
			     count = n;
			  }
			  while (-1 != count);
			     
			  in.close();
			  resources = out.toByteArray();
			  out.close();
		   }
	   }
	   catch (Exception e)	   { }
	   
	   return (resources);
	}
	
	public static final int rndm(int low, int high) {
		int value = 0;
		
	    int rez1 = random.nextInt();
	    
	    // When low is zero or more, the result is Math.abs(rand) % (high-low+1) + low, in
	    // low..high.
	    if (low >= 0) {
	    	value = Math.abs(rez1) % (high - low + 1) + low;
	    } else if (high >= 0) {
	    	value = Math.abs(rez1) % (high - low + 1);
	    	
	    	if (value > high) {
	    		value = high - value;
	    	}
	    } else {
	    	// When both bounds are negative, a positive value is picked between -high and -low and
	    	// then negated, so rndm(-5, -2) yields -2 to -5.
	    	value = -(Math.abs(rez1) % (-low - (-high) + 1) + (-high));
	    }
		
		return value;
	}
	
	/**
	 * cash is in cents; the sign goes after the symbol. Example: -1205 with "$" first gives cents
	 * 5 and dollars 12, then "12.05", then "-12.05", then "$-12.05".
	 */
	public static final String formatMoney (int cash, String currencySymbol, String thousands, String decimal, boolean showSymbolFirst) {
		boolean negative = false;
		String finalValue;
		
		if (cash < 0) {
			negative = true;
			cash = cash * -1;
		}
		
		int cents = cash % 100;
		int dollars = cash / 100;
		
		String centsString = String.valueOf(cents);
		
		if (cents < 10) {
			centsString = "0" + cents;
		}
		
		finalValue = String.valueOf(dollars) + decimal + centsString;
		
		if (negative) {
			finalValue = "-" + finalValue;
		}
		
		if (showSymbolFirst) {
			finalValue = currencySymbol + finalValue;
		} else {
			finalValue += currencySymbol;
		}
		
		return finalValue;
	}
	
	 /**
	  * Brings value into the range 0 to base-1 even when value is negative; for example, mod(-3, 5)
	  * is 2.
	  */
	 public static final int mod(int value, int inModuleBase) {
	    while (value < 0) {
	      value += inModuleBase;
	    }
	    value %= inModuleBase;
     if(((value > -1) && (value < inModuleBase))) {
       return value;
     } else {
       throw new IllegalArgumentException("Assertion failed: ((rep > -1) && (rep < inModuleBase))");
     }
  }
	 
	 public static final Image loadImage(String filename) {
		 Image tmpImg = null;
		 
		 try
		 {
			// Returns null when the image cannot be created.
			tmpImg = Image.createImage("/".concat(filename));
		 } catch (Exception e) { }
		 
		 return (tmpImg);
	 }
}
