package wt.part;

import wt.util.WTException;

public class WTProductInstanceMaster extends _WTProductInstanceMaster {
   static final long serialVersionUID = 1;

   public static WTProductInstanceMaster newWTProductInstanceMaster() throws WTException {
      WTProductInstanceMaster master = new WTProductInstanceMaster();
      master.initialize();
      return master;
   }

   public String getIdentity() {
      return getSerialNumber();
   }
}
