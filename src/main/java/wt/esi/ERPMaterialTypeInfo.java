/*
 * Mappable object that uses EXTERNALIZABLE_BASIC serialization and declares no properties, so any
 * state it has comes from _ERPMaterialTypeInfo.
 */
package wt.esi;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(
   serializable = Serialization.EXTERNALIZABLE_BASIC,
   properties = {}
)
public class ERPMaterialTypeInfo extends _ERPMaterialTypeInfo {
   static final long serialVersionUID = 1L;
   public static final int STRING_COLUMN_SIZE = 500;

   // Factory that constructs the object and runs the empty initialize hook, so the caller gets a
   // freshly constructed instance.
   public static ERPMaterialTypeInfo newERPMaterialTypeInfo() throws WTException {
      ERPMaterialTypeInfo info = new ERPMaterialTypeInfo();
      info.initialize();
      return info;
   }

   protected void initialize() throws WTException {
   }
}
