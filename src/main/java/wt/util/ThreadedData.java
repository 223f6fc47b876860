package wt.util;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ThreadedData<T> {

   private final Map<Thread, T> data = new WeakHashMap<Thread, T>();

   public T get() {
      return get(Thread.currentThread());
   }

   public synchronized T get(Thread thread) {
      return data.get(thread);
   }

   public void set(T value) {
      reset(Thread.currentThread(), value);
   }

   public synchronized void reset(Thread thread, T value) {
      if (value == null)
         data.remove(thread);
      else
         data.put(thread, value);
   }

   public synchronized Map<Thread, T> getThreadDataMap() {
      return new HashMap<Thread, T>(data);
   }
}
