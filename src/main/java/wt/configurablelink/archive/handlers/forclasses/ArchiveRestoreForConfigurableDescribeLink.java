/*
 * Restores archived describe links by reusing the describe-link import/export handler and adding
 * archive-specific steps. Existing objects are looked up through the restore helper. After the
 * inherited attribute import, the archived object identifier is put back on the object. Before
 * persisting, the identifier is registered for reuse in the current transaction, and the object is
 * held in the method context under a restore key.
 */
package wt.configurablelink.archive.handlers.forclasses;

import wt.configurablelink.ixb.handlers.forclasses.ExpImpForConfigurableDescribeLink;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.archive.ClassArchiverRestorer;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.util.WTException;

public class ArchiveRestoreForConfigurableDescribeLink extends ExpImpForConfigurableDescribeLink implements ClassArchiverRestorer {	
	 @Override
	 public Object findAmongExistingObjectsInternal(IxbElement ixbElement, Importer importer) throws WTException {
	  return ArchiveHndHelper.findAmongExistingObjectsForRestore(ixbElement, importer);
	 }
	 @Override
	 public Object storeObject(Object object, IxbElement ixbElement, Importer importer) throws WTException {
	  
	  // Ignored links are skipped before the null and persistable check, so an ignored element
	  // never raises that exception.
	  if (super.isLinkIgnored(ixbElement, importer)) return null;
	  MethodContext context = MethodContext.getContext();

	   // Check if object is null or not persistable
	  if ((object == null || !(object instanceof Persistable))) {
	   throw new WTException("object is null or not persistable");
	  }

	   // Keep the object in the method context while it is persisted
	  if (context != null) {
	   // The finally block removes this entry, so it lasts only for the persist call, whether that
	   // call succeeds or fails.
	   context.put("ixb_restore_context_key", object);
	  }

	   // Register the OID for reuse
	  ObjectIdentifier oid = ((Persistable) object).getPersistInfo().getObjectIdentifier();
	  // The identifier registered is whatever the object carries at this point.
	  ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction(), oid);

	  try {
		  return super.persistLinkObject(object, ixbElement, importer);
	  } catch (Exception e) {
		  // A failure while persisting is logged, and the method then falls through to return null
		  // instead of throwing.
		  LogHelper.devExc(e,"ArchiveRestoreForConfigurableDescribeLink.storeObject: could not store a ConfigurableDescribeLink");
	  } finally {
	   if (context != null) {
	    context.remove("ixb_restore_context_key");
	   }
	  }
	  return null;
	 }
	 
	 @Override
	 public Object importObjectAttributes(Object object, IxbElement ixbElement, Importer importer) throws WTException
	    {
	        object = super.importObjectAttributes(object, ixbElement, importer);
	        // This runs on whatever the parent import returned, including null for an ignored
	        // link.
	        object = ArchiveHndHelper.restoreObjectId(object, ixbElement, importer);
	        return object;
	    }
	

}
