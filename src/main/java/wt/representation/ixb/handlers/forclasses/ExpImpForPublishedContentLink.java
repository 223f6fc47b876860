/*
 * Exports and imports a published content link, which joins a content holder (role A) to a
 * representable (role B) and carries a representation name and an optional pclID. On export, the
 * attributes and a reference to each end are written as XML values. On import, the two ends are
 * resolved from those same reference tags, a new link is created between them, and then the name
 * and pclID are copied onto it. Links rejected by the inherited ignore check give null at both the
 * creation step and the attribute step.
 */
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
  /**
   * This key is used both to write the pclID on export and to read it back on import, so the two
   * must stay in step.
   */
  private static final String XML_ATTR_PCL_ID = "pclID";

  @Override
  protected String getRootTag(){return "PublishedContentLink";}

  @Override
  protected void exportAttributes(final Object object, final IxbDocument document, final Exporter exporter)
    throws WTException
  {
    final PublishedContentLink pcLink = (PublishedContentLink) object;

    IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, pcLink, document, exporter); // localId attribute

    document.addValue("representationName", pcLink.getRepresentationName());

    String tmpValue;

    // The pclID is optional and is written only when non-null, while representationName is written
    // unconditionally.
    tmpValue = pcLink.getPclID();
    if (tmpValue != null) document.addValue(XML_ATTR_PCL_ID,tmpValue);


    ContentHolder ch = pcLink.getPublishedContentHolder();
    // Each end is referenced by ufid when it is Federatable and by its local object-id image
    // otherwise, so exactly one of the two suffixes is written for each end.
    if (ch instanceof Federatable){
      document.addValue("publishedContentHolder/ObjectReference/ufid", IxbHndHelper.getUfidString((Federatable) ch, exporter));
    } else {
      document.addValue("publishedContentHolder/ObjectReference/localId", IxbHndHelper.getObjectIdImage(ch));
    }

    // The container path is added only for contained holders, whichever id form was chosen above.
    if (ch instanceof WTContained){
      IxbHndHelper.exportContainerPathAttribute(exporter, document,"publishedContentHolder/ObjectReference/objectContainerPath", IxbHndHelper.getPathOfContainer(((WTContained)ch).getContainerReference()));
    }


    Representable rep = pcLink.getRepresentable();
    if (rep instanceof Federatable){
      document.addValue("representable/ObjectReference/ufid", IxbHndHelper.getUfidString((Federatable) rep, exporter));
    } else {
      document.addValue("representable/ObjectReference/localId", IxbHndHelper.getObjectIdImage(rep));
    }

    if (rep instanceof WTContained){
      IxbHndHelper.exportContainerPathAttribute(exporter, document,"representable/ObjectReference/objectContainerPath", IxbHndHelper.getPathOfContainer(((WTContained)rep).getContainerReference()));
    }

  }

  @Override
  protected Object createLinkObject(final IxbElement element, final Importer importer, final Persistable s1, final Persistable s2)
    throws WTException
  {
    // The s1 and s2 arguments are not used to build the link; both ends are resolved again from
    // the element through the role tags, and s1 and s2 only reach the missing-endpoint logger.
    if (!isLinkIgnored(element,importer)){
      Persistable roleA = getRoleAObject(element, importer);
      Persistable roleB = getRoleBObject(element, importer);

      if (roleA == null || roleB == null) logMissingEndpointsError(s1, s2);

      try {
        // Role A must be a ContentHolder and role B a Representable; a creation failure is logged,
        // and the method falls through to return null.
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
  public Object importObjectAttributes(final Object object, final IxbElement element, final Importer importer)
    throws WTException
  {
    // Returns null for ignored links, matching createLinkObject, so no attributes are set on them.
    if (isLinkIgnored(element,importer)) return null;

    String representationName, pclId;

    representationName = element.getValue("representationName");
    pclId = element.getValue(XML_ATTR_PCL_ID);

    PublishedContentLink pcLink = (PublishedContentLink) object;

    // A veto from either setter is rethrown to the caller as a WTException.
    try {
      pcLink.setRepresentationName(representationName);
      pcLink.setPclID(pclId);
    } catch (WTPropertyVetoException e) {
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
    // These tags must be the prefixes of the paths exportAttributes writes: for example, it writes
    // "publishedContentHolder/ObjectReference/ufid", and getRoleAObject looks the end up under
    // "publishedContentHolder/ObjectReference".
    return "publishedContentHolder/ObjectReference";
  }

  @Override
  protected String getLinkRoleBTag(){
    return "representable/ObjectReference";
  }

  @Override
  protected Persistable getRoleAObject(final IxbElement element, final Importer importer)
    throws WTException
  {
    return IxbHndHelper.getEndOftheLink(element,importer,getLinkRoleATag(), false,null);
  }

  @Override
  protected Persistable getRoleBObject(final IxbElement element, final Importer importer)
    throws WTException
  {
    return IxbHndHelper.getEndOftheLink(element,importer,getLinkRoleBTag(), false,null);
  }

  @Override
  protected void logMissingEndpointsError(final Persistable s1, final Persistable s2)
    throws WTException
  {
    // The endpoints passed in are not part of the message; only the fixed message key is logged.
    LogHelper.userError("170", new Object[0]); // Missing endpoint, cannot create a link.
  }

  @Override
  protected LinkStoreOwnershipType getLinkStoreOwnershipType(){
    return LinkStoreOwnershipType.ROLES_BOTH;
  }

}
