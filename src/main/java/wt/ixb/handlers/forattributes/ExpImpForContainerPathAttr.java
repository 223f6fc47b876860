package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

/**
 * This class exports path of the objects based on the WTCollection passed to it.
 */
@ExportableType(handlerType="Attribute", className=WTContained.class, generateCode=false)
public class ExpImpForContainerPathAttr 
extends _ExpImpForContainerPathAttr {

	/**
	 * Writes one "objectContainerPath" value per object and registers it as a common attribute
	 * under this handler's class name.
	 */
	@Override
	public void exportAttribute(Object ob , IxbElement element,
			Exporter exporter) throws WTException {
		WTContained wtContained = (WTContained) ob;
		String containerPath = null;
                WTContainerRef containerRef = wtContained.getContainerReference();
                // Without access the real path is never written; the fixed placeholder text is
                // exported in its place.
                if (!IxbHndHelper.hasAccess(containerRef, exporter)) {
                    containerPath = "(Secured information)";
                } else {
                    containerPath = IxbHndHelper.getPathOfContainer(containerRef);
                }

		IxbElement containerPathIxbElt = element.addValue("objectContainerPath", containerPath);
		exporter.addCommonAttribute(this.getClass().getName(), containerPathIxbElt);
	}

	
	@Override
	public Object importAttribute(Object ob, IxbElement element,
								  Importer importer) throws WTException {
		// Import leaves the object unchanged; the container path is only carried for export.
		return ob;

	}


	/**
	 * Prepare for export takes the WTCollection contained by the exporter, that represent the objects to be exported.
	 * The strategy here is to create a hash map, with one entry for each ObjectReference.
	 * The values is a list of the container paths each object needs.
	 */
	@Override
	public void prepareAttributeForExport(WTCollection objects,
										  Exporter exporter) throws WTException {
		
		// Without a delta manager there are no delta objects to read, so nothing is registered.
		if (exporter.getDeltaManager() == null) {
			/**
			 * If there is no delta manager, there is nothing to do here, so return.
			 */
			return;
		}
		
		/**
		 * We'll put one entry in for each ObjectReference with a list of paths
		 */
		WTKeyedMap paths = new WTKeyedHashMap();

		/**
		 * getDeltaObjectsToBeExported() gets list of ObjectReferences for the objects to be exported.
		 * That's all we need, since what we will export is the container path, not necessarily actual
		 * information about the object itself.
		 * Loop through all the ObjectReferences to be exported
		 */
		for (ObjectReference oref : (Iterable<ObjectReference>) exporter.getDeltaObjectsToBeExported()) {
			/**
			 * Create an empty list to hold the path that this objects container needs
			 * until we know that is what we need.
			 */
			WTArrayList path = new WTArrayList();
			/**
			 * Get the Persistable.
			 */
			Persistable p = (Persistable) oref.getObject();
			/**
			 * Only objects that live in a container are processed.
			 */
			if (p instanceof WTContained) {
				// Each map entry holds a one-element list containing only this object's container
				// reference.
				WTContainerRef wtcref = ((WTContained) p).getContainerReference();
				/**
				 * The container reference may be null; only a non-null one is registered.
				 */
				if (wtcref != null) {
					/**
					 * Add the container to the paths.
					 */
					path.add(wtcref);
					// Objects that are not contained, or have no container, get no entry at all.
					paths.put(oref, path);
				}
			}
		}

		/**
		 * Call the API that handles the exporter information about objects needed by each object. In this case
		 * all we pass is the Container path.
		 */
		IxbHndHelper.registerEmbeddedObjects(exporter, paths);
		
	}
}
