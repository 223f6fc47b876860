/*
 * Exports objects from a container into a jar archive, and imports such archives back into a
 * container, including shared team definitions. The export paths first gather objects, either from
 * generators and filters or from a set the caller supplies. They trim that set with filterObjects,
 * then drive an Exporter one object at a time inside a single transaction. Ad hoc ACLs and the
 * folder structure come next, and the export and the jar are finalized before commit; any failure
 * rolls the transaction back. Import reads the jar in two passes and records old-to-new
 * identifiers in instance state that getOldOIDToNewOIDMap exposes. Keys placed in the exporter's
 * or importer's general context and in the method context steer much of this behaviour.
 */
package wt.ixb.handlers.netmarkets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AdHocControlled;
import wt.doc.WTDocument;
import wt.enterprise.EnterpriseHelper;
import wt.epm.EPMDocument;
import wt.events.summary.CopySummaryEvent;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.container.ix.TemplateFilterExportHolder;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.SharedContainerMap;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamReference;
import wt.inf.team.ix.SharedTeamDefIXHandler;
import wt.inf.template.TemplateFilterHelper;
import wt.inf.template.TemplateFilterInfo;
import wt.ixb.clientAccess.IXBJarReader;
import wt.ixb.objectset.ObjectSetFilter;
import wt.ixb.objectset.ObjectSetGenerator;
import wt.ixb.objectset.ObjectSetHelper;
import wt.ixb.objectset.handlers.navigator.FolderNavigator;
import wt.ixb.publicforapps.ApplicationExportHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.tuner.Tuner;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.ProjMgmtHelper;
import wt.projmgmt.execution.ProjectPlan;
import wt.session.SessionServerHelper;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * The only per-instance state is the identifier map filled by doImport, so one instance can run
 * several exports; that map keeps growing across imports on the same instance.
 */
public class IXServiceClone {

	/**
	 * Prefix used in the second import pass to match jar entry names: the prefix, a hyphen, a tag
	 * such as SharedTeamDef, then another hyphen.
	 */
	private static final String NAME_IS_TAG = "TAG";

	/**
	 * Resource bundle name passed with NMIxResources keys, both for progress feedback and for
	 * WTException messages.
	 */
	private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";

	/**
	 * Generator name handed to NmIXExportParameters during folder exports to expand each WTPart or
	 * EPMDocument into a sub object set.
	 */
	private static final String EPM_NAVIGATOR = "productStructureNavigatorWithEPM";

	/**
	 * Empty argument array for resource messages that take no parameters.
	 */
	private static final Object[] DEF_PARAMS = new Object[]{};

	/**
	 * type of objects we exclude from export
	 */
	private static final Class TYPE_DEF_CLASS;

	/**
	 * Loaded together with TYPE_DEF_CLASS. isTypeDefinition compares an object's exact class with
	 * both, so objects of either class are skipped when exporting folder sub objects.
	 */
	private static final Class TYPE_DEF_MASTER_CLASS;

	/**
	 * init links to object types we filter out from export
	 */
	static {
		// Both classes are looked up by name. If either is missing, the error is printed and
		// rethrown as ExceptionInInitializerError, so this class fails to load instead of running
		// with a null type.
		try {
			TYPE_DEF_CLASS = Class.forName("com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition");
			TYPE_DEF_MASTER_CLASS = Class.forName("com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinitionMaster");
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Old-to-new identifier pairs recorded by doImport: one pair for each project node, plus, when
	 * saving as a new project, one for each copied part and EPM document. Nothing here clears the
	 * map, and getOldOIDToNewOIDMap hands out this same instance.
	 */
	private Map<ObjectIdentifier, ObjectIdentifier> oldOIDToNewOIDMap = new HashMap<ObjectIdentifier, ObjectIdentifier>();


	/**
	 * Excludes from a set of objects all those, whose current container differs from defined container ref
	 * (except shares) or which are not the latest iteration. Removes links to objects that are excluded from export.
	 * @param objs
	 * @param containerRef
	 * @return
	 * @throws WTException
	 */
	public Set filterObjects (Set objs, WTContainerRef containerRef)
		throws WTException	{
		// Changes the given set in place and returns it. The first loop sorts objects into three
		// groups: contained objects other than teams and container maps are tested against the
		// container, shared objects and their masters go into sh, and links go into ln for the
		// second loop.
		if (NMImportProperties.VERBOSE)	System.out.println("=> filterObjs: " + containerRef + ", objs:" + showObjs(objs));

		// exc lists the objects to remove. Each set element enters it at most once, so the size
		// comparison below equals "everything was excluded".
		List exc = new ArrayList();
		WTCollection sh = new WTArrayList();
		WTCollection ln = new WTArrayList();

		Iterator itr = objs.iterator();
		Object obj;
		while (itr.hasNext()) {
			obj = itr.next();
			if (NMImportProperties.VERBOSE)	System.out.println("   obj = " + getOid(obj));

			if (obj instanceof WTContained && !(obj instanceof ContainerTeam) && !(obj instanceof SharedContainerMap)) {
				WTContainerRef currentRef = ((WTContained)obj).getContainerReference();
				if (NMImportProperties.VERBOSE)	System.out.println("      current container = " + getOid(currentRef));

				boolean isShare = isShared(obj, containerRef);
				if (isShare) {
					sh.add(obj);
					// The master is recorded as well, so a link that points at the master of a
					// shared iteration is not dropped in the second loop.
					if (obj instanceof Iterated) sh.add(((Iterated)obj).getMaster());
				}
				// Example for containerRef C: an unshared document living in container D is
				// excluded. The same document living in C but at an older iteration is excluded
				// too. A document from D that is shared to C stays, provided it is the latest
				// iteration.
				if (!currentRef.equals(containerRef) && !isShare)	exc.add(obj);
				else	if (obj instanceof Iterated && !VersionControlHelper.isLatestIteration((Iterated)obj)) exc.add(obj);
			} else	if (obj instanceof ObjectToObjectLink) ln.add(obj);
		}

		boolean doAdd;
		// Second loop: a link is excluded when any contained end sits in another container without
		// being shared, or is itself excluded. Ends that are not WTContained never cause
		// exclusion.
		itr = ln.persistableIterator();
		while (itr.hasNext()) {
			obj = itr.next();
			if (NMImportProperties.VERBOSE)	System.out.println("   link = " + getOid(obj));

			doAdd = false;
			// getAllObjects returns every end of the link. One failing end is enough, so the scan
			// breaks on the first hit.
			Object[] all = ((ObjectToObjectLink)obj).getAllObjects();
			for (int i=0; i<all.length; i++) {
				if (NMImportProperties.VERBOSE)	System.out.println("   all objs[" + i + "] = " + getOid(all[i]));

				if (all[i] instanceof WTContained) {
					if (!( ((WTContained)all[i]).getContainerReference().equals(containerRef) || sh.contains(all[i]) )) {
						doAdd = true;
						break;
					} else	if (exc.contains(all[i])) {
						doAdd = true;
						break;
					}
				}
			}

			if (doAdd) exc.add(obj);
		}

		// Example: objs {A latest in C, B older iteration, link L from A to an unshared X in D}
		// gives exc {B, L}, leaving {A}. Had objs been just {B, L}, every element would be
		// excluded and NOTHING_TO_EXPORT would be thrown.
		if (exc.size() == objs.size())	throw new WTException(_rb, NMIxResources.NOTHING_TO_EXPORT, DEF_PARAMS);

		// Removal waits until both loops finish, so the link checks above still see the full exc
		// list and the set is not changed while iterated.
		if (exc.size() > 0) {
			for (Iterator eitr = exc.iterator(); eitr.hasNext(); ) {
				objs.remove(eitr.next());
			}
		}

		if (NMImportProperties.VERBOSE)	System.out.println("   filterObjs - OUT:" + showObjs(objs));
		return objs;
	}

	/**
	 * Creates the Exporter instance
	 * @param expHandler
	 * @param param
	 * @return
	 * @throws WTException
	 */
	protected Exporter getExporter (ExportHandler expHandler, NmIXExportParameters param)
		throws WTException	{
		// Overridable hook. The exporter writes through expHandler for the source container, using
		// the standard DTD and the parameter's mapping rules.
		return IxbHelper.newExporter(expHandler, param.getSourceContainerRef(), IxbHelper.STANDARD_DTD, param.getMappingRules());
	}

	/**
	 * Method for control of export process' proceeding. Default behaviour is to export all defined objects.
	 * @return
	 * @throws wt.util.WTException
	 */
	protected boolean isValidToProceed ()
		throws WTException
	{ return true; }

	/**
	 * Invokes export with settings from NMIxExportParameters
	 * @param param NMIxExportParameters
	 * @return File - jar archive
	 * @throws WTException
	 */
	public File doExport (NmIXExportParameters param)
		throws WTException	{
		// The path runs as follows: build the object set from generators and filters, add shared
		// folder contents and managed-project preferences, filter it, then export inside a
		// transaction. Any exception ends in the outer catch, which closes the log environment
		// before rethrowing.
		if (NMImportProperties.VERBOSE)	System.out.println("=> IXServiceClone.doExport");

		// The handler collects exported documents in the temporary file area and produces the jar.
		// The boolean from startIxbLogEnvironment is handed back to finishIxbLogEnvironment on
		// both the normal and the error exit.
		ExportHandler expHandler = new ExportHandler(param.getTmpFile());
		boolean hasLog = LogHelper.startIxbLogEnvironment(expHandler);
		boolean doPreferences = false;

		try{
			LogHelper.userLog("27");
			ObjectSetGenerator[] gens = param.getGenerators();
			ObjectSetFilter[] fils = param.getFilters();
			if (NMImportProperties.VERBOSE)	System.out.println("   # filters = " + fils.length);

			Set objs = new HashSet();
			// Generators and generator strings are read with the same index, so the two arrays
			// from param must have equal length. Results of all generators merge into one HashSet,
			// which collapses duplicates.
			for (int i=0; i<gens.length; i++)	{
				Set n = ObjectSetHelper.computeObjectSetForGeneratorAndFilters(gens[i], fils, param.getSourceContainerRef());
				if (NMImportProperties.VERBOSE)	System.out.println("   generator = " + gens[i] + ", objects: " + showObjs(n));
				objs.addAll(n);

				// For folder exports driven by a folder navigator, parts, documents and EPM
				// documents shared into the top-level folder are added too. filterObjects later
				// keeps objects for which isSharedTo the source container holds, even when they
				// live elsewhere.
				if (param.isFolder() && gens[i] instanceof FolderNavigator)	{
					Persistable topLevelObject = ((FolderNavigator)gens[i]).getTopLevelObject();
					if (topLevelObject instanceof Folder&&topLevelObject != null) {
						Folder fold = (Folder)topLevelObject;
						if (NMImportProperties.VERBOSE)	System.out.println("     adding shares for folder " + fold.getName());

						Class[] tmp = new Class[] {WTPart.class, WTDocument.class, EPMDocument.class};
						WTCollection shd = DataSharingHelper.service.getSharedFolderContents(fold, null, tmp);
						if (NMImportProperties.VERBOSE)	System.out.println("    shares: " + showObjs(shd));

						objs.addAll(shd.persistableCollection());
					}
				}

				//////// Check for preferences in case of managedProject ////////
				if (param.getGeneratorStrings()[i].equals("managedProject"))	{
					// A managedProject generator pulls the container's preference objects into the
					// set. It also turns on the export of filtered templates before any object is
					// written.
					doPreferences = true;
					QueryResult qr = PreferenceInstanceIXHandler.findPreferences(param.getSourceContainerRef());
					// The query result is read by size with nextElement, so it is consumed exactly
					// once.
					for (int j=0; j<qr.size(); j++)	{
						objs.add(qr.nextElement());
					}
				}
			}
			LogHelper.userLog("29", Integer.toString(objs.size()));

			LogHelper.userLog("30");
			// cnt is the total shown in progress feedback. It is taken here and then adjusted as
			// objects are skipped or expanded.
			int cnt = objs.size();
			// filterObjects removes excluded objects from objs itself. It throws NOTHING_TO_EXPORT
			// when nothing would be left.
			Set orderedObj = filterObjects(objs, param.getSourceContainerRef());

			// Commit happens only after the jar is finalized. The finally block rolls back
			// whenever tx is still non-null, which is the case on any exception.
			Transaction tx = new Transaction();
			try {
				tx.start();

				// The summary event context added here is removed in the finally block on every
				// exit.
				IxbHelper.addSummaryEventContext();

				Exporter exp = getExporter(expHandler, param);
				// Entries put into generalContext are visible to the handlers the exporter calls
				// during this run.
				exp.generalContext.put("doDeliverables", true);
				exp.setContentFilter(param.getContentFilter());
				if (NMImportProperties.VERBOSE)	System.out.println("   exporter class: " + exp.getClass().getName());

				// Turns on DO_DATES in the exporter when the method context carries that key.
				setArchiveMode(exp);
				//Set to hold ids of already exported objects
				Set exported = new HashSet();
				// The set holds OID strings and is shared through the context, so handlers reached
				// through the exporter can see what has been written.
				exp.generalContext.put("AlreadyExported", exported);

				List adhocObjs = new ArrayList();

				// Filtered template information is exported first, before any object, but only
				// when a managedProject generator was used.
				if (doPreferences)	{
					TemplateFilterInfo[] templates = TemplateFilterHelper.getFilteredTemplates(param.getSourceContainerRef().getReferencedContainer());
					TemplateFilterExportHolder tefh = new TemplateFilterExportHolder(templates);
					exp.doExport(tefh);
				}

				long totalCnt = 0;
				for (Iterator itr = orderedObj.iterator(); itr.hasNext(); ) {
					// Checked before each object so a subclass can stop a long export.
					// IXInterruptException leaves through the finally block, which rolls the
					// transaction back.
					if (!isValidToProceed())	{
						throw new IXInterruptException();
					}

					Persistable p = (Persistable)itr.next();
					if (NMImportProperties.VERBOSE)	System.out.println("   ...persistable = " + getOid(p));

					// Container objects are not exported here; cnt drops by one for each.
					if (p instanceof WTContainer) {
						cnt--;
						continue;
					}

					// In folder exports, a part or EPM document is replaced by the EPM navigator's
					// result rooted at it, and the object itself is exported only if that result
					// contains it. Example: cnt 3 with a part whose sub result has 4 objects gives
					// 3+4=7. If one of those was already exported, cnt ends at 6.
					if (param.isFolder() && (p instanceof WTPart || p instanceof EPMDocument))	{
						NmIXExportParameters tmpIXParams = NmIXExportParameters.newNmIXExportParameters(param.getSourceContainerRef(), param.getTmpFile(), EPM_NAVIGATOR, p);
						Set subObjs = ObjectSetHelper.computeObjectSetForGeneratorAndFilters(tmpIXParams.getGenerators()[0], tmpIXParams.getFilters(), tmpIXParams.getSourceContainerRef());
						if (NMImportProperties.VERBOSE)	System.out.println("   obj = " + getOid(p) + ", sub result: " + showObjs(subObjs));

						cnt = cnt + subObjs.size();
						for (Iterator sitr = subObjs.iterator(); sitr.hasNext(); ) {
							Persistable sub = (Persistable)sitr.next();
							String subOid = sub.getPersistInfo().getObjectIdentifier().toString();
							// Already exported objects and folders are skipped and taken off the
							// total.
							if (exported.contains(subOid) || sub instanceof Folder) {
								cnt--;
								continue;
							}

							if (NMImportProperties.VERBOSE)	System.out.println("   exporting sub obj = " + subOid);
							// Ad hoc controlled objects are collected for the single ACL document
							// written after the object loop.
							if (sub instanceof AdHocControlled)	adhocObjs.add(sub);
							if (isTypeDefinition(sub)) {
								cnt--;
								continue;
							} else	exp.doExport(sub);
							totalCnt++;
							ProjectIXUtils.postExportFeedback(_rb, NMIxResources.EXPORTED_N_OF_M_OBJECTS, new Object[]{new Long(totalCnt), new Integer(cnt)});
							// The sub object's OID is recorded only after its export call has
							// returned.
							exported.add(subOid);
						}
					} else {
						// The string form of the persistent identifier is the key checked against
						// and stored in exported.
						String oid = getOid(p).toString();
						if (exported.contains(oid)) {
							cnt--;
							continue;
						}

						if (NMImportProperties.VERBOSE)	System.out.println("      exporting obj: " + oid);
						if (p instanceof AdHocControlled)	adhocObjs.add(p);

						// A team is not passed to the exporter as is. The container's shared team,
						// if there is one, is exported first; then a TeamExportHolder carries
						// every role with its principals.
						if (!(p instanceof ContainerTeam)) {
							exp.doExport(p);
							totalCnt++;
						} else {
							// Export the shared team and the roles with their members
							WTContainer container = (WTContainer)param.getSourceContainerRef().getObject();
							if (container instanceof ContainerTeamManaged) {
								ContainerTeamReference ref = ((ContainerTeamManaged)container).getContainerTeamManagedInfo().getSharedTeamId();
								if (ref != null) {
									// Access enforcement is switched off only while exporting the
									// shared team. The previous setting is restored in finally,
									// even if the export throws.
									boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
									try {
										exp.doExport((ContainerTeam)ref.getObject());
									} finally {
										SessionServerHelper.manager.setAccessEnforced(enforce);
									}
								}
							}

							ContainerTeam cteam = (ContainerTeam)p;
							List roles = cteam.getRoles();
							TeamExportHolder teamHolder = new TeamExportHolder();
							for (int rolei = 0, count = roles.size(); rolei < count; rolei++) {
								Role role = (Role)roles.get(rolei);
								// getAllPrincipalsForTarget supplies each role's principals, so
								// membership is written along with the roles.
								teamHolder.addMembersToRole(role, cteam.getAllPrincipalsForTarget(role));
							}
							exp.doExport(teamHolder);
						}

						ProjectIXUtils.postExportFeedback(_rb, NMIxResources.EXPORTED_N_OF_M_OBJECTS, new Object[]{new Long(totalCnt), new Integer(cnt)});
						// Recorded after export, so the same object met again later in the set is
						// skipped and not counted twice.
						exported.add(oid);
					}
				}

				// All collected ad hoc controlled objects go into one ACL document, framed by
				// start and end feedback messages.
				if (adhocObjs.size() > 0) {
					ProjectIXUtils.postExportFeedback(_rb, NMIxResources.EXPORTING_AD_HOCS);
					exportAdHocAcls(adhocObjs, exp);
					ProjectIXUtils.postExportFeedback(_rb, NMIxResources.DONE_EXPORTING_AD_HOCS);
				}

				// The folder structure is written last, driven by the generator strings and their
				// matching parameter strings.
				if (param.isDoFolders())	{
					exportFolderStructure(param.getGeneratorStrings(), param.getGenParamStrings(), exp);
				}

				// Fails with NOTHING_TO_EXPORT when no object was counted or the handler's export
				// list is empty. The throw happens before commit, so the finally block rolls back.
				if (totalCnt == 0 || expHandler.getExportList().size() == 0)
					throw new WTException(_rb, NMIxResources.NOTHING_TO_EXPORT, DEF_PARAMS);

				// finalizeExport must run before finalizeJar, and both before commit, so a failure
				// while writing the jar also undoes the transaction.
				exp.finalizeExport();
				LogHelper.userLog("31");

				expHandler.finalizeJar();
				tx.commit();
				tx = null;
			} finally {
				IxbHelper.removeSummaryEventContext();
				try{
					// Cleanup errors are swallowed so they cannot replace the original exception
					// or block the rollback that follows.
					expHandler.cleanTempDir();
				}catch(WTException e){}

				if (tx != null) {
					tx.rollback();
					tx = null;
				}
			}

			if (NMImportProperties.VERBOSE)	System.out.println("   IXServiceClone.doExport - OUT");
			LogHelper.finishIxbLogEnvironment(hasLog);
			// Returns the jar built by finalizeJar, or null when the handler holds none.
			return expHandler != null && expHandler.getJarFile() != null ? expHandler.getJarFile() : null;
		} catch(Exception ex){
			LogHelper.finishIxbLogEnvironment(hasLog);
			if(ex instanceof WTException) throw (WTException)ex;
			throw new WTException(ex);
		}
	}

	/**
	 * Exports folder structure of the default cabinet (managed project) or of the folders that have been defined as generators.
	 * @param generator
	 * @param genParams
	 * @param exp
	 * @throws wt.util.WTException
	 */
	private void exportFolderStructure (String[] generator, String[] genParams, Exporter exp)
		throws WTException {
		// Here doPreferences only means a managedProject generator was seen. In that case the
		// whole default cabinet is exported and folderContent generators are not used. generator
		// and genParams are read with the same index, and each folderContent parameter is a folder
		// OID string.
		boolean doPreferences = false;
		List folderOids = new ArrayList();

		for (int i=0; i<generator.length; i++)	{
			if (generator[i].equals("managedProject"))	{
				doPreferences = true;
			} else	if (generator[i].equals("folderContent"))	{
				folderOids.add(genParams[i]);
			}
		}

		if (doPreferences)	{
			WTContainer c = exp.getSourceContainerRef().getReferencedContainer();
			Cabinet fold = c.getDefaultCabinet();
			IxbDocument doc = IxbHelper.newIxbDocument();
			doc.addRootElement(doc.createElement("FolderStructure"));
			// The cabinet's structure document is stored even when it has no subfolders.
			FolderStructureIXHandler.exportFolderStructure(fold, doc.getRootElement(), true, false, exp);
			exp.storeDocument(doc);
		} else	{
			for (int i=0; i<folderOids.size(); i++)	{
				// Each OID string becomes a reference that is resolved to its object; the cast
				// fails if the identifier names something other than a folder.
				ObjectReference ref = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier((String)folderOids.get(i)));
				Folder fold = (Folder)ref.getObject();
				IxbDocument doc = IxbHelper.newIxbDocument();
				doc.addRootElement(doc.createElement("FolderStructure"));
				FolderStructureIXHandler.exportFolderStructure(fold, doc.getRootElement(), true, false, exp);
				// A folder's document is stored only when it holds at least one subFolder element,
				// so a folder without subfolders adds no document.
				if (doc.getRootElement().getElements("subFolder").hasMoreElements())	{
					exp.storeDocument(doc);
				}
			}
		}
	}

	/**
	 * Builds one AdHocAclEntrySet document for all given objects and stores it only if at least
	 * one AdHocAclSpec was written. Every element must be AdHocControlled for the array copy to
	 * succeed, and an empty list returns at once.
	 */
	private void exportAdHocAcls (List objs, Exporter exp)
		throws WTException {
		if (objs.size() == 0)	return;

		IxbDocument ixbDoc_acls = IxbHelper.newIxbDocument();
		ixbDoc_acls.addRootElement(ixbDoc_acls.createElement("AdHocAclEntrySet"));
		IxbElement rootAcls = ixbDoc_acls.getRootElement();
		AdHocControlled[] objAry = (AdHocControlled[])objs.toArray(new AdHocControlled[objs.size()]);
		AdHocAclImporter.exportObjectAcls(objAry, rootAcls, exp);
		if (ixbDoc_acls.getRootElement().getElements("AdHocAclSpec").hasMoreElements())	{
			exp.storeDocument(ixbDoc_acls);
		}
	}

	/**
	 * Exports all defined objects to Jar-archive.<br>
	 * @param container
	 * @param tmpFile
	 * @param objs
	 * @param mappingInfo
	 * @param isFolder
	 * @param usePartDefinition
	 * @return File - created jar-archive containing serialized objects
	 * @throws WTException
	 */
	public File exportDefinedObjectSet (WTContainerRef container, File tmpFile, Object[] objs, IxbDocument mappingInfo, boolean isFolder, boolean usePartDefinition)
		throws WTException	{
		// Delegates to the seven-argument overload with ad hoc ACL export turned on.
		return exportDefinedObjectSet(container, tmpFile, objs, mappingInfo, isFolder, false, true);
	}

	/**
	 * Exports all defined objects to Jar-archive.<br>
	 * @param container
	 * @param tmpFile
	 * @param objs
	 * @param mappingInfo
	 * @param isFolder
	 * @param usePartDefinition
	 * @param doAdHocAcls
	 * @return File - created jar-archive containing serialized objects
	 * @throws WTException
	 */
	public File exportDefinedObjectSet (WTContainerRef container, File tmpFile, Object[] objs, IxbDocument mappingInfo, boolean isFolder, boolean usePartDefinition, boolean doAdHocAcls)
		throws WTException	{
		// Uses the same transaction, summary-context and cleanup pattern as doExport, but over a
		// caller-given array with no filtering. On failure, devExcFinalize records the exception
		// against the handler before the log environment closes.
		boolean hasLog = false;
		ExportHandler expHandler = new ExportHandler(tmpFile);
		try	{
			hasLog = LogHelper.startIxbLogEnvironment(expHandler);
			LogHelper.userLog("30");

			Transaction tx = new Transaction();
			try {
				tx.start();
				IxbHelper.addSummaryEventContext();

				Exporter exp = IxbHelper.newExporter(expHandler, container, IxbHelper.STANDARD_DTD, mappingInfo);
				setArchiveMode(exp);
				if (NMImportProperties.VERBOSE)	System.out.println("Exporting " + objs.length + "objects");

				// An empty array is accepted only for folder exports, which still write the
				// default cabinet's structure. The throw happens inside the transaction block, so
				// it ends in a rollback.
				if (objs.length == 0 && !isFolder)	throw new WTException(_rb, NMIxResources.NOTHING_TO_EXPORT, DEF_PARAMS);

				List adhocObjs = new ArrayList();
				Integer total = new Integer(objs.length);
				for (int i=0; i<objs.length; i++) {
					if (doAdHocAcls)	{
						// Folders are kept out of the ACL document even when they are ad hoc
						// controlled.
						if (objs[i] instanceof AdHocControlled && !(objs[i] instanceof Folder))	{
							adhocObjs.add(objs[i]);
						}
					}
					// The flag is read from the method context for each object and put into the
					// exporter context only when true. Removing it after each export keeps it out
					// of the context between objects.
					Boolean doDeliverables = (Boolean)MethodContext.getContext().get("doDeliverables");
					//Do Deliverables only if requested
					if (doDeliverables != null && doDeliverables) {
						exp.generalContext.put("doDeliverables", doDeliverables);
					}
					exp.doExport(objs[i]);
					exp.generalContext.remove("doDeliverables");
					ProjectIXUtils.postExportFeedback(_rb, NMIxResources.EXPORTED_N_OF_M_OBJECTS, new Object[]{new Integer(i), total});
				}

				if (adhocObjs.size() > 0 && doAdHocAcls)	{
					ProjectIXUtils.postExportFeedback(_rb, NMIxResources.EXPORTING_AD_HOCS);
					exportAdHocAcls(adhocObjs, exp);
					ProjectIXUtils.postExportFeedback(_rb, NMIxResources.DONE_EXPORTING_AD_HOCS);
				}

				if (isFolder)	{
					WTContainer c = container.getReferencedContainer();
					Cabinet fold = c.getDefaultCabinet();
					IxbDocument doc = IxbHelper.newIxbDocument();
					// This four-argument overload of exportFolderStructure receives doAdHocAcls,
					// and the document is stored whether or not the cabinet has subfolders.
					FolderStructureIXHandler.exportFolderStructure(fold, doc.createRootElement("FolderStructure"), doAdHocAcls, exp);
					exp.storeDocument(doc);
				}

				exp.finalizeExport();
				LogHelper.userLog("31");

				expHandler.finalizeJar();
				tx.commit();
				tx = null;
			} finally {
				IxbHelper.removeSummaryEventContext();
				try{
					expHandler.cleanTempDir();
				}catch(WTException e){}

				if (tx != null) {
					tx.rollback();
					tx = null;
				}
			}

			if (NMImportProperties.VERBOSE)	System.out.println("   IXServiceClone.exportDefinedObjectSet - OUT");
			LogHelper.finishIxbLogEnvironment(hasLog);
			return expHandler != null && expHandler.getJarFile() != null ? expHandler.getJarFile() : null;
		} catch (Exception ex)	{
			LogHelper.devExcFinalize(ex, "exportDefinedObjectSet", expHandler);
			LogHelper.finishIxbLogEnvironment(hasLog);
			if (ex instanceof WTException)	throw (WTException)ex;
			throw new WTException(ex);
		}
	}

	/**
	 * Exports defined ProjectPlan to Jar-archive.<br>
	 * Method is used for exporting ProjectPlans.
	 * @param tmpFile
	 * @param projectPlan
	 * @param mappingInfo
	 * @param doProjectActivities
	 * @param doMilestones
	 * @return File - created jar-archive containing serialized objects
	 * @throws WTException
	 */
	public File exportProjectPlanSubset (File tmpFile, ProjectPlan projectPlan, IxbDocument mappingInfo, boolean doProjectActivities, boolean doMilestones)
		throws WTException	{
		boolean hasLog = false;
		ExportHandler expHandler = new ExportHandler(tmpFile);
		// The handler flags are set before the exporter exists: all-plan-elements export is off,
		// while activities and milestones follow the caller's choice.
		expHandler.setDoAllPlanElements(false);
		expHandler.setDoProjectActivities(doProjectActivities);
		expHandler.setDoMilestones(doMilestones);
		try	{
			hasLog = LogHelper.startIxbLogEnvironment(expHandler);
			LogHelper.userLog("30");
			// The export is scoped to the plan's own container.
			WTContainerRef containerRef = projectPlan.getContainerReference();

			Transaction tx = new Transaction();
			try	{
				tx.start();
				IxbHelper.addSummaryEventContext();
				Exporter exp = IxbHelper.newExporter(expHandler, containerRef, IxbHelper.STANDARD_DTD, mappingInfo);
				setArchiveMode(exp);
				if (NMImportProperties.VERBOSE)	System.out.println("Exporting ProjectPlan " + projectPlan.getName());
				exp.doExport(projectPlan);
				// Only the plan itself is passed to the exporter, so progress reports 1 of 1.
				ProjectIXUtils.postExportFeedback(_rb, NMIxResources.EXPORTED_N_OF_M_OBJECTS, new Object[]{new Integer(1), new Integer(1)});
				exp.finalizeExport();
				expHandler.finalizeJar();
				tx.commit();
				tx = null;
			} finally {
				IxbHelper.removeSummaryEventContext();
				try{
					expHandler.cleanTempDir();
				}catch(WTException e){}

				if (tx != null) {
					tx.rollback();
					tx = null;
				}
			}

			if (NMImportProperties.VERBOSE)	System.out.println("   IXServiceClone.exportProjectPlanSubset - OUT");
			LogHelper.finishIxbLogEnvironment(hasLog);
			return expHandler != null && expHandler.getJarFile() != null ? expHandler.getJarFile() : null;
		} catch (Exception ex)	{
			LogHelper.devExcFinalize(ex, "exportProjectPlanSubset", expHandler);
			LogHelper.finishIxbLogEnvironment(hasLog);
			if (ex instanceof WTException)	throw (WTException)ex;
			throw new WTException(ex);
		}
	}

	/**
	 * Exports the defined ContainerTeam to Jar-archive.<br>
	 * @param tmpFile
	 * @param containerRef
	 * @param teamTemplate
	 * @return File - created jar-archive containing serialized ContainerTeam
	 * @throws WTException
	 */
	public File exportSharedTeamToFile (File tmpFile, WTContainerRef containerRef, ContainerTeam teamTemplate)
		throws WTException	{
		WTContainer target = (WTContainer)containerRef.getObject();
		// Only organization containers produce an archive; for any other container, tmpFile is
		// returned unchanged with nothing written. No transaction or log environment is opened on
		// this path.
		if (target instanceof OrgContainer) {
			ExportHandler expHandler = new ExportHandler(tmpFile);
			IxbHelper.newIxbDocument();
			Exporter exp = IxbHelper.newExporter((ApplicationExportHandler)expHandler, containerRef,
				IxbHelper.STANDARD_DTD, (IxbElement)null, (File)null, (String)null);

			/* export */
			IxbDocument ixbDoc = IxbHelper.newIxbDocument();
			// SharedTeamDef is the root tag that doImport moves to the front of its second pass.
			IxbElement root = ixbDoc.createRootElement("SharedTeamDef");
			SharedTeamDefIXHandler.exportSharedTeam(teamTemplate, root, exp);
			exp.storeDocument(ixbDoc);
			exp.finalizeExport();
			expHandler.finalizeJar();

			return expHandler.getJarFile();
		} else {
			return tmpFile;
		}
	}

	/**
	 * Exports list of defined ContainerTeams to Jar-archive.<br>
	 * @param tmpFile
	 * @param containerRef
	 * @param teamTemplates
	 * @return File - created jar-archive containing serialized ContainerTeams
	 * @throws WTException
	 */
	public File exportSharedTeamsToFile (File tmpFile, WTContainerRef containerRef, Vector<ContainerTeam> teamTemplates)
		throws WTException	{
		WTContainer target = (WTContainer)containerRef.getObject();
		// Same rule as exportSharedTeamToFile: only an organization container yields a jar.
		if (target instanceof OrgContainer) {
			ExportHandler expHandler = new ExportHandler(tmpFile);
			IxbHelper.newIxbDocument();
			Exporter exp = IxbHelper.newExporter((ApplicationExportHandler)expHandler, containerRef,
				IxbHelper.STANDARD_DTD, (IxbElement)null, (File)null, (String)null);

			/* export */
			//Export each team
			for (int i = 0; i < teamTemplates.size(); i++) {
				ContainerTeam team = teamTemplates.elementAt(i);
				// Each team gets its own SharedTeamDef document, and all of them go through one
				// exporter into one jar that is finalized once after the loop.
				IxbDocument ixbDoc = IxbHelper.newIxbDocument();
				IxbElement root = ixbDoc.createRootElement("SharedTeamDef");
				SharedTeamDefIXHandler.exportSharedTeam(team, root, exp);
				exp.storeDocument(ixbDoc);
			}

			exp.finalizeExport();
			expHandler.finalizeJar();

			return expHandler.getJarFile();
		} else {
			return tmpFile;
		}
	}

	/**
	 * Imports without extra importer context entries.
	 */
	public boolean doImport (WTContainerRef containerRef, File jarFilePath, IxbDocument mappingInfo, boolean isFolder)
		throws WTException	{
		return doImport(containerRef, jarFilePath, mappingInfo, isFolder, null);
	}

	/**
	 * Invokes import (createOrUpdate) from jar-archive.
	 * @param containerRef - Container to where objects are imported.
	 * @param jarFilePath - jar-archive
	 * @param mappingInfo
	 * @param isFolder
	 * @param otherContext - additional entries for the importer context
	 * @return boolean - returns true if import finished without exceptions.
	 * @throws WTException
	 */
	public boolean doImport (WTContainerRef containerRef, File jarFilePath, IxbDocument mappingInfo, boolean isFolder,
        Hashtable otherContext)
		throws WTException	{
		// The flow is: check the jar, then a first pass for definitions, documents and parts, then
		// a second pass for the rest with team files first, then finalize and record old-to-new
		// identifiers. Returns true on normal completion; every failure leaves as a WTException.
		if (NMImportProperties.VERBOSE && containerRef != null)
            System.out.println("=> IXServiceClone.doImport: " + containerRef.getName() +
                               ", is folder = " + isFolder);

		InputStream jarStream = null;
		IXBJarReader jarReader = null;
		try	{
			//// Open the jar and get the xml stream ////
			jarReader = new IXBJarReader(jarFilePath);

			String[] xmlContent = jarReader.getNonContentFileNamesByExtension("xml");
			// A jar with no non-content XML entry is rejected before anything is imported.
			if (xmlContent.length == 0)	{
				Object[] params = new Object[0];
				throw new WTException(_rb, NMIxResources.IMPORT_FILE_NEEDS_XML, params);
			}

			if (containerRef != null)	{
				// For any target other than an organization or exchange container, a jar whose XML
				// names contain ContainerTemplate is rejected as invalid. A null containerRef
				// skips this check.
				if (!(containerRef.getReferencedContainer() instanceof OrgContainer) && !(containerRef.getReferencedContainer() instanceof ExchangeContainer))	{
					for (int xml = 0; xml < xmlContent.length; xml++)	{
						int tagIndex = xmlContent[xml].indexOf("ContainerTemplate");
						if (tagIndex != -1)	{
							Object[] params = new Object[0];
							throw new WTException(_rb, NMIxResources.INVALID_FILE, params);
						}
					}
				}
			}

			if (NMImportProperties.VERBOSE)	System.out.println("   xml files in the jar = " + xmlContent.length);
			// The list starts empty and collects names handled in the first pass. Building it may
			// also set a method-context flag when a project template file is present.
			List ignoreList = constructIgnoreList(xmlContent);
			//Keep track of all the ProjectElements in the exchange jar
			ArrayList oldProjectNodeList = new ArrayList();

			IxbHelper.addSummaryEventContext();

			Boolean doUpload = Boolean.TRUE;
			ImportHandler impHandler = new ImportHandler(jarReader);
			//If a copyKeyMap was passed in then pass it to the import handler
			Object copyKeys = otherContext == null ? null : otherContext.get("CopiedDocumentList");
			if(copyKeys!=null && copyKeys instanceof Map){
				Map copyKeyMap = (Map)copyKeys;
				Iterator keys = copyKeyMap.keySet().iterator();
				String ky=null;
				while(keys.hasNext()){
					ky= (String)keys.next();
					impHandler.setObjectIdentifier(ky, (String)copyKeyMap.get(ky));
				}if(otherContext!=null){
					otherContext.remove("CopiedDocumentList");
				}
			}

			Boolean doWorkflow = Boolean.TRUE;
			// Content upload and workflow are both enabled for this importer.
			Importer impt = IxbHelper.newImporter(impHandler, containerRef, IxbHelper.STANDARD_DTD, mappingInfo, doUpload, doWorkflow);
			if (NMImportProperties.VERBOSE)	System.out.println("   importer = " + impt);
			// Entries set here can be overwritten by otherContext, which is copied in after them.
			impt.generalContext.put("DO_DATES", Boolean.TRUE);
			impt.generalContext.put("isImport", "IMPORT");
			Boolean isFolderObj	= new Boolean(isFolder);
			impt.generalContext.put("changeFolderAsInXML", isFolderObj);
			// After finalizeImport, this list is read back and every entry is treated as an old
			// identifier string.
			impt.generalContext.put("oldProjectNodeList", oldProjectNodeList);

			if(otherContext!=null){
				impt.generalContext.putAll(otherContext);
			}
			// The Tuner is built with the mapping info only for folder imports; the instance
			// itself is not kept.
			if(isFolder)
			{
				//load tuner for this importer
				new Tuner("import", mappingInfo);
			}

			//First pass: import type definitions, IBA definitions, documents and parts.
			//Imported xmls are added to the ignoreList so that the second pass skips them.
			Vector newObjects = new Vector();
			for (int i=0; i<xmlContent.length; i++) {
				String xmlName = xmlContent[i];
				if (ignoreList.contains(xmlName))	{
					if (NMImportProperties.VERBOSE)	System.out.println("      skipping " + xmlName);
					continue;
				}

				IxbDocument ixbDoc = IxbHelper.newIxbDocument(jarReader.getStreamByName(xmlName),true);
				if (NMImportProperties.VERBOSE)	System.out.println("   reading " + xmlName + ", tag = " + ixbDoc.getTag());
				// Only these six root tags are imported in the first pass. Any other document that
				// is not Masterdata stays off the ignore list and is imported in the second pass.
				if (ixbDoc.getTag().equals("WTTypeDefinitions")||ixbDoc.getTag().equals("ibaDefinitions")||ixbDoc.getTag().equals("WTDocument")||ixbDoc.getTag().equals("EPMDocument")||ixbDoc.getTag().equals("WTPart")||ixbDoc.getTag().equals("WTPartUsageLink"))
				{
				    // Not done for folder imports. A throwaway WTDocument is used only to ask
				    // whether the target container auto-numbers documents and to obtain the next
				    // number.
				    if(ixbDoc.getTag().equals("WTDocument") && !isFolder)
				    {
						//Replace the number with a newly generated one when documents are auto-numbered
						WTDocument mockobj = WTDocument.newWTDocument();
						if (EnterpriseHelper.isAutoNumber(mockobj, impt.getTargetContainerRef()))
						{
							String newnumber =EnterpriseHelper.getNumber(mockobj, impt.getTargetContainerRef());
							IxbElement element = ixbDoc.getElement("number");
							if(element !=null) ixbDoc.removeChildElement(element);
							ixbDoc.addValue("number",newnumber);
						}
					}
					// When that installed property is present, parts and usage links are marked as
					// handled without being imported, so the second pass skips them too.
					if((ixbDoc.getTag().equals("WTPart") || ixbDoc.getTag().equals("WTPartUsageLink")) && InstalledProperties.isInstalled("Windchill.ArbortextContentManager"))
					{
						ignoreList.add(xmlName);
						continue;
					}
					impt.doImport(ixbDoc);
					ignoreList.add(xmlName);
				}
				// Masterdata documents are not imported; they are only marked as handled.
				if(ixbDoc.getTag().equals("Masterdata"))
				{
					//skip the masterdata xmls
					ignoreList.add(xmlName);
					continue;
				}
				// When saving as a new project, the localId of each EPMDocument or WTPart document
				// is kept to pair originals with copies after import. Parts skipped above by
				// continue are not recorded.
				if (ProjMgmtHelper.service.isSaveAsNewProject() && (ixbDoc.getTag().equals("EPMDocument") || ixbDoc.getTag().equals("WTPart")))
				{
					IxbElement oIDElement = ixbDoc.getElement("ObjectID");
					String oldOIDStr = oIDElement.getElement("localId").getValue();
					newObjects.add(oldOIDStr);
				}

			}
			if (NMImportProperties.VERBOSE)	System.out.println("   *** end of first pass ***");
			//Second pass: import/update the remaining object xmls.
			//Exported role member maps and shared team definitions are moved to the front.
			Vector<String> reorderedXmlNameVector = new Vector<String>();
			boolean exportedRole = false;
			boolean sharedExportedRole = false;
			// Second-pass order: an ExportedRoleMemberMap or SharedTeamDef entry goes to index 0,
			// or to index 1 if one of the other kind was already placed; other names keep their
			// order. Example: [A, TAG-SharedTeamDef-x, B, TAG-ExportedRoleMemberMap-y] becomes
			// [SharedTeamDef, ExportedRoleMemberMap, A, B].
			String[] xmlContentForRuns = new String[ xmlContent.length ];
			new NMProjectConstants.ExportedRolesInfo();
			new NMProjectConstants.SharedTeamInfo();
			for(int i=0; i<xmlContent.length; i++){
				if( xmlContent[ i ].startsWith( NAME_IS_TAG + "-" + "ExportedRoleMemberMap" + "-" )) {
					if( !sharedExportedRole ) {
						reorderedXmlNameVector.insertElementAt( xmlContent[ i ], 0 );
					} else {
						reorderedXmlNameVector.insertElementAt( xmlContent[ i ], 1 );
					}
					exportedRole = true;
				} else if( xmlContent[ i ].startsWith( NAME_IS_TAG + "-" + "SharedTeamDef" + "-" )) {
					if( !exportedRole ) {
						reorderedXmlNameVector.insertElementAt( xmlContent[ i ], 0 );
					} else {
						reorderedXmlNameVector.insertElementAt( xmlContent[ i ], 1 );
					}
					sharedExportedRole = true;
				} else {
					reorderedXmlNameVector.addElement( xmlContent[ i ] );
				}
			}
			reorderedXmlNameVector.copyInto( xmlContentForRuns );

			//check if there is anything to do before going to run#2
			if (ignoreList.size() != xmlContentForRuns.length) {
				// The second pass runs only when some names were not handled in the first. It
				// reuses the importer's own application handler.
				ImportHandler impHandler2 = (ImportHandler)impt.getApplicationImportHandler();
				if (NMImportProperties.VERBOSE)	System.out.println("   pass 2: handler =  " + getIdStr(impHandler2) + ", imp = " + impt);

				for (int i=0; i<xmlContentForRuns.length; i++) {
					String xmlName = xmlContentForRuns[i];
					if (ignoreList.contains(xmlName))	{
						if (NMImportProperties.VERBOSE)	System.out.println("      skipping " + xmlName);
						continue;
					}

					if (NMImportProperties.VERBOSE)	System.out.println("   reading " + xmlName);
					jarStream = jarReader.getStreamByName(xmlName);
					// Remaining files are imported straight from their jar streams, not from a
					// parsed IxbDocument.
					impt.doImport(jarStream);
				}
			}
			// finalizeImport comes before the identifier lookups below, which read the mappings
			// the handler holds after import.
			impt.finalizeImport();

			// Populate the map with the new ObjectIdentifier and the old ObjectIdentifier
			ImportHandler impHandler2 = (ImportHandler)impt.getApplicationImportHandler();
			// Each old identifier string is resolved to its new one through the handler. Both are
			// parsed into ObjectIdentifier values and stored in the instance map.
			List pnList = (List)impt.generalContext.get("oldProjectNodeList");
			Iterator iterator = pnList.iterator();
			String oldOIDStr;
			String newOIDStr;
			while (iterator.hasNext()) {
				oldOIDStr = (String)iterator.next();
				newOIDStr = impHandler2.getObjectIdentifier(oldOIDStr);
				oldOIDToNewOIDMap.put(ObjectIdentifier.newObjectIdentifier(oldOIDStr),ObjectIdentifier.newObjectIdentifier(newOIDStr));

			}
			// Map the copied parts and EPM documents and contribute them to the copy summary event
			if (ProjMgmtHelper.service.isSaveAsNewProject() && !newObjects.isEmpty()) {
				// For each recorded original, both the original and its copy are fetched, paired
				// in the map and reported to the copy summary event. The casts to Notifiable
				// require both objects to implement it.
				Enumeration eN = newObjects.elements();
				while (eN.hasMoreElements()) {
					oldOIDStr = (String) eN.nextElement();
					Persistable pObj = (Persistable) new ReferenceFactory().getReference(oldOIDStr).getObject();
					newOIDStr = impHandler2.getObjectIdentifier(oldOIDStr);
					Persistable pObjNew = (Persistable) new ReferenceFactory().getReference(newOIDStr).getObject();
					if (pObj instanceof Persistable) {
						oldOIDToNewOIDMap.put(PersistenceHelper.getObjectIdentifier((Persistable) pObj),
								PersistenceHelper.getObjectIdentifier((Persistable) pObjNew));
					}
					if (NMImportProperties.VERBOSE)	System.out.println("=> IXServiceClone: Original Object: " + pObj + " New Object: " + pObjNew);
					CopySummaryEvent.getSummaryEvent().contribute((Notifiable)pObj, (Notifiable)pObjNew);
				}
			}
			// The handler is finalized only after the mappings are read; the importer context is
			// then cleared.
			impHandler2.finalizeHandler();
			impHandler2 = null;

			impt.generalContext.clear();
			impt = null;

			ignoreList = null;
			impHandler = null;
	    } catch (LogHelper.IxbUserException ex) {
            // User-facing import errors become a plain WTException that keeps the message and the
            // stack trace.
            WTException newEx = new WTException(ex.getMessage());
            newEx.setStackTrace(ex.getStackTrace());
            throw newEx;
	    } catch (Exception ex) {
			// Other WTExceptions pass through unchanged; anything else is wrapped.
			if (ex instanceof WTException)	throw (WTException)ex;
			throw new WTException(ex);
		} finally {
			// jarStream and the reader are closed on every exit. Close failures are logged and do
			// not replace the method's outcome.
			if (jarStream != null) {
				try {
					jarStream.close();
				} catch (IOException ioe) {
					LogHelper.devExc(ioe,"failed to close import input stream...");
				}
				jarStream = null;
			}

			if (jarReader != null) {
				try {
					jarReader.close();
				} catch (IOException ioe) {
					LogHelper.devExc(ioe,"failed to close jar reader...");
				}
				jarReader = null;
			}
		}

		if (NMImportProperties.VERBOSE)	System.out.println("   doImport - OUT: true");
		return true;
	}

	/**
	 * Invokes import (createOrUpdate) from jar-archive into the defined ContainerTeam.
	 * @param containerTeam - team into which the shared team definitions are imported.
	 * @param jarFilePath - jar-archive
	 * @throws WTException
	 */
	public void importSharedTeam (ContainerTeam containerTeam, String jarFilePath)
		throws WTException	{
		// Creates each team from the jar's XML into containerTeam, using an importer in create
		// mode scoped to the team's container. No transaction is opened here.
		IXBJarReader jarReader = null;
		try {
			File jarFile = new File(jarFilePath);

			//// Open the jar and get the xml stream ////
			jarReader = new IXBJarReader(jarFile);

			ImportHandler impHandler = new ImportHandler(jarReader);
			Importer impt = IxbHelper.newImporter(impHandler, containerTeam.getContainerReference(), IxbHelper.STANDARD_DTD,
				null, null, null, null, Boolean.TRUE, Boolean.TRUE);
			impt.generalContext.put("CREATE_MODE", Boolean.TRUE);
			String[] xmlContent = jarReader.getNonContentFileNamesByExtension("xml");
			// An archive without non-content XML entries is rejected before any team is touched.
			if (xmlContent.length == 0)	{
				Object[] params = new Object[0];
				throw new WTException(_rb, NMIxResources.IMPORT_FILE_NEEDS_XML, params);
			}

			for (int i=0; i<xmlContent.length; i++)	{
				//// Get the xml document to be imported/updated ////
				InputStream xmlStream = jarReader.getStreamByName(xmlContent[i]);
				IxbDocument ixbDoc;
				try {
					// Each stream is parsed fully and closed in finally before the document is
					// handed on, so a parse error does not leave it open.
					ixbDoc = IxbHelper.newIxbDocument(xmlStream, true);
				} finally {
					xmlStream.close();
				}
				SharedTeamDefIXHandler.importSharedTeam(containerTeam, ixbDoc.getRootElement(), impt);
			}

			// The import is finalized before its handler, then the context is cleared.
			impt.finalizeImport();
			impHandler.finalizeHandler();
			impHandler = null;

			impt.generalContext.clear();
			impt = null;
		} catch (Exception ex) {
			if (ex instanceof WTException)	throw (WTException)ex;
			throw new WTException(ex);
		} finally {
			if (jarReader != null) {
				try {
					jarReader.close();
				} catch (IOException ioe) {
					LogHelper.devExc(ioe,"failed to close jar reader...");
				}
				jarReader = null;
			}
		}
	}

	/**
	 * Invokes import (createOrUpdate) of shared teams from jar-archive into defined Container.
	 * @param containerRef - Container to where objects are imported.
	 * @param jarFilePath - jar-archive
	 * @throws WTException
	 */
	public void importIntoSharedTeamsFromFile (WTContainerRef containerRef, String jarFilePath)
		throws WTException	{
		// Works like importSharedTeam, except that the target is a container, each document goes
		// to importSharedTeamFromFile, and everything runs in one transaction. That transaction is
		// committed last and rolled back in finally on any failure.
		Transaction tx = new Transaction();
		IXBJarReader jarReader = null;
		try {
			tx.start();

			File jarFile = new File(jarFilePath);
			//// Open the jar and get the xml stream ////
			jarReader = new IXBJarReader(jarFile);
			ImportHandler impHandler = new ImportHandler(jarReader);
			Importer impt = IxbHelper.newImporter(impHandler, containerRef, IxbHelper.STANDARD_DTD, null, null, null, null,
				Boolean.TRUE, Boolean.TRUE);
			impt.generalContext.put("CREATE_MODE", Boolean.TRUE);
			String[] xmlContent = jarReader.getNonContentFileNamesByExtension("xml");
			if (xmlContent.length == 0)	{
				Object[] params = new Object[0];
				throw new WTException(_rb, NMIxResources.IMPORT_FILE_NEEDS_XML, params);
			}
			for (int i=0; i<xmlContent.length; i++)	{
				//// Get the xml document to be imported/updated ////
				InputStream xmlStream = jarReader.getStreamByName(xmlContent[i]);
				IxbDocument ixbDoc;
				try {
					ixbDoc = IxbHelper.newIxbDocument(xmlStream, true);
				} finally {
					xmlStream.close();
				}
				SharedTeamDefIXHandler.importSharedTeamFromFile(ixbDoc.getRootElement(), impt);
			}
			impt.finalizeImport();
			impHandler.finalizeHandler();
			impHandler = null;
			impt.generalContext.clear();
			impt = null;
			tx.commit();
			tx = null;
		} catch (Exception ex) {
			if (ex instanceof WTException)	throw (WTException)ex;
			throw new WTException(ex);
		} finally {
			if (tx != null) {
				tx.rollback();
				tx = null;
			}

			if (jarReader != null) {
				try {
					jarReader.close();
				} catch (IOException ioe) {
					LogHelper.devExc(ioe,"failed to close jar reader...");
				}
				jarReader = null;
			}
		}
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller affect this instance.
	 */
	public Map<ObjectIdentifier, ObjectIdentifier> getOldOIDToNewOIDMap() {
		return oldOIDToNewOIDMap;
	}

	/**
	 * Returns a new empty list for doImport to fill. Its only other effect is to put
	 * IGNORE_626_CONFIG as TRUE into the method context when any XML name contains ProjectTemplate
	 * framed by hyphens.
	 */
	private List constructIgnoreList(String[] xmlFileNames)
	throws WTException {
		ArrayList resultList = new ArrayList();
		String workflowXmlName = "ProjectTemplate";

		boolean containsProjectTemplate = false;

		for(int i=0; i<xmlFileNames.length; i++)
		{
			if( -1 != xmlFileNames[i].indexOf("-"+workflowXmlName+"-") )
			{
				containsProjectTemplate = true;
				break;
			}
		}

		if( containsProjectTemplate )
		{
			MethodContext.getContext().put( "IGNORE_626_CONFIG", Boolean.TRUE );
		}


		return resultList;
	}

	/**
	 * Matches the exact runtime class only; a subclass of either type definition class returns
	 * false.
	 */
	private boolean isTypeDefinition (Persistable p)
		throws WTException {
		Class cls = p.getClass();
		return cls.equals(TYPE_DEF_CLASS) || cls.equals(TYPE_DEF_MASTER_CLASS);
	}

	/**
	 * Objects that are not persistable count as not shared.
	 */
	private boolean isShared (Object obj, WTContainerRef containerRef)
		throws WTException	{
		if (obj instanceof Persistable)	return DataSharingHelper.service.isSharedTo((Persistable)obj, containerRef);
		return false;
	}

	/**
	 * Any value stored under DO_DATES in the method context, even FALSE, sets the exporter's
	 * DO_DATES to TRUE.
	 */
	private void setArchiveMode (Exporter exp)
		throws WTException {
		if (null != MethodContext.getContext().get("DO_DATES"))	exp.generalContext.put("DO_DATES", Boolean.TRUE);
	}

	/**
	 * Builds the verbose listing: one OID per indented line, all inside braces.
	 */
	private String showObjs (Collection objs)
		throws WTException {
		StringBuffer sb = new StringBuffer("{");
		for (Iterator itr = objs.iterator(); itr.hasNext(); ) {
			sb.append("\n      " + (getOid(itr.next())).toString());
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * A reference gives its key; a persistable object gives its identifier through
	 * PersistenceHelper. Null and any other object give null.
	 */
	private ObjectIdentifier getOid (Object obj)
		throws WTException	{
		if (obj == null)	return null;
		else	if (obj instanceof ObjectReference)	return (ObjectIdentifier) ((ObjectReference)obj).getKey();
			else	if (obj instanceof Persistable)	return PersistenceHelper.getObjectIdentifier((Persistable)obj);
		return null;
	}

    /**
     * Returns the OID string for a persisted object, the class name for anything else, and "null"
     * for null.
     */
    private static String getIdStr (Object obj)
        throws WTException {
        if (obj == null)    return "null";
        else    if (obj instanceof Persistable && PersistenceHelper.isPersistent((Persistable)obj))
            return PersistenceHelper.getObjectIdentifier((Persistable)obj).toString();
        return obj.getClass().getName();
    }

	/**
	 * Exports a caller-built set into a caller-supplied handler, with the same filtering,
	 * transaction and feedback logic as the parameter-driven doExport. It opens no log environment
	 * and does not wrap exceptions.
	 */
	public void doExport (Set objs, ExportHandler expHandler, WTContainerRef containerRef, boolean isFolder, boolean doFolders, 
			boolean doTemplates, boolean doDeliverables, boolean setMembersToRoles)
		throws WTException	{
		LogHelper.userLog("29", Integer.toString(objs.size()));

		LogHelper.userLog("30");
		int cnt = objs.size();
		Set orderedObj = filterObjects(objs, containerRef);
		// In folder exports the default cabinet is dropped from the set, since its structure is
		// written separately below, and cnt drops by one.
		if (isFolder)	{
			orderedObj.remove(containerRef.getReferencedContainer().getDefaultCabinet());
			cnt--;
		}

		Transaction tx = new Transaction();
		try {
			tx.start();

			IxbHelper.addSummaryEventContext();

			// This exporter gets no mapping rules.
			Exporter exp = IxbHelper.newExporter(expHandler, containerRef, IxbHelper.STANDARD_DTD, null);
			if (NMImportProperties.VERBOSE)	System.out.println("   exporter class: " + exp.getClass().getName());
			setArchiveMode(exp);
			//Set to hold ids of already exported objects
			Set exported = new HashSet();
			exp.generalContext.put("AlreadyExported", exported);
			// The deliverable flag is stored as a string, unlike the Boolean used by the other
			// export methods.
			exp.generalContext.put("isDeliverable", String.valueOf(doDeliverables));
			List adhocObjs = new ArrayList();
			
			// Template filter information is exported only when the caller asks for it.
			if (doTemplates) {
				TemplateFilterInfo[] templates = TemplateFilterHelper.getFilteredTemplates(containerRef.getReferencedContainer());
				TemplateFilterExportHolder tefh = new TemplateFilterExportHolder(templates);
				exp.doExport(tefh);
			}

			long totalCnt = 0;
			for (Iterator itr = orderedObj.iterator(); itr.hasNext(); ) {
				if (!isValidToProceed()) {
					throw new IXInterruptException();
				}
				
				Persistable p = (Persistable)itr.next();
				if (NMImportProperties.VERBOSE)	System.out.println("   ...persistable = " + getOid(p));

				if (p instanceof WTContainer) {
					cnt--;
					continue;
				}

				if (isFolder && (p instanceof WTPart || p instanceof EPMDocument)) {
					// The sub-export parameters take the handler's jar file as their file
					// argument; only the generator, filters and container from them are used.
					NmIXExportParameters tmpIXParams = NmIXExportParameters.newNmIXExportParameters(containerRef, expHandler.getJarFile(), EPM_NAVIGATOR, p);
					Set subObjs = ObjectSetHelper.computeObjectSetForGeneratorAndFilters(tmpIXParams.getGenerators()[0], tmpIXParams.getFilters(), tmpIXParams.getSourceContainerRef());
					if (NMImportProperties.VERBOSE)	System.out.println("   obj = " + getOid(p) + ", sub result: " + showObjs(subObjs));

					cnt = cnt + subObjs.size();
					for (Iterator sitr = subObjs.iterator(); sitr.hasNext(); ) {
						Persistable sub = (Persistable)sitr.next();
						String subOid = sub.getPersistInfo().getObjectIdentifier().toString();
						if (exported.contains(subOid) || sub instanceof Folder) {
							cnt--;
							continue;
						}

						if (NMImportProperties.VERBOSE)	System.out.println("   exporting sub obj = " + subOid);
						if (sub instanceof AdHocControlled)	adhocObjs.add(sub);
						if (isTypeDefinition(sub)) {
							cnt--;
							continue;
						} else	exp.doExport(sub);
						totalCnt++;
						ProjectIXUtils.postExportFeedback(_rb, NMIxResources.EXPORTED_N_OF_M_OBJECTS, new Object[]{new Long(totalCnt), new Integer(cnt)});
						exported.add(subOid);
					}
				} else {
					String oid = getOid(p).toString();
					if (exported.contains(oid)) {
						cnt--;
						continue;
					}

					if (NMImportProperties.VERBOSE)	System.out.println("      exporting obj: " + oid);
					if (p instanceof AdHocControlled)	adhocObjs.add(p);

					if (!(p instanceof ContainerTeam)) {
						exp.doExport(p);
						totalCnt++;
					} else {
						// Export the shared team and the roles, with their members if requested
						WTContainer container = (WTContainer)containerRef.getObject();
						if (container instanceof ContainerTeamManaged) {
							ContainerTeamReference ref = ((ContainerTeamManaged)container).getContainerTeamManagedInfo().getSharedTeamId();
							if (ref != null) {
								boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
								try {
									exp.doExport((ContainerTeam)ref.getObject());
								} finally {
									SessionServerHelper.manager.setAccessEnforced(enforce);
								}
							}
						}

						ContainerTeam cteam = (ContainerTeam)p;
						List roles = cteam.getRoles();
						TeamExportHolder teamHolder = new TeamExportHolder();
						for (int i = 0, count = roles.size(); i < count; i++) {
							Role role = (Role)roles.get(i);
							// With setMembersToRoles false, roles are exported without their
							// principals.
							if (setMembersToRoles)
								teamHolder.addMembersToRole(role, cteam.getAllPrincipalsForTarget(role));
							else
								teamHolder.addRole(role);
						}
						exp.doExport(teamHolder);
						totalCnt++;
					}

					ProjectIXUtils.postExportFeedback(_rb, NMIxResources.EXPORTED_N_OF_M_OBJECTS, new Object[]{new Long(totalCnt), new Integer(cnt)});
					exported.add(oid);
				}
			}

			if (adhocObjs.size() > 0) {
				ProjectIXUtils.postExportFeedback(_rb, NMIxResources.EXPORTING_AD_HOCS);
				exportAdHocAcls(adhocObjs, exp);
				ProjectIXUtils.postExportFeedback(_rb, NMIxResources.DONE_EXPORTING_AD_HOCS);
			}

			if (isFolder) {
				WTContainer c = containerRef.getReferencedContainer();
				Cabinet fold = c.getDefaultCabinet();
				IxbDocument doc = IxbHelper.newIxbDocument();
				// The cabinet's structure counts as one exported object, so a folder export with
				// no other object can still pass the empty check below when the handler holds
				// documents.
				FolderStructureIXHandler.exportFolderStructure(fold, doc.createRootElement("FolderStructure"), true, doFolders, exp);
				exp.storeDocument(doc);
				totalCnt++;
			}

			// Thrown before commit, so the finally block rolls back.
			if (totalCnt == 0 || expHandler.getExportList().size() == 0)	throw new WTException(_rb, NMIxResources.NOTHING_TO_EXPORT, DEF_PARAMS);

			exp.finalizeExport();
			LogHelper.userLog("31");

			expHandler.finalizeJar();
			tx.commit();
			tx = null;
		} finally {
			IxbHelper.removeSummaryEventContext();
			try{
				expHandler.cleanTempDir();
			}catch(WTException e){}

			if (tx != null) {
				tx.rollback();
				tx = null;
			}
		}
	}

}
