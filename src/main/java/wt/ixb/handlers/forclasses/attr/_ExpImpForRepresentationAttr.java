package wt.ixb.handlers.forclasses.attr;

import wt.facade.ixb.IxbElement;
import wt.fc.EnumeratedType;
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
    setName(img, element.getValue("name"), importer, element);
    setDescription(img, element.getValue("description"), importer, element);
    setAdditionalInfo(img, element.getValue("additionalInfo"), importer, element);
    setCADFormName(img, element.getValue("CADFormName"), importer, element);
    setCADPartName(img, element.getValue("CADPartName"), importer, element);
    String value = element.getValue("derivationType");
    if (value != null)
      setDerivationType(img, DerivationType.toDerivationType(value), importer, element);
    value = element.getValue("representationType");
    if (value != null)
      setRepresentationType(img, RepresentationType.toRepresentationType(value), importer, element);
    setDefaultRepresentation(img, Boolean.valueOf(element.getValue("default")), importer, element);
    setOutOfDate(img, Boolean.valueOf(element.getValue("outOfDate")), importer, element);
    setHasBoundingBox(img, Boolean.valueOf(element.getValue("hasBoundingBox")), importer, element);
    setHasOctree(img, Boolean.valueOf(element.getValue("hasOctree")), importer, element);
    return img;
  }

  protected Object setName(DerivedImage img, String name, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setName(name);
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  protected Object setDescription(DerivedImage img, String description, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setDescription(description);
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  protected Object setAdditionalInfo(DerivedImage img, String additionalInfo, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setAdditionalInfo(additionalInfo);
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  protected Object setCADFormName(DerivedImage img, String cadFormName, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setCADFormName(cadFormName);
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  protected Object setCADPartName(DerivedImage img, String cadPartName, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setCADPartName(cadPartName);
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  protected Object setDerivationType(DerivedImage img, EnumeratedType derivationType, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setDerivationType((DerivationType) derivationType);
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  protected Object setRepresentationType(DerivedImage img, EnumeratedType representationType, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setRepresentationType((RepresentationType) representationType);
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  protected Object setDefaultRepresentation(DerivedImage img, Boolean defaultRepresentation, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setDefaultRepresentation(defaultRepresentation != null && defaultRepresentation);
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  protected Object setOutOfDate(DerivedImage img, Boolean outOfDate, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setOutOfDate(outOfDate != null && outOfDate);
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  protected Object setHasBoundingBox(DerivedImage img, Boolean hasBoundingBox, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setHasBoundingBox(hasBoundingBox != null && hasBoundingBox);
    }
    catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return img;
  }

  protected Object setHasOctree(DerivedImage img, Boolean hasOctree, Importer imp, IxbElement elem) throws WTException
  {
    try {
      img.setHasOctree(hasOctree != null && hasOctree);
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
