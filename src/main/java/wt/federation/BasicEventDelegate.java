package wt.federation;

import wt.services.ServiceEventListenerAdapter;
import wt.util.WTException;

public abstract class BasicEventDelegate extends ServiceEventListenerAdapter {

   protected BasicEventDelegate(String delegateName) {
      super(delegateName);
   }

   public abstract String generateEventKey(String eventType) throws WTException;

   protected void propagateEvent(Object event) throws Exception {
      super.notifyVetoableMultiObjectEvent(event);
   }
}
