package wt.util;

public class WTThread extends Thread {

   private final ThreadGroup contextGroup;

   public WTThread(Runnable target) {
      super(target);
      contextGroup = WTContext.getContextGroup();
   }

   public WTThread(ThreadGroup contextGroup) {
      super();
      this.contextGroup = contextGroup;
   }

   public WTThread(ThreadGroup contextGroup, String name) {
      super(name);
      this.contextGroup = contextGroup;
   }

   public WTThread(WTContext context) {
      super();
      this.contextGroup = context.getThreadGroup();
   }

   ThreadGroup getContextGroup() {
      return contextGroup;
   }
}
