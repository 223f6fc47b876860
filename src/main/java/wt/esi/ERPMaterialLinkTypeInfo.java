/*
 * Mappable object serialized as EXTERNALIZABLE_BASIC with no declared properties, so it relies on
 * _ERPMaterialLinkTypeInfo for any state.
 */
package wt.esi;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(
   serializable = Serialization.EXTERNALIZABLE_BASIC,
   properties = {}
)
public class ERPMaterialLinkTypeInfo extends _ERPMaterialLinkTypeInfo {
   static final long serialVersionUID = 1L;
   public static final int STRING_COLUMN_SIZE = 500;

   // Constructs the instance and calls initialize before returning it; the hook is empty here, so
   // no further setup takes place.
   public static ERPMaterialLinkTypeInfo newERPMaterialLinkTypeInfo() throws WTException {
      ERPMaterialLinkTypeInfo info = new ERPMaterialLinkTypeInfo();
      info.initialize();
      return info;
   }

   protected void initialize() throws WTException {
   }
}
