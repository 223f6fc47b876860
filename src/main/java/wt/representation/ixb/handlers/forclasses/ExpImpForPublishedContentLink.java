package wt.representation.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.content.ContentHolder;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.representation.PublishedContentLink;
import wt.representation.Representable;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@ExportableType(handlerType="Class", className=PublishedContentLink.class, generateCode=false, superClass=wt.ixb.publicforhandlers.ExpImpForLinkObject.class, rootTag="PublishedContentLink")
public class ExpImpForPublishedContentLink
  extends _ExpImpForPublishedContentLink
{
  private static final String XML_ATTR_PCL_ID = "pclID";

  @Override
  protected String getRootTag(){return "PublishedContentLink";}

  @Override
  protected void exportAttributes(final Object paramObject, final IxbDocument paramIxbDocument, final Exporter paramExporter)
    throws WTException
  {
    final PublishedContentLink pcLink = (PublishedContentLink) paramObject;

    // The localId attribute is exported first so the link can be matched on import.
    IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, pcLink, paramIxbDocument, paramExporter); // localId attribute

    paramIxbDocument.addValue("representationName", pcLink.getRepresentationName());

    String tmpValue;

    tmpValue = pcLink.getPclID();
    // pclID is written only when set; on import a missing value is read back and set as whatever
    // getValue returns for it.
    if (tmpValue != null) paramIxbDocument.addValue(XML_ATTR_PCL_ID,tmpValue);


    ContentHolder ch = pcLink.getPublishedContentHolder();
    // Each end is referenced by ufid when federatable, otherwise by local object id; the tag paths
    // must match getLinkRoleATag and getLinkRoleBTag.
    if (ch instanceof Federatable){
      paramIxbDocument.addValue("publishedContentHolder/ObjectReference/ufid", IxbHndHelper.getUfidString((Federatable) ch, paramExporter));
    } else {
      paramIxbDocument.addValue("publishedContentHolder/ObjectReference/localId", IxbHndHelper.getObjectIdImage(ch));
    }

    // The container path is exported only for contained ends, to help locate the end on import.
    if (ch instanceof WTContained){
      IxbHndHelper.exportContainerPathAttribute(paramExporter, paramIxbDocument,"publishedContentHolder/ObjectReference/objectContainerPath", IxbHndHelper.getPathOfContainer(((WTContained)ch).getContainerReference()));
    }


    Representable rep = pcLink.getRepresentable();
    if (rep instanceof Federatable){
      paramIxbDocument.addValue("representable/ObjectReference/ufid", IxbHndHelper.getUfidString((Federatable) rep, paramExporter));
    } else {
      paramIxbDocument.addValue("representable/ObjectReference/localId", IxbHndHelper.getObjectIdImage(rep));
    }

    if (rep instanceof WTContained){
      IxbHndHelper.exportContainerPathAttribute(paramExporter, paramIxbDocument,"representable/ObjectReference/objectContainerPath", IxbHndHelper.getPathOfContainer(((WTContained)rep).getContainerReference()));
    }

  }

  @Override
  protected Object createLinkObject(final IxbElement paramIxbElement, final Importer paramImporter, final Persistable s1, final Persistable s2)
    throws WTException
  {
    if (!isLinkIgnored(paramIxbElement,paramImporter)){
      Persistable roleA = getRoleAObject(paramIxbElement, paramImporter);
      Persistable roleB = getRoleBObject(paramIxbElement, paramImporter);

      // A missing end is only logged; execution continues, so a null end then reaches the factory
      // or the catch block below.
      if (roleA == null || roleB == null) logMissingEndpointsError(s1, s2);

      try {
        // Role A is the content holder and role B the representable, matching the tags returned by
        // getLinkRoleATag and getLinkRoleBTag.
        return PublishedContentLink.newPublishedContentLink((ContentHolder)roleA,(Representable)roleB);
      } catch (Exception e) {
        String ooid1 = roleA.getPersistInfo().getObjectIdentifier().toString();
        String ooid2 = roleB.getPersistInfo().getObjectIdentifier().toString();
        LogHelper.devExc(e, "ExpImpPublishedContentLink: could not create a PublishedContentLink; s1=<"+ooid1+">, s2=<"+ooid2+">");
      }
    }
    return null;
  }

  @Override
  public Object importObjectAttributes(final Object paramObject, final IxbElement paramIxbElement, final Importer paramImporter)
    throws WTException
  {
    // Ignored links return null so no attributes are applied.
    if (isLinkIgnored(paramIxbElement,paramImporter)) return null;

    String tmpStrA1, tmpStrA2;

    tmpStrA1 = paramIxbElement.getValue("representationName");
    tmpStrA2 = paramIxbElement.getValue(XML_ATTR_PCL_ID);

    PublishedContentLink pcLink = (PublishedContentLink) paramObject;

    try {
      pcLink.setRepresentationName(tmpStrA1);
      pcLink.setPclID(tmpStrA2);
    } catch (WTPropertyVetoException e) {
      // Veto exceptions from the setters are rethrown wrapped, aborting the import of this link.
      throw new WTException(e);
    }
    return pcLink;
  }

  @Override
  protected Class getLinkClass()
  {
    return PublishedContentLink.class;
  }

  @Override
  protected String getLinkRoleATag(){
    return "publishedContentHolder/ObjectReference";
  }

  @Override
  protected String getLinkRoleBTag(){
    return "representable/ObjectReference";
  }

  @Override
  protected Persistable getRoleAObject(final IxbElement paramIxbElement, final Importer paramImporter)
    throws WTException
  {
    return IxbHndHelper.getEndOftheLink(paramIxbElement,paramImporter,getLinkRoleATag(), false,null);
  }

  @Override
  protected Persistable getRoleBObject(final IxbElement paramIxbElement, final Importer paramImporter)
    throws WTException
  {
    return IxbHndHelper.getEndOftheLink(paramIxbElement,paramImporter,getLinkRoleBTag(), false,null);
  }

  @Override
  protected void logMissingEndpointsError(final Persistable s1, final Persistable s2)
    throws WTException
  {
    // The message is looked up by key with no arguments, so s1 and s2 are not reported.
    LogHelper.userError("170", new Object[0]); // Missing endpoint, cannot create a link.
  }

  @Override
  protected LinkStoreOwnershipType getLinkStoreOwnershipType(){
    // The link is stored only when both role objects are available.
    return LinkStoreOwnershipType.ROLES_BOTH;
  }

}
