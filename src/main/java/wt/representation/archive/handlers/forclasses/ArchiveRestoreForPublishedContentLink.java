/*
 * Restores a published content link from an archive, reusing the import handler's logic with extra
 * steps for restoring. Lookup of existing objects goes through the archive helper. Storing
 * registers the object's identifier for reuse in the current transaction and flags the object in
 * the method context while the parent persists it. Attribute import resets the object id after the
 * parent has copied the attributes.
 */
package wt.representation.archive.handlers.forclasses;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.archive.ClassArchiverRestorer;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.representation.ixb.handlers.forclasses.ExpImpForPublishedContentLink;
import wt.util.WTException;

public class ArchiveRestoreForPublishedContentLink
        extends ExpImpForPublishedContentLink
        implements ClassArchiverRestorer
{
    @Override
    public Object findAmongExistingObjectsInternal(final IxbElement ixbElement, final Importer importer)
            throws WTException
    {
        return ArchiveHndHelper.findAmongExistingObjectsForRestore(ixbElement, importer);
    }

    @Override
    public Object storeObject(final Object object, final IxbElement ixbElement, final Importer importer)
            throws WTException
    {
        // Links the parent handler marks as ignored are neither stored nor flagged, so the method
        // context is left untouched for them.
        if (super.isLinkIgnored(ixbElement,importer)) return null;

        final MethodContext mc = MethodContext.getContext();

        if (object == null || !(object instanceof Persistable))
        {
            throw new WTException("object is null or not persistable");
        }

        // There may be no method context, so the marker is set here and removed in the finally
        // block only when one exists.
        if (mc != null)
        {
            mc.put("ixb_restore_context_key", object); // mark the object as being restored
        }
        final ObjectIdentifier objectIdentifier = ((Persistable) object).getPersistInfo().getObjectIdentifier();
        // The identifier is registered for reuse in the current transaction before the parent
        // persists the link.
        ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction(), objectIdentifier);

        try
        {
            return super.persistLinkObject(object, ixbElement, importer);
        }
        catch (Exception e)
        {
            // Any failure while persisting is logged and turned into a null result instead of
            // being thrown, and the finally block still clears the marker.
            LogHelper.devExc(e,"ArchiveRestoreForPublishedContentLink.storeObject: could not store a PublishedContentLink");
            return null;
        }
        finally
        {
            if (mc != null) mc.remove("ixb_restore_context_key"); // finished restoring, clean up the context

        }
    }

    @Override
    public Object importObjectAttributes(Object obj, IxbElement ixbElement, Importer importer)
            throws WTException
    {
        Object resultObject = super.importObjectAttributes(obj, ixbElement, importer);
        return ArchiveHndHelper.restoreObjectId(resultObject, ixbElement, importer); //need to reset objectId
    }
}
