/*
 * Restores ModelItemContainedIn links from an archive, extending ExpImpForModelItemContainedIn.
 * Lookup and restoration of the archived object identifier use ArchiveHndHelper. Storing skips
 * ignored links; otherwise it sets an in-progress flag for the containment operation and places
 * the object under "ixb_restore_context_key" in the MethodContext. It then registers the
 * identifier with the current Transaction and delegates to storeModelItemContainedInObject,
 * clearing the context key afterwards.
 */
package wt.ixb.archive.epm.handlers.forclasses;

import wt.epm.modelitems.ModelItemContainedIn;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.archive.ClassArchiverRestorer;
import wt.ixb.epm.handlers.forclasses.ExpImpForModelItemContainedIn;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.util.WTException;

public class ArchiveRestoreForModelItemContainedIn extends ExpImpForModelItemContainedIn
        implements ClassArchiverRestorer {

    public Object findAmongExistingObjectsInternal(IxbElement ixbElement, Importer importer) throws WTException {
        ModelItemContainedIn modelItemContainedIn = (ModelItemContainedIn)ArchiveHndHelper
                                     .findAmongExistingObjectsForRestore(ixbElement, importer);
        return modelItemContainedIn;
    }

    /**
     * A failure in either step is logged and yields null instead of an exception. valueObject
     * holds the incoming link so the log message can name it.
     */
    public Object importObjectAttributes(Object object, IxbElement ixbElement, Importer importer)
        throws WTException {
        ModelItemContainedIn valueObject = (ModelItemContainedIn)object;
        try {
            valueObject = (ModelItemContainedIn)super.importObjectAttributes(object,ixbElement,importer);
            // restoreObjectId runs on the parent's result, after the generic attributes are set.
            valueObject = (ModelItemContainedIn) ArchiveHndHelper.restoreObjectId(valueObject, ixbElement, importer);
            return valueObject;
        } catch (Exception e) {
            LogHelper.devExc(e,"ArchiveRestoreForModelItemContainedIn.importObjectAttributes: could not import attributies;  object=<"+
                                                         valueObject+ ">");
            return null;
        }
    }

    public Object storeObject(Object object, IxbElement ixbElement, Importer importer) throws WTException {
        // if this link is ignored then return (null)
        if (this.isLinkIgnored(ixbElement,importer)) {
            return null;
        }
        // The flag is raised before the null check, so it is already set if that check throws.
        setIXBModelItemContainedInOperationInProgress(true);
        MethodContext methodContext = MethodContext.getContext();
        try {
            // A null or non-Persistable object raises WTException; the finally block still runs.
            if (object == null || !(object instanceof Persistable)) {
                throw new WTException("Object is null or not persistable");
            }
            if(methodContext != null) {
                methodContext.put("ixb_restore_context_key",object);
            }
            ObjectIdentifier objectIdentifier = ((Persistable)object).getPersistInfo().getObjectIdentifier ();
            // The identifier is registered before the store delegate runs, so it is part of the
            // current Transaction at store time.
            ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction (), objectIdentifier);
            return this.storeModelItemContainedInObject(object, ixbElement, importer);
        } finally {
            // The flag is cleared and the key is removed only when a MethodContext exists.
            if(methodContext != null) {
                setIXBModelItemContainedInOperationInProgress(false);
                methodContext.remove("ixb_restore_context_key");
            }
        }
    }
}
