package wt.util;

import java.applet.Applet;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class WTThread extends Thread {

   private final ThreadGroup contextGroup;

   public WTThread() {
      super();
      contextGroup = WTContext.getContextGroup();
   }

   public WTThread(Applet applet) {
      super();
      contextGroup = WTContext.getContext(applet).getThreadGroup();
   }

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

   private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

   public void addPropertyChangeListener(PropertyChangeListener listener) {
      propertyChangeSupport.addPropertyChangeListener(listener);
   }

   public void fireFeedback(Object feedback) {
      propertyChangeSupport.firePropertyChange("feedback", null, feedback);
   }
}
