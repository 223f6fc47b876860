/*
 * Builds readable debug text for CAD documents, their member links and import XML elements, and
 * writes import XML to a temporary directory. getDescription assembles a multi-line report. Each
 * line's label is padded to a fixed column by rpad, and each line can also be sent to a logger.
 * The report stops after the type line for unpersisted documents; otherwise it adds the folder,
 * the attributes of the iteration and its master, and every member link found by navigation.
 * toString(IxbElement) picks which child elements to show by tag and recurses into them, and debug
 * uses it to log element/object pairs. The cached tempDir is the only shared state: the first
 * successful getDirectory call sets it and later calls reuse it.
 */
package wt.ixb.epm.handlers;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.annotation.EPMStructureAnnotation;
import wt.epm.navigator.CollectItem;
import wt.epm.navigator.EPMNavigateHelper;
import wt.epm.navigator.relationship.LinkRelationship;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspace;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.IteratedFolderMemberLink;
import wt.iba.value.IBAHolder;
import wt.ixb.epm.handlers.forclasses.ExpImpForEPMDescribeLink;
import wt.ixb.epm.handlers.forclasses.ExpImpForEPMReferenceLink;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.sandbox.SandboxHelper;
import wt.type.TypedUtilityServiceHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.IterationIdentifier;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class DebugHelper {
    /**
     * Cached export directory. It stays null until getDirectory finds or creates it, so a failed
     * lookup is tried again on the next call.
     */
    private static File tempDir;

    /**
     * Turns null into the empty string, so report fields print nothing rather than "null".
     */
    private static String toString(final Object o) {
        if (o == null) return "";
        return o.toString();
    }

    /**
     * Produces "name: ID(identifier) DType(depType) ULID(uniqueLinkID) cadName", with a missing
     * name or identifier shown as empty. The role B object is cast to EPMDocumentMaster, so the
     * link must carry one there or the cast throws.
     */
    public static String toString(final EPMMemberLink link) {
        if (link == null) return "";
        String name = (link.getName() == null)
                ? "" : link.getName();
        String id = "";
        if (link.getIdentifier() != null) id = link.getIdentifier().toString();
        return name + ": ID(" + id + ")" + " DType(" + link.getDepType() + ")" + " ULID(" + link.getUniqueLinkID() + ")" + " " + ((EPMDocumentMaster) link.getRoleBObject()).getCADName();
    }

    /**
     * Builds a version label: the version value, then "-" and the one-off series for one-offs,
     * then "." and the iteration, then 'W' for a working copy and 'T' for an object hidden by the
     * sandbox. For example, version B at iteration 3 checked out as a working copy gives "B.3W".
     * Missing identifiers are replaced by newly created ones, and any WTException yields "".
     */
    private static String toVersion(final Versioned v) {
        try {
            VersionIdentifier vi = VersionControlHelper.getVersionIdentifier(v);
            if (vi == null) vi = VersionIdentifier.newVersionIdentifier();
            IterationIdentifier ii = VersionControlHelper.getIterationIdentifier(v);
            if (ii == null) ii = IterationIdentifier.newIterationIdentifier();
            StringBuffer sb = new StringBuffer(vi.getValue());
            if (v instanceof OneOffVersioned && VersionControlHelper.isAOneOff((OneOffVersioned) v)) {
                sb.append('-').append(((OneOffVersioned) v).getOneOffVersionInfo().getIdentifier().getSeries().getValue());
            }
            sb.append('.').append(ii.getValue());
            if (v instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) v)) {
                sb.append('W');
            }
            if (v instanceof Persistable && SandboxHelper.isObjectHidden(v)) {
                sb.append('T');
            }
            return sb.toString();
        } catch (WTException e) {
            return "";
        }
    }

    /**
     * Returns the given documents that are members of a workspace folder. The query joins folder
     * member links whose role A id equals a workspace's folder id, keeps only rows whose role B
     * branch id is one of the inputs, and maps each returned branch id back to an input document.
     * Empty input returns the shared empty collection without querying. One document is added once
     * per matching row, so a branch linked from two workspaces appears twice.
     */
    protected static WTCollection findWorkspaceObjects(final EPMDocument... cads) throws WTException {
        if (cads.length == 0) return CollectionsHelper.EMPTY_COLLECTION;

        WTArrayList list = new WTArrayList(Arrays.asList(cads));
        Map map = EPMHelper.indexByVersion(list);
        long[] branchids = EPMQueryHelper.extractBranchIds(list);

        QuerySpec qs = new QuerySpec();
        // Both classes are joined without being selected as whole objects. The only selected
        // column is the branch id, so each result row is a one-element array.
        int iteratedLink = qs.appendClassList(IteratedFolderMemberLink.class, false);
        int workspace = qs.appendClassList(EPMWorkspace.class, false);
        qs.appendSelect(new ClassAttribute(IteratedFolderMemberLink.class, "roleBObjectRef.key.branchId"), new int[]{iteratedLink}, false);
        SearchCondition sc = new SearchCondition(new ClassAttribute(IteratedFolderMemberLink.class, "roleAObjectRef.key.id"), "=", new ClassAttribute(EPMWorkspace.class, "folderReference.key.id"));
        qs.appendWhere(sc, new int[]{iteratedLink, workspace});
        qs.appendAnd();
        qs.appendWhere(EPMQueryHelper.buildExpression(IteratedFolderMemberLink.class, "roleBObjectRef.key.branchId", branchids), new int[]{iteratedLink});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        WTCollection coll = new WTArrayList(qr.size());
        Object[] row;
        VersionForeignKey vfk;
        while (qr.hasMoreElements()) {
            row = (Object[]) qr.nextElement();
            // The branch id column arrives as a BigDecimal. It is rebuilt as a version key so it
            // can be looked up in the index built from the input list.
            vfk = VersionForeignKey.newVersionForeignKey(EPMDocument.class, ((BigDecimal) row[0]).longValue());
            Persistable ws = (Persistable) map.get(vfk);
            coll.add(ws);
        }
        return coll;
    }

    /**
     * Produces "EPMDoc:cadName(id) version", for example "EPMDoc:bolt.prt(1234) A.1". The id is
     * empty for an unpersisted document.
     */
    public static String toString(final EPMDocument cad) {
        String id = "";
        if (PersistenceHelper.isPersistent(cad)) {
            id = String.valueOf(PersistenceHelper.getObjectIdentifier(cad).getId());
        }
        return "EPMDoc:" + cad.getCADName() + "(" + id + ") " + toVersion(cad);
    }

    /**
     * Returns the report as newline-separated lines. When logger is non-null, most lines are also
     * logged at debug level with a two-space prefix. A width of 11 puts every label's colon in the
     * same column: rpad("LC", 11) yields "LC" followed by nine spaces and ": ".
     */
    public static String getDescription(final EPMDocument epm, final EPMLogger logger) throws WTException {
        StringBuffer out = new StringBuffer();
        int width = 11;
        boolean persisted = PersistenceHelper.isPersistent(epm);
        // The document counts as new only when the workspace service reports exactly one new
        // object for this single-document list; the CADDoc line then ends with "NEW".
        boolean inWorkspace = (EPMWorkspaceHelper.manager.getNewObjects(new WTArrayList(Arrays.asList(new EPMDocument[]{epm}))).size()) == 1;

        // The object identifier is printed only when the document is persisted. Family-table
        // status 0 is left out, and any other value is printed.
        String cadDocMsg = rpad("CADDoc", width) + "[" + epm.getCADName() + "] [" + epm.getNumber() + "] [" + epm.getName() + "] " + (persisted ? PersistenceHelper.getObjectIdentifier(epm) + " " : "") + toVersion(epm) + " " + (epm.getFamilyTableStatus() == 0 ? "" : String.valueOf(epm.getFamilyTableStatus()) + " ") + ((inWorkspace) ? "NEW " : "");
        out.append(cadDocMsg + "\n");
        if (logger != null) logger.debug("  " + cadDocMsg);

        String lifecycleMsg = rpad("LC", width) + epm.getLifeCycleName() + " [" + toString(epm.getLifeCycleState()) + "]";
        out.append(lifecycleMsg + "\n");
        if (logger != null) logger.debug("  " + lifecycleMsg);

        String appMsg = rpad("AApp", width) + toString(epm.getAuthoringApplication()) + ((epm.getAuthoringAppVersion() == null) ? "" : (" " + epm.getAuthoringAppVersion().getVersionName()));
        out.append(appMsg + "\n");
        if (logger != null) logger.debug("  " + appMsg);

        String typeMsg = rpad("Doc Type", width) + toString(epm.getDocType());
        if (epm.getDocSubType() != null) {
            typeMsg += " - " + toString(epm.getDocSubType());
        }
        out.append(typeMsg + "\n");
        if (logger != null) logger.debug("  " + typeMsg);

        // A RemoteException from the type service is rethrown wrapped in a WTException, so callers
        // handle only one exception type.
        try {
            String pwcTypeMsg = rpad("Type", width) + TypedUtilityServiceHelper.service.getExternalTypeIdentifier(epm);
            out.append(pwcTypeMsg + "\n");
            if (logger != null) logger.debug("  " + pwcTypeMsg);
        } catch (RemoteException e) {
            throw new WTException(e);
        }

        // The remaining sections need stored data (folder, attributes, links), so an unpersisted
        // document's report ends after the type line.
        if (!persisted) return out.toString();

        Folder folder = FolderHelper.service.getFolder((FolderEntry) epm);
        String folderMsg = rpad("Folder", width) + ((folder == null) ? "" : folder.getFolderPath());
        // "(WSF)" is appended when findWorkspaceObjects finds this document in at least one
        // workspace folder.
        if (findWorkspaceObjects(epm).size() > 0) {
            folderMsg += " (WSF)";
        }
        out.append(folderMsg + "\n");
        if (logger != null) logger.debug("  " + folderMsg);

        // The iteration and its master are paired by index with the labels "IBA" and "IBA (M)". A
        // holder with an empty attribute map prints no line.
        IBAHolder[] objs = new IBAHolder[]{epm, (EPMDocumentMaster) epm.getMaster()};
        String[] labels = {"IBA", "IBA (M)"};
        Map map;
        String ibaMsg;
        for (int i = 0; i < objs.length; i++) {
            map = DesignAssemblyHelper.getAttributeParameters(objs[i]);
            if (map.size() > 0) {
                ibaMsg = rpad(labels[i], width) + EPMLogHelper.toString(map);
                out.append(ibaMsg + "\n");
                if (logger != null) logger.debug("  " + ibaMsg);
            }
        }

        // Each member link gives one "Uses" line, with its annotation type in brackets when one
        // exists. The Uses line goes only into the returned text; only the link's attribute line
        // is also logged.
        WTValuedMap uses = findMemberLinks(epm);
        String annotationStr = "";
        for (Iterator it = uses.entrySet().iterator(); it.hasNext(); ) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) it.next();
            EPMMemberLink link = (EPMMemberLink) entry.getKeyAsPersistable();
            EPMStructureAnnotation anno = (EPMStructureAnnotation) entry.getValueAsPersistable();
            annotationStr = "";
            if (anno != null) {
                annotationStr = " [" + anno.getAnnotationType().toString() + "]";
            }
            out.append(rpad("Uses", width) + toString(link) + annotationStr + "\n");
            map = DesignAssemblyHelper.getAttributeParameters(link);
            if (map.size() > 0) {
                // The indented label is padded to width minus two. For example, "  IBA" plus four
                // spaces makes nine characters, which places this colon two columns left of the
                // main labels.
                ibaMsg = rpad("  IBA", width - 2) + EPMLogHelper.toString(map);
                out.append(ibaMsg + "\n");
                if (logger != null) logger.debug("  " + ibaMsg);
            }
        }
        return out.toString();
    }

    /**
     * Navigates the document's member links and collects, for each result row, the link, the other
     * side and the link annotation, in that column order. The map is keyed by link with the
     * annotation as value, which may be null; a repeated link keeps the last annotation.
     */
    private static WTValuedMap findMemberLinks(final EPMDocument anEPMDocument) throws WTException {
        List resultsVector = EPMNavigateHelper.navigate(anEPMDocument,
                new LinkRelationship(EPMDocument.class, EPMDocument.class, EPMMemberLink.class),
                new CollectItem[]{CollectItem.LINK, CollectItem.OTHERSIDE, CollectItem.LINK_ANNOTATION}).getRawResults();

        WTValuedMap map = new WTValuedHashMap();
        for (Iterator itr = resultsVector.iterator(); itr.hasNext(); ) {
            Object[] res = (Object[]) itr.next();
            EPMMemberLink aEPMMemberLink = (EPMMemberLink) res[0];
            EPMDocument aEPMDocument = (EPMDocument) res[1];
            EPMStructureAnnotation anno = (EPMStructureAnnotation) res[2];
            map.put(aEPMMemberLink, anno);
        }
        return map;
    }

    /**
     * Pads str with spaces to width characters and appends ": ". str must be no longer than width,
     * because a longer label gives a negative array size and the char array allocation throws.
     */
    private static String rpad(final String str, final int width) {
        char[] replicated = new char[width - str.length()];
        Arrays.fill(replicated, ' ');
        return str + String.valueOf(replicated) + ": ";
    }

    /**
     * Stores the element as "<name>.xml" in the export directory. Every failure, including a
     * missing directory, is only traced and never thrown, so logger must not be null.
     */
    public static void save(final EPMLogger logger, final IxbElement xmlElement, final String name) {
        try {
            final File directory = getDirectory();
            if (directory == null) {
                logger.trace("  wt.temp directory is not defined");
            } else {
                File f = xmlElement.store(new File(directory, name + ".xml"), "PLMImport_EPM");
                logger.trace("  XML file sent to " + f.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.trace("  Error writing the XML file to disk", e);
        }
    }

    /**
     * Resolves the "epmPLMImport" subdirectory under the directory named by the local property
     * wt.temp, creating it when absent. It returns null when the property is unset or empty, is
     * not an existing directory, or mkdirs fails. It caches the result only on success.
     */
    private static File getDirectory() throws IOException {
        if (tempDir != null) return tempDir;
        String tempDirName = (String) WTProperties.getLocalProperties().getProperty("wt.temp");
        if (tempDirName != null && tempDirName.length() > 0) {
            File rootDir = new File(tempDirName);
            if (rootDir.isDirectory()) {
                File tempDir1 = new File(rootDir, "epmPLMImport");
                if (tempDir1.exists()) {
                    tempDir = tempDir1;
                } else if (tempDir1.mkdirs()) {
                    tempDir = tempDir1;
                }
            }
        }
        return tempDir;
    }

    /**
     * Traces the attributes of the "masterIba" child first, when present, and then those held
     * directly on the element.
     */
    public static void printIBAs(final EPMLogger logger, final IxbElement xmlElement, final Importer importer) throws WTException {
        final IxbElement masterIba = xmlElement.getElement("masterIba");
        if (masterIba != null) {
            printIbaElements(logger, masterIba);
        }
        final IxbElement docIba = xmlElement;
        printIbaElements(logger, docIba);
    }

    /**
     * Collects each "iba" child into a map from its ibaPath to its ibaValue; a repeated path keeps
     * its last value. The trace names the element's tag so master and document attributes can be
     * told apart.
     */
    private static void printIbaElements(final EPMLogger logger, final IxbElement anIba) throws WTException {
        final Map ibas = new HashMap();
        Enumeration en = anIba.getElements("iba");
        while (en.hasMoreElements()) {
            IxbElement iba = (IxbElement) en.nextElement();
            ibas.put(iba.getValue("ibaPath"), iba.getValue("ibaValue"));
        }
        logger.trace("  XML IBA(" + anIba.getTag() + ") " + ibas.size() + ": " + EPMLogHelper.toString(ibas));
    }

    /**
     * Traces the attributes read from the holder, labelled with the holder's own string form.
     */
    public static void printIBAs(final EPMLogger logger, final IBAHolder ibaHolder) throws WTException {
        Map ibas = DesignAssemblyHelper.getAttributeParameters(ibaHolder);
        logger.trace("  IBA for " + EPMLogHelper.toString(ibaHolder) + ": " + EPMLogHelper.toString(ibas));
    }

    /**
     * Gives a short identifier for an import element. Link tags render as "tag(first, second)" by
     * recursing into their two role children. Reference and describe links use their handlers'
     * display text. Any other tag falls back to its ufid value. A null element, or one with no
     * ufid or no ufid value, yields the text "null" rather than null.
     */
    protected static String toString(final IxbElement xmlElement) throws WTException {
        if (xmlElement == null) return "null";
        String tag = xmlElement.getTag();
        if (tag.equals("EPMBuildHistory") || tag.equals("EPMBuildRule") || tag.equals("EPMDerivedRepHistory") || tag.equals("EPMDerivedRepRule") || tag.equals("EPMBuildRuleAssociationLink")) {
            IxbElement buildSource = xmlElement.getElement("buildSource");
            IxbElement buildTarget = xmlElement.getElement("buildTarget");
            return tag + "(" + toString(buildSource) + ", " + toString(buildTarget) + ")";
        }
        if (tag.equals("EPMReferenceLink")) {
            return ExpImpForEPMReferenceLink.getDisplayInformation(xmlElement);
        }
        if (tag.equals("EPMVariantLink")) {
            IxbElement variant = xmlElement.getElement("variant");
            IxbElement generic = xmlElement.getElement("generic");
            return tag + "(" + toString(variant) + ", " + toString(generic) + ")";
        }
        if (tag.equals("EPMContainedIn")) {
            IxbElement contains = xmlElement.getElement("contains");
            IxbElement containedIn = xmlElement.getElement("containedIn");
            return tag + "(" + toString(contains) + ", " + toString(containedIn) + ")";
        }
        // Unlike EPMContainedIn, this tag lists the container first and the contained element
        // second.
        if (tag.equals("ModelItemContainedIn")) {
            IxbElement containedIn = xmlElement.getElement("containedIn");
            IxbElement contains = xmlElement.getElement("contains");
            return tag + "(" + toString(containedIn) + ", " + toString(contains) + ")";
        }
        if (tag.equals("EPMDescribeLink")) {
            return ExpImpForEPMDescribeLink.getDisplayInformation(xmlElement);
        }
        if (tag.equals("WTPartUsageLink")) {
            IxbElement usedBy = xmlElement.getElement("usedBy");
            IxbElement uses = xmlElement.getElement("uses");
            return tag + "(" + toString(usedBy) + ", " + toString(uses) + ")";
        }
        if (tag.equals("ChoiceMappableChoiceLink")) {
            IxbElement choiceMappableRef = xmlElement.getElement("choiceMappableRef");
            IxbElement choiceRef = xmlElement.getElement("choiceRef");
            return tag + "(" + toString(choiceMappableRef) + ", " + toString(choiceRef) + ")";
        }
        if (tag.equals("RegisteredOptionSetLink")) {
            IxbElement optionsetAssignableRef = xmlElement.getElement("optionsetAssignable");
            IxbElement optionsetMasterRef = xmlElement.getElement("optionsetMaster");
            return tag + "(" + toString(optionsetAssignableRef) + ", " + toString(optionsetMasterRef) + ")";
        }
        if (tag.equals("OptionChoiceMasterLink")) {
            IxbElement optionReference = xmlElement.getElement("optionReference");
            IxbElement choiceMasterRef = xmlElement.getElement("choiceMasterRef");
            return tag + "(" + toString(optionReference) + ", " + toString(choiceMasterRef) + ")";
        }
        // default case
        IxbElement md = xmlElement.getElement("ObjectID/ufid");
        if (md == null) md = xmlElement.getElement("ObjectReference/ufid");
        if (md == null) return "null";
        if (md.getValue() == null) return "null";
        return md.getValue();
    }

    /**
     * Logs each pair as prefix, element text, "-->" and object text. Nothing is built when debug
     * logging is off. Any exception is caught and logged as a warning, so a formatting failure
     * cannot break the caller's import.
     */
    public static void debug(final EPMLogger logger, final String prefix, final Collection<IxbHndHelper.ElementObjectPair> pairs) {
        if (logger.isDebugEnabled() == false) return;
        try {
            for (Iterator iter = pairs.iterator(); iter.hasNext(); ) {
                final IxbHndHelper.ElementObjectPair pair = (IxbHndHelper.ElementObjectPair) iter.next();
                final IxbElement xmlElement = pair.element;
                logger.debug(prefix + toString(xmlElement) + "-->" + EPMLogHelper.toString(pair.object));
            }
        } catch (final Exception e) {
            logger.warn("Exception caught while logging debugging information");
            logger.warn(e);
        }
    }

}
