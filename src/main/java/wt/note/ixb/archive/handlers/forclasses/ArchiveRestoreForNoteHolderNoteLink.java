/*
 * Restores a note-holder link from an archive: existing-object lookup goes through the archive
 * helper's restore logic, and storing reuses the link's original object identifier in the current
 * transaction before the inherited link persistence runs. While persisting, the link object is
 * placed in the method context under a fixed key and removed again afterwards, whatever the
 * outcome.
 */
package wt.note.ixb.archive.handlers.forclasses;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.archive.ClassArchiverRestorer;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.note.ixb.handlers.forclasses.ExpImpForNoteHolderNoteLink;
import wt.pom.Transaction;
import wt.util.WTException;

/**
 * <p>
 * This is the Restore handler for the {@link wt.note.NoteHolderNoteLink NoteHolderNoteLink}
 * <p>
 *
 */

public class ArchiveRestoreForNoteHolderNoteLink extends ExpImpForNoteHolderNoteLink
        implements ClassArchiverRestorer
{
    public Object findAmongExistingObjectsInternal(IxbElement ixbElement,
            Importer importer) throws WTException
    {
        return ArchiveHndHelper.findAmongExistingObjectsForRestore(ixbElement, importer);
    }

    public Object storeObject(Object object, IxbElement ixbElement,
            Importer importer) throws WTException
    {
        // An ignored link is skipped before any validation, so null is returned here even when the
        // object itself is null.
        if (super.isLinkIgnored(ixbElement, importer))
        {
            return null;
        }

        Object returnObject = null;
        MethodContext methodContext = MethodContext.getContext();

        if ((object == null) || (!(object instanceof Persistable)))
        {
            throw new WTException("object is null or not persistable");
        }

        // Code run during the persist call can read the object back from the method context under
        // this key; the check allows running without a context.
        if (methodContext != null)
        {
            methodContext.put("ixb_restore_context_key", object);
        }

        ObjectIdentifier oid = ((Persistable) object).getPersistInfo().getObjectIdentifier();

        // Registering the identifier before persisting lets the stored link keep the identifier it
        // carried in the archive.
        ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction(), oid);

        try
        {
            // Any failure is only logged, so callers get null both for an ignored link and for a
            // failed store.
            returnObject = super.persistLinkObject(object, ixbElement, importer);
        }
        catch (Exception ex)
        {
            LogHelper.devExc(ex, "ArchiveRestoreForNoteHolderNoteLink.storeObject: could not store a NoteHolderNoteLink");
        }
        finally
        {
            // Removal happens in finally so the key never outlives this call, even when persisting
            // throws.
            if (methodContext != null)
            {
                methodContext.remove("ixb_restore_context_key");
            }
        }

        return returnObject;
    }
}
