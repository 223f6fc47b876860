/*
 * Exports and imports the link between a note document and its holder part. On export, each end is
 * written as a ufid plus container path under its role tag, followed by the order index and an
 * optional trimmed usage id. On import, the inherited attribute import runs first, then the object
 * id is restored and the order index and usage id are read back. The role tags tie the two sides
 * together: role A resolves to a part master and role B to a document master.
 */
package wt.note.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.note.NoteHolderNoteLink;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.ufid.Federatable;
import wt.util.WTException;

/**
 * <p>
 * This is the export/import handler for the {@link NoteHolderNoteLink NoteHolderNoteLink},
 * which represents the relationship between the Note and the Holder (WTPart).
 * <p>
 *
 */
@ExportableType(handlerType = "Class", className = NoteHolderNoteLink.class, generateCode = false, superClass = ExpImpForLinkObject.class, rootTag = "NoteHolderNoteLink")
public class ExpImpForNoteHolderNoteLink extends _ExpImpForNoteHolderNoteLink
{
    protected String getRootTag()
    {
        return "NoteHolderNoteLink";
    }

    protected void exportAttributes(Object object, IxbDocument document,
            Exporter exporter) throws WTException
    {
        NoteHolderNoteLink link = (NoteHolderNoteLink) object;

        // The local id is exported first through the shared attribute handler.
        IxbHndHelper.exportAttribute(
                ExpImpForLocalIdAttr.class, link, document, exporter);

        EPMDocument note = link.getNote();
        String noteUfid = IxbHndHelper.getUfidString(note, exporter);

        String noteContainerPath = IxbHndHelper.getPathOfContainer(
                note.getContainerReference());

        document.addValue("note/ObjectReference/ufid", noteUfid);
        IxbHndHelper.exportContainerPathAttribute(
                exporter, document, "note/ObjectReference/objectContainerPath", noteContainerPath);

        // The holder must be both federatable and contained, otherwise these casts throw.
        Federatable holder = (Federatable) link.getHolder();
        String holderUfid = IxbHndHelper.getUfidString(holder, exporter);

        String holderContainerPath = IxbHndHelper.getPathOfContainer(
                ((WTContained) holder).getContainerReference());

        document.addValue("noteHolder/ObjectReference/ufid", holderUfid);
        IxbHndHelper.exportContainerPathAttribute(
                exporter, document, "noteHolder/ObjectReference/objectContainerPath", holderContainerPath);

        // The long index is written as text; on import a value such as " 3 " is trimmed and parsed
        // back to 3.
        document.addValue("noteOrderIndex", link.getOrderIndex());

        // The usage id element is written only when set, which is why import treats it as
        // optional.
        if (null != link.getUsageID())
        {
            document.addValue("noteUsageId", link.getUsageID().trim());
        }

        return;
    }

    public Object importObjectAttributes(Object object, IxbElement ixbElement,
            Importer importer) throws WTException
    {
        NoteHolderNoteLink link = (NoteHolderNoteLink) super.importObjectAttributes(
                object, ixbElement, importer);
        // Restoring the id after the inherited import keeps the archived identity on the rebuilt
        // link.
        link = (NoteHolderNoteLink) ArchiveHndHelper.restoreObjectId(
                link, ixbElement, importer);

        try
        {
            String orderIndex = ixbElement.getValue("noteOrderIndex");
            // A missing order index makes trim fail, and a non-numeric one makes parsing fail;
            // both surface as a WTException.
            link.setOrderIndex(Long.valueOf(orderIndex.trim()));

            String usageId = ixbElement.getValue("noteUsageId"); // usageId may be null

            if (null != usageId)
            {
                link.setUsageID(usageId.trim());
            }
        }
        catch (Exception ex)
        {
            throw new WTException(ex);
        }

        return link;
    }

    /**
     * Pairs are returned unchanged, so this bulk update step leaves the links as they are.
     */
    public List<IxbHndHelper.ElementObjectPair> updateObjectsAttributes(
            List<IxbHndHelper.ElementObjectPair> pairs, Importer importer) throws WTException
    {
        return pairs;
    }

    protected void logMissingEndpointsError(Persistable roleA, Persistable roleB)
            throws WTException
    {
        // Only a fixed message key is logged; the two role objects are not included in it.
        LogHelper.userError("75", new Object[0]);

        return;
    }

    protected Object createLinkObject(IxbElement ixbElement, Importer importer,
            Persistable roleA, Persistable roleB) throws WTException
    {
        NoteHolderNoteLink link = null;

        try
        {
            // Role A must be a part and role B a note document; any other type fails the cast and
            // lands in the catch.
            WTPart holderPart = (WTPart) roleA;
            EPMDocument note = (EPMDocument) roleB;

            link = NoteHolderNoteLink.newNoteHolderNoteLink(holderPart, note);
        }
        catch (Exception ex)
        {
            // On failure the object identifiers of both ends go into the log, and null is returned
            // instead of a link.
            String roleAStr = roleA.getPersistInfo().getObjectIdentifier().toString();
            String roleBStr = roleB.getPersistInfo().getObjectIdentifier().toString();

            LogHelper.devExc(ex,
                    "ExpImpForNoteHolderNoteLink: could not create a NoteHolderNoteLink; s1=<"
                            + roleAStr + ">, s2=<" + roleBStr + ">");
        }

        return link;
    }

    protected Class getLinkClass()
    {
        return NoteHolderNoteLink.class;
    }

    protected String getLinkRoleATag()
    {
        return "noteHolder/ObjectReference";
    }

    protected String getLinkRoleBTag()
    {
        return "note/ObjectReference";
    }

    protected Map<IxbElement, Persistable> getRoleAObject(List<IxbElement> ixbElements,
                                                          Importer importer) throws WTException
    {
        // The holder end is looked up as a part master through the role A tag.
        Class expectedClass = WTPartMaster.class;

        return IxbHndHelper.getEndOftheLink(
                ixbElements,
                importer,
                getLinkRoleATag(),
                false,
                expectedClass);
    }

    protected Map<IxbElement, Persistable> getRoleBObject(List<IxbElement> ixbElements,
                                                          Importer importer) throws WTException
    {
        // The note end is looked up as a document master through the role B tag.
        Class expectedClass = EPMDocumentMaster.class;

        return IxbHndHelper.getEndOftheLink(
                ixbElements,
                importer,
                getLinkRoleBTag(),
                false,
                expectedClass);
    }

    /**
     * Storage of the link is tied to both of its roles.
     */
    protected LinkStoreOwnershipType getLinkStoreOwnershipType()
    {
        return LinkStoreOwnershipType.ROLES_BOTH;
    }

    /**
     * Dangling links are accepted for every element, whatever the importer.
     */
    protected boolean isDanglingLinkAllowed(IxbElement element, Importer importer)
    {
        return true;
    }
}
