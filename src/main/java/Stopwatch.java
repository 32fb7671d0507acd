/**
 * Measures time against a limit: start records the time, and each isExpired call while running
 * adds the time since the previous call to elapsed and reports whether the limit is reached.
 */
public class Stopwatch {
  public boolean running = false;
  public int limit = 0;
  public int elapsed = 0;
  private long startTime = -1;

  public Stopwatch(int limit) {
    this.limit = limit;
  }

  public void start(long now) {
    startTime = now;
    elapsed = 0;
    running = true;
  }

  public void stop() {
    this.running = false;
  }

  public boolean isExpired(long now) {
    if (running)
    {
      if (startTime >= 0)
        elapsed = (int)(elapsed + (now - startTime));
      this.startTime = now;

      if (elapsed >= limit)
        return true;
    }
    return false;
  }
}
