import java.util.Random;

/**
 * Busy loop used as a CPU gauge: count is how many iterations ran before running was cleared.
 */
public final class CpuCounterThread extends Thread {
    public volatile boolean running = true;
    public volatile long count = 0L;

    public final void run() {
        Random random = new Random();

        while (this.running) {
            // The random draw is the work being timed.
            random.nextInt();
            this.count++;
        }
    }
}
