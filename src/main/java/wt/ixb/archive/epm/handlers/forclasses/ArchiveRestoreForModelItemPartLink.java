/*
 * Restores ModelItemPartLink objects in batches from an archive, extending
 * ExpImpForModelItemPartLink. Every method works on a list of element/object pairs rather than a
 * single object. The archived object identifier is put back on each object before the parent
 * imports attributes for the batch. Storing registers every identifier with the current
 * Transaction and then persists the whole list in one persistLinkObject call.
 */
package wt.ixb.archive.epm.handlers.forclasses;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.archive.ClassArchiverRestorer;
import wt.ixb.epm.handlers.forclasses.ExpImpForModelItemPartLink;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.util.WTException;

public class ArchiveRestoreForModelItemPartLink extends ExpImpForModelItemPartLink implements ClassArchiverRestorer {


	@Override
    public Object findAmongExistingObjectsInternal(IxbElement ixbElement, Importer importer) throws WTException {
        Object object = ArchiveHndHelper.findAmongExistingObjectsForRestore(ixbElement, importer);
        return object;
    }

    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> listOfElementObjectPairs, Importer importer)
                         throws WTException {
        // Each pair's object is replaced in place with the result of restoreObjectId, so the
        // parent receives the restored objects.
        for (IxbHndHelper.ElementObjectPair valueObject : listOfElementObjectPairs) {
            valueObject.object =  ArchiveHndHelper.restoreObjectId(valueObject.object, valueObject.element, importer);
        }
        // An empty list skips the loop and goes straight to the parent.
        return super.importObjectsAttributes(listOfElementObjectPairs, importer);
     }

   public List<IxbHndHelper.ElementObjectPair> storeObjects(List<IxbHndHelper.ElementObjectPair> listOfElementObjectPairs,
                Importer importer) throws WTException {
        MethodContext methodContext = MethodContext.getContext();
        try {
            // Each pass overwrites the same context key, so after the loop it holds the last
            // object in the list.
            for (IxbHndHelper.ElementObjectPair valueObject : listOfElementObjectPairs) {
                if(methodContext != null) {
                    methodContext.put("ixb_restore_context_key",valueObject.object);
                }
                // The cast assumes every object is Persistable; an object that is not throws
                // ClassCastException, and the finally block still runs.
                ObjectIdentifier objectIdentifier = ((Persistable)valueObject.object).getPersistInfo().getObjectIdentifier ();
                ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction (), objectIdentifier);
            }
        } finally {
           // The key is removed as soon as registration ends, so it is no longer in the
           // MethodContext when persistLinkObject runs.
           if(methodContext != null) {
               methodContext.remove("ixb_restore_context_key");
            }
        }
        // All identifiers are registered before this single batch persist is called.
        return persistLinkObject(listOfElementObjectPairs, importer);
              }


}
