/*
 * Exports and imports the master identity attributes of a versionable change item. On export it
 * writes the organisation id, number, master Ufid information and name into the element; on import
 * it checks and applies master identities in batches through the identity helper.
 */
package wt.change2.ixb.attr;

import java.util.List;

import wt.change2.VersionableChangeItem;
import wt.facade.ixb.IxbElement;
import wt.ixb.handlers.forattributes.ExpImpForOrgIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbIdentityHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.util.WTException;

public class ExpImpForChangeItemMasterAttr extends AttributeExporterImporterTemplate{

	public void exportAttribute(Object handledObject,
			IxbElement ixbElement,
			Exporter exporter ) throws WTException {
		try {
			// A handled object that is not a VersionableChangeItem throws ClassCastException,
			// which the catch below handles like any other failure.
			VersionableChangeItem vci = (VersionableChangeItem) handledObject;

			//export org oid to xml
			IxbHndHelper.exportAttribute(ExpImpForOrgIdAttr.class, handledObject, ixbElement, exporter );
			
			// getNumber is found on the runtime class, so a class without a public getNumber
			// throws NoSuchMethodException.
			ixbElement.addValue("number",
					(String) vci.getClass().getMethod("getNumber").invoke(vci));
			IxbHndHelper.addMasterUfidInfoToExport(vci.getMaster(), ixbElement, exporter);
			ixbElement.addValue("name", vci.getName());
			
		} catch (Exception ex) {
			// Failures are logged, not rethrown, so the element keeps whatever values were added
			// before the failure.
			LogHelper.devExc(ex, "Exception in ExpImpForChangeItemMasterAttr, ob=<" + handledObject + ">");
		}
	}
	
	public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjectPairs,
			Importer importer, ElementImporter handledTypeImporter) 
					throws WTException{
		// The last argument tells the helper whether the importer is a package import.
		IxbIdentityHelper.checkConflictForMasterIdentities(elementObjectPairs, importer, 
			handledTypeImporter, IxbHndHelper.isPackageIX(importer) );
		
	}
	
	public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjectPairs,
			Importer importer ) throws WTException {
		IxbIdentityHelper.importMasterIdentities(elementObjectPairs, importer, 
			IxbHndHelper.isPackageIX(importer) );
		
	}
}
