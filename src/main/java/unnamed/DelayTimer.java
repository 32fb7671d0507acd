/*
 * Counts milliseconds between calls to update and reports when the running total reaches delay.
 * Once that happens it keeps reporting true until start resets elapsed or stop clears running.
 */
package unnamed;

public class DelayTimer {
	public boolean running = false;
	public int delay = 0;
	public int elapsed = 0;
	private long last = -1L;
	
	public DelayTimer(int delay) {
		this.delay = delay;
	}
	
	public void start(long when) {
		this.last = when;
		this.elapsed = 0;
		this.running = true;
	}
	
	public void stop() {
		this.running = false;
	}
	
	/**
	 * Adds the time since the previous call to elapsed, so the result depends on being called
	 * repeatedly with increasing timestamps.
	 */
	public boolean update(long when) {
		if (this.running) {
			if (this.last >= 0) {
				this.elapsed += (when - this.last);
			}
			
			this.last = when;
			
			if (this.elapsed >= this.delay) {
				return true;
			}
		}
		
		return false;
	}
}
