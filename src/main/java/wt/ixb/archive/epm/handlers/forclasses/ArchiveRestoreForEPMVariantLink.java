/*
 * Restores an EPMVariantLink from an archive on top of the link import logic inherited from
 * ExpImpForEPMVariantLink. ArchiveHndHelper finds an existing link and puts back the archived
 * object identifier. On store, the link's identifier is registered with the current Transaction.
 * The object is also placed under "ixb_restore_context_key" in the MethodContext, but only while
 * the parent's persistLinkObject runs.
 */
package wt.ixb.archive.epm.handlers.forclasses;

import wt.epm.structure.EPMVariantLink;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.archive.ClassArchiverRestorer;
import wt.ixb.epm.handlers.forclasses.ExpImpForEPMVariantLink;
import wt.ixb.publicforapps.Importer;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.util.WTException;

public class ArchiveRestoreForEPMVariantLink extends ExpImpForEPMVariantLink implements ClassArchiverRestorer {

    @Override
    public Object findAmongExistingObjectsInternal(IxbElement ixbElement, Importer importer) throws WTException {
        EPMVariantLink epmVariantLink = (EPMVariantLink) ArchiveHndHelper.findAmongExistingObjectsForRestore(ixbElement,
                importer);
        return epmVariantLink;
    }

    @Override
    public Object importObjectAttributes(Object object, IxbElement ixbElement, Importer importer) throws WTException {
        // The parent imports the attributes first. Its result, not the incoming object, is passed
        // to restoreObjectId, and whatever that returns is the value of this method.
        EPMVariantLink epmVariantLink = (EPMVariantLink) super.importObjectAttributes(object, ixbElement, importer);
        epmVariantLink = (EPMVariantLink) ArchiveHndHelper.restoreObjectId(epmVariantLink, ixbElement, importer);
        return epmVariantLink;
    }

    @Override
    public Object storeObject(Object object, IxbElement ixbElement, Importer importer)
            throws WTException {
        // An ignored link gets no context entry, no identifier registration and no store; null is
        // returned.
        if (super.isLinkIgnored(ixbElement, importer)) {
            return null;
        }
        MethodContext methodContext = MethodContext.getContext();
        try {
            // A null or non-Persistable object fails with a WTException before anything is
            // registered, but the finally block still runs.
            if (object == null || !(object instanceof Persistable)) {
                throw new WTException("object is null or not persistable");
            }
            // When there is no MethodContext, the key is neither set nor removed, and the store
            // still goes ahead.
            if(methodContext != null) {
                methodContext.put("ixb_restore_context_key",object);
            }
            ObjectIdentifier objectIdentifier = ((Persistable)object).getPersistInfo().getObjectIdentifier ();
            // The identifier is registered before persistLinkObject is called, so the registration
            // is already in the current Transaction when the store happens.
            ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction (), objectIdentifier);
            return super.persistLinkObject(object, ixbElement, importer);
        } finally {
            // Removing the key in finally keeps it from outliving this call, even when the check
            // or persisting throws.
            if(methodContext != null) {
                methodContext.remove("ixb_restore_context_key");
            }
        }
    }
}
