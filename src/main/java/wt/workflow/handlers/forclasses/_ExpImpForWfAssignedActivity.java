package wt.workflow.handlers.forclasses;

import java.util.List;

import wt.facade.ixb.IxbElement;
import wt.ixb.automation.registry.ClientRegistryHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

/**
 * Exporter and Importer template for the class " wt.workflow.work.WfAssignedActivity" .<br>
 */
public abstract class _ExpImpForWfAssignedActivity extends ClassExporterImporterTemplate
{
  /**
   * The class name.
   */
  public String  className       = "wt.workflow.work.WfAssignedActivity";

  /**
   * The client registry handler.
   */
  protected ClientRegistryHandler clientRegistryHandler = new ClientRegistryHandler();

  /**
   * Import objects attributes.
   *
   * @param objectIxbElementPairs the list of [Object, IxbElement] pairs.
   * @param imp the importer.
   * @return the [Object, IxbElement] list of the result of import.
   */
  @Override
  public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(List<IxbHndHelper.ElementObjectPair> objectIxbElementPairs, Importer imp) throws WTException
  {
    super.importObjectsAttributes(objectIxbElementPairs, imp);

    for (IxbHndHelper.ElementObjectPair elementObjectPair : objectIxbElementPairs) {
      importAttribute(elementObjectPair.object, elementObjectPair.element, imp);
    }
    return objectIxbElementPairs;
  }

  /**
   * Import objects attributes after objects storage.
   *
   * @param objectIxbElementPairs the list of [Object, IxbElement] pairs.
   * @param imp the importer.
   * @return the [Object, IxbElement] list of the result of import.
   */
  @Override
  public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(List<IxbHndHelper.ElementObjectPair> objectIxbElementPairs, Importer imp) throws WTException
  {
    super.importObjectsAttributesAfterStore(objectIxbElementPairs, imp);

    return objectIxbElementPairs;
  }

  /**
   * Export object specific attributes.
   *
   * @param objet the Object.
   * @param ixbElement the IxbElement corresponding to the Object.
   * @param exporter the exporter.
   */
  @Override
  public void exportAttributes(Object objet, IxbElement ixbElement, Exporter exporter) throws WTException
  {
    super.exportAttributes(objet, ixbElement, exporter);
    exportAttribute(objet, ixbElement, exporter);
  }

  /**
   * Identity check conflicts.
   *
   * @param importPairs the list of IxbElement.
   * @param imp the importer.
   */
  @Override
  public void checkConflicts(List<IxbElement> importPairs, Importer imp) throws WTException
  {
    _findAmongExistingObjects(importPairs, imp);
  }

  /**
   * Export the root tag for the class.
   *
   * @return the root tag.
   */
  @Override
  protected String getRootTag()
  {
    return "LWWfAssignedActivity";
  }

  /**
   *  Get import handler priority, to implement.
   *
   */
  @Override
  public abstract int getImportPriority() throws WTException;

  /**
   * Export specific attribute, default implementation is empty. To override.
   */
  public void exportAttribute(Object objet, IxbElement ixbElement, Exporter exporter) throws WTException
  {
  }
  /**
   * Import specific attribute, default implementation is empty. To override.
   */
  public Object importAttribute(Object objet, IxbElement ixbElement, Importer imp) throws WTException
  {
    return objet;
  }
}
