package wt.ixb.handlers.forclasses.attr;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.representation.RepresentationType;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.viewmarkup.DerivationType;
import wt.viewmarkup.DerivedImage;

public abstract class _ExpImpForRepresentationAttr extends AttributeExporterImporterTemplate
{
  @Override
  public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
  {
    DerivedImage img = (DerivedImage) ob;
    addValue(element, "name", img.getName());
    addValue(element, "description", img.getDescription());
    addValue(element, "additionalInfo", img.getAdditionalInfo());
    addValue(element, "CADFormName", img.getCADFormName());
    addValue(element, "CADPartName", img.getCADPartName());
    if (img.getDerivationType() != null)
      element.addValue("derivationType", img.getDerivationType().toString());
    if (img.getRepresentationType() != null)
      element.addValue("representationType", img.getRepresentationType().toString());
    element.addValue("default", img.isDefaultRepresentation());
    element.addValue("outOfDate", img.isOutOfDate());
    element.addValue("hasBoundingBox", img.isHasBoundingBox());
    element.addValue("hasOctree", img.isHasOctree());
  }

  @Override
  public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
  {
    DerivedImage img = (DerivedImage) ob;
    try {
      img.setName(element.getValue("name"));
      img.setDescription(element.getValue("description"));
      img.setAdditionalInfo(element.getValue("additionalInfo"));
      img.setCADFormName(element.getValue("CADFormName"));
      img.setCADPartName(element.getValue("CADPartName"));
      String value = element.getValue("derivationType");
      if (value != null)
        img.setDerivationType(DerivationType.toDerivationType(value));
      value = element.getValue("representationType");
      if (value != null)
        img.setRepresentationType(RepresentationType.toRepresentationType(value));
      img.setDefaultRepresentation(Boolean.parseBoolean(element.getValue("default")));
      img.setOutOfDate(Boolean.parseBoolean(element.getValue("outOfDate")));
      img.setHasBoundingBox(Boolean.parseBoolean(element.getValue("hasBoundingBox")));
      img.setHasOctree(Boolean.parseBoolean(element.getValue("hasOctree")));
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  private static void addValue(IxbElement element, String key, String value) throws WTException
  {
    if (value != null)
      element.addValue(key, value);
  }
}
