package wt.util;

public class GarbageCollector implements Runnable {

   private final int interval;

   public GarbageCollector(int interval) {
      this.interval = interval;
   }

   public void gcAndSleep() throws InterruptedException {
      if (interval > 0) {
         System.gc();
         Thread.sleep(interval * 1000L);
      } else {
         Thread.sleep(Long.MAX_VALUE);
      }
   }

   public void run() {
      try {
         while (true)
            gcAndSleep();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }
}
