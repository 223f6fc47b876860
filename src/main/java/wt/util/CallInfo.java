package wt.util;

public final class CallInfo {

   private static final ThreadedData<CallInfo> current = new ThreadedData<CallInfo>();

   public final String callType;
   public final long startNanos;
   public final Object idInTarget;
   public final String call;
   private final CallInfo previous;
   private final Thread thread;
   private volatile Object target;

   private CallInfo(String callType, long startNanos, Object idInTarget, String call, CallInfo previous) {
      this.callType = callType;
      this.startNanos = startNanos;
      this.idInTarget = idInTarget;
      this.call = call;
      this.previous = previous;
      this.thread = Thread.currentThread();
   }

   public static CallInfo push(String callType, long startNanos, Object idInTarget, String call) {
      CallInfo info = new CallInfo(callType, startNanos, idInTarget, call, current.get());
      current.set(info);
      return info;
   }

   public void pop() {
      if (current.get(thread) == this)
         current.reset(thread, previous);
   }

   public static CallInfo get() {
      return current.get();
   }

   public static CallInfo get(Thread thread) {
      return current.get(thread);
   }

   public Object getTarget() {
      return target;
   }

   public void setTarget(Object target) {
      this.target = target;
   }
}
