/*
 * Holds a mappable object that the annotation marks for EXTERNALIZABLE_BASIC serialization with no
 * declared properties, so any state it has lives in the _ERPMaterialDocumentDescribeLinkTypeInfo
 * superclass.
 */
package wt.esi;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(
   serializable = Serialization.EXTERNALIZABLE_BASIC,
   properties = {}
)
public class ERPMaterialDocumentDescribeLinkTypeInfo extends _ERPMaterialDocumentDescribeLinkTypeInfo {
   static final long serialVersionUID = 1L;
   public static final int STRING_COLUMN_SIZE = 500;

   // Builds the object and runs the initialize hook before returning it; the hook is empty here,
   // so the result is a freshly constructed instance.
   public static ERPMaterialDocumentDescribeLinkTypeInfo newERPMaterialDocumentDescribeLinkTypeInfo() throws WTException {
      ERPMaterialDocumentDescribeLinkTypeInfo info = new ERPMaterialDocumentDescribeLinkTypeInfo();
      info.initialize();
      return info;
   }

   protected void initialize() throws WTException {
   }
}
