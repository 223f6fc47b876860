package wt.ixb.epm.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.epm.EPMAuthoringAppType;
import wt.epm.familytable.EPMFamilyTableMaster;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.familytable.EPMSepFamilyTableMaster;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.ixb.handlers.forattributes.ExpImpForContainerPathAttr;
import wt.ixb.handlers.forattributes.ExpImpForDomainFolderAttr;
import wt.ixb.handlers.forattributes.ExpImpForLifecycleAttr;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.handlers.forattributes.ExpImpForUfidAttr;
import wt.ixb.handlers.forattributes.ExpImpForVersionAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

@ExportableType(handlerType="Class", className=EPMSepFamilyTable.class,
		generateCode=false, superClass=ExpImpForVersionedObject.class,
		rootTag="EPMSepFamilyTable")
public class ExpImpForEPMSepFamilyTable extends ExpImpForVersionedObject
{
	private static final EPMLogger logger = EPMLogger.getLogger(ExpImpForEPMSepFamilyTable.class);

	@Override
	protected String getRootTag() {
		return "EPMSepFamilyTable";
	}

	@Override
	protected void exportAttributes(Object object, IxbElement element, Exporter exporter)
		throws WTException
	{
		EPMSepFamilyTable table = (EPMSepFamilyTable)object;
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, table, element, exporter);
		IxbHndHelper.exportAttribute(ExpImpForUfidAttr.class, table, element, exporter);
		IxbHndHelper.exportAttribute(ExpImpForContainerPathAttr.class, table, element, exporter);
		element.addValue("name", table.getName());
		element.addValue("authoringApplication", table.getAuthoringApplication().toString());
		IxbHndHelper.exportAttribute(ExpImpForDomainFolderAttr.class, table, element, exporter);
		IxbHndHelper.exportAttribute(ExpImpForLifecycleAttr.class, table, element, exporter);
		IxbHndHelper.exportAttribute(ExpImpForVersionAttr.class, table, element, exporter);
	}

	@Override
	public String getObjectClassName() {
		return "wt.epm.familytable.EPMSepFamilyTable";
	}

	@Override
	public String getObjectMasterClassName() {
		return "wt.epm.familytable.EPMSepFamilyTableMaster";
	}

	@Override
	public String getMasterKey(Mastered master) throws WTException {
		return (master == null) ? null : ((EPMFamilyTableMaster)master).getName();
	}

	@Override
	protected Map<IxbElement, Mastered> findMasters(List<IxbElement> elements, Importer importer, WTContainerRef ref)
		throws WTException
	{
		Map<IxbElement, Mastered> masters = new HashMap<>();
		for (IxbElement element : elements) {
			QuerySpec query = new QuerySpec(EPMSepFamilyTableMaster.class);
			query.appendWhere(new SearchCondition(EPMSepFamilyTableMaster.class, EPMFamilyTableMaster.NAME, SearchCondition.EQUAL,
					element.getValue("name")), new int[] { 0 });
			query.appendAnd();
			query.appendWhere(new SearchCondition(EPMSepFamilyTableMaster.class, EPMFamilyTableMaster.AUTHORING_APPLICATION,
					SearchCondition.EQUAL, element.getValue("authoringApplication")), new int[] { 0 });
			QueryResult found = PersistenceHelper.manager.find((StatementSpec)query);
			masters.put(element, found.hasMoreElements() ? (Mastered)found.nextElement() : null);
		}
		return masters;
	}

	@Override
	public Object findAmongExistingObjectsInternal(IxbElement element, Importer importer)
		throws WTException
	{
		Mastered master = getMaster(element, importer);
		if (master == null) {
			return null;
		}
		String versionId = element.getValue("versionInfo/versionId");
		String iterationId = element.getValue("versionInfo/iterationId");
		for (QueryResult iterations = VersionControlHelper.service.allIterationsOf(master); iterations.hasMoreElements();) {
			EPMSepFamilyTable table = (EPMSepFamilyTable)iterations.nextElement();
			if (table.getVersionInfo().getIdentifier().getValue().equals(versionId)
					&& table.getIterationInfo().getIdentifier().getValue().equals(iterationId)) {
				return table;
			}
		}
		return null;
	}

	@Override
	public Versioned createNewObject(IxbElement element, Importer importer)
		throws WTException
	{
		EPMSepFamilyTableMaster master = EPMSepFamilyTableMaster.newEPMSepFamilyTableMaster(element.getValue("name"),
				EPMAuthoringAppType.toEPMAuthoringAppType(element.getValue("authoringApplication")));
		return createEmptyObject(element, importer, master);
	}

	@Override
	public Versioned createEmptyObject(IxbElement element, Importer importer, Mastered master)
		throws WTException
	{
		EPMSepFamilyTable table = EPMSepFamilyTable.newEPMSepFamilyTable((EPMFamilyTableMaster)master, null);
		if (!importer.isImportLifeCycleAfterStore()) {
			table = (EPMSepFamilyTable)IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, table, element, importer);
			importer.setLifeCycleAlreadyImported(true);
		}
		printout("createEmptyObject: " + toString(table));
		return (Versioned)IxbHndHelper.importAttribute(ExpImpForVersionAttr.class, table, element, importer);
	}

	@Override
	public Object importObjectAttributes(Object object, IxbElement element, Importer importer)
		throws WTException
	{
		importer.setCurrentObjId(element);
		return IxbHndHelper.importAttribute(ExpImpForDomainFolderAttr.class, object, element, importer);
	}

	@Override
	public Object importObjectAttributesAfterStore(Object object, IxbElement element, Importer importer)
		throws WTException
	{
		if (importer.isImportLifeCycleAfterStore() && !importer.isLifeCycleAlreadyImported()) {
			object = IxbHndHelper.importAttribute(ExpImpForLifecycleAttr.class, object, element, importer);
		}
		object = IxbHndHelper.importAttribute(ExpImpForLocalIdAttr.class, object, element, importer);
		storeObjectsBirthUfid(object, element, importer);
		return object;
	}

	@Override
	public int getImportPriority() throws WTException {
		// After the CAD documents (50): their check out caches the working copies of their family tables.
		return 55;
	}

	@Override
	public String getObjectDisplayID(IxbElement element, Importer importer) throws WTException {
		return element.getTag() + ": " + element.getValue("name") + " " + element.getValue("versionInfo/versionId") + "."
				+ element.getValue("versionInfo/iterationId");
	}

	public static String toString(Object table) {
		return EPMLogHelper.toString(table);
	}

	private static void printout(String msg) {
		logger.debug(msg);
	}
}
