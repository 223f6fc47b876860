package wt.ixb.handlers.forclasses;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.ixb.automation.registry.ClientRegistryHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

public abstract class _ExpImpForWTMarkUp extends ClassExporterImporterTemplate
{
  public String  className       = "wt.viewmarkup.WTMarkUp";

  protected ClientRegistryHandler clientRegistryHandler = new ClientRegistryHandler();

  private static final Class<?>[] PRE_STORE_ATTRIBUTES = { wt.ufid.Federatable.class, wt.viewmarkup.WTMarkUp.class, wt.viewmarkup.MarkUp.class, wt.admin.DomainAdministered.class, wt.access.AdHocControlled.class, wt.ownership.Ownable.class };

  private static final Class<?>[] POST_STORE_ATTRIBUTES = { wt.fc.Persistable.class, wt.content.ContentHolder.class };

  @Override
  public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> objectIxbElementPairs, Importer imp) throws WTException
  {
    super.importObjectsAttributes(objectIxbElementPairs, imp);

    for (Class<?> attribute : PRE_STORE_ATTRIBUTES) {
      IxbHndHelper.importAttributeBatch(clientRegistryHandler.resolveHandlerName(attribute.getName()), objectIxbElementPairs, imp);
    }
    for (IxbHndHelper.ElementObjectPair elementObjectPair : objectIxbElementPairs) {
      importAttribute(elementObjectPair.object, elementObjectPair.element, imp);
    }
    return objectIxbElementPairs;
  }

  @Override
  public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> objectIxbElementPairs, Importer imp) throws WTException
  {
    super.importObjectsAttributesAfterStore(objectIxbElementPairs, imp);

    for (Class<?> attribute : POST_STORE_ATTRIBUTES) {
      IxbHndHelper.importAttributeBatch(clientRegistryHandler.resolveHandlerName(attribute.getName()), objectIxbElementPairs, imp);
    }
    return objectIxbElementPairs;
  }

  @Override
  public void exportAttributes(Object objet, IxbElement ixbElement, Exporter exporter) throws WTException
  {
    super.exportAttributes(objet, ixbElement, exporter);
    for (Class<?> attribute : PRE_STORE_ATTRIBUTES) {
      IxbHndHelper.exportAttribute(clientRegistryHandler.resolveHandlerName(attribute.getName()), objet, ixbElement, exporter);
    }
    for (Class<?> attribute : POST_STORE_ATTRIBUTES) {
      IxbHndHelper.exportAttribute(clientRegistryHandler.resolveHandlerName(attribute.getName()), objet, ixbElement, exporter);
    }
    exportAttribute(objet, ixbElement, exporter);
  }

  @Override
  public void checkConflicts(List<IxbElement> importPairs, Importer imp) throws WTException
  {
    List<IxbHndHelper.ElementObjectPair> pairs = _findAmongExistingObjects(importPairs, imp);
    for (Class<?> attribute : PRE_STORE_ATTRIBUTES) {
      IxbHndHelper.checkConflictForAttributeBatch(clientRegistryHandler.resolveHandlerName(attribute.getName()), pairs, imp, this);
    }
  }

  @Override
  protected String getRootTag()
  {
    return "WTMarkUp";
  }

  @Override
  public abstract int getImportPriority() throws WTException;

  public void exportAttribute(Object objet, IxbElement ixbElement, Exporter exporter) throws WTException
  {
  }

  public Object importAttribute(Object objet, IxbElement ixbElement, Importer imp) throws WTException
  {
    return objet;
  }
}
