package wt.part;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;

@GenAsPersistable(foreignKeys = @GeneratedForeignKey(foreignKeyRole = @ForeignKeyRole(name = "master", type = WTProductInstanceMaster.class),
      myRole = @MyRole(name = "iteration")))
public class WTProductInstance2 extends _WTProductInstance2 {
   static final long serialVersionUID = 1;

   public static WTProductInstance2 newWTProductInstance2(WTProductInstanceMaster master) throws WTException {
      WTProductInstance2 instance = new WTProductInstance2();
      instance.initialize(master);
      return instance;
   }

   protected void initialize(WTProductInstanceMaster master) throws WTException {
      super.initialize();
      try {
         setMaster(master);
      } catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }

   public String getIncorporatedAsString() {
      return getIncorporated() == null ? null : WTStandardDateFormat.format(getIncorporated());
   }

   public String getName() {
      return getSerialNumber();
   }

   public String getIdentity() {
      return getSerialNumber();
   }
}
