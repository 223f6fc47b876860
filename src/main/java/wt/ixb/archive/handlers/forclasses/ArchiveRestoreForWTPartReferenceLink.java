/*
 * Restores WTPartReferenceLink objects from an archive, extending ExpImpForWTPartReferenceLink.
 * ArchiveHndHelper finds any existing link. storeObject skips ignored links and otherwise places
 * the object under "ixb_restore_context_key" in the MethodContext. It registers the link's
 * identifier with the current Transaction and calls persistLinkObject, clearing the key
 * afterwards.
 */
package wt.ixb.archive.handlers.forclasses;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.archive.ClassArchiverRestorer;
import wt.ixb.handlers.forclasses.ExpImpForWTPartReferenceLink;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.util.WTException;

public class ArchiveRestoreForWTPartReferenceLink
        extends ExpImpForWTPartReferenceLink
        implements ClassArchiverRestorer {

    public ArchiveRestoreForWTPartReferenceLink() {}

    public Object findAmongExistingObjectsInternal(IxbElement      ixbElement, Importer importer)
        throws WTException
    {
        Object object = ArchiveHndHelper.findAmongExistingObjectsForRestore(ixbElement, importer);
        return object;
    }

     public Object storeObject(Object object, IxbElement ixbElement, Importer importer) throws WTException {
        // if this link is ignored then return (null)
        if (super.isLinkIgnored(ixbElement,importer)) {
            return null;
        }
        MethodContext methodContext = MethodContext.getContext();
         // The context key is set and the identifier registered only for a non-null Persistable
         // object; any other input goes to the else branch.
         if(object != null && object instanceof Persistable) {
            if(methodContext != null) {
                methodContext.put("ixb_restore_context_key",object);
            }
            ObjectIdentifier objectIdentifier = ((Persistable)object).getPersistInfo().getObjectIdentifier ();
            ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction (), objectIdentifier);
            // The try block encloses only the persist call, so the key is removed even if
            // persisting fails.
            try {
                return persistLinkObject(object, ixbElement, importer);
            } catch(Exception pe) {
                LogHelper.devExc (pe,
                                  "ExpImpForWTPartReferenceLink.storeObject: could not store a newWTPartUsageLink");
                return null;
            } finally {
                if(methodContext != null) {
                    methodContext.remove("ixb_restore_context_key");
                }
            }
        } else {
            // Unlike a persist failure, a null or non-Persistable object is reported by throwing
            // WTException.
            throw new WTException("object is null or not persistable");
        }
    }
}
