/*
 * Keeps ReportTemplateViewLink rows in step with the report template views that each report
 * template references, and protects templates that others use as views. registerListeners hooks
 * four listeners to persistence events. PRE_INSERT and PRE_MODIFY set the session principal as
 * modifier. PRE_MODIFY also vetoes renaming, moving or dropping columns of a template that has
 * view links. INSERT creates links for each referenced view, and UPDATE reconciles the existing
 * links against the current view list. Each listener narrows the event's collection to
 * ReportTemplate objects in AbstractReportTemplateListener before its processReportTemplates runs,
 * and referenced views are resolved to object ids by container path and name.
 */
package wt.query.template;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.qml.Util;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.xml.xslt.DOMXMLSource;

/**
 *
 * Helper class that contains methods for listening for report template events that are needed
 * to keep the report template view links correct and consistent.
 *
 * @see ReportTemplate
 */
public class ReportTemplateViewHelper {

    /**
     * Resource bundle name passed with the templateResource keys in the localized WTExceptions
     * raised by the view checks.
     */
    private static final String RESOURCE = "wt.query.template.templateResource";
    private static final Logger LOGGER =
            LogR.getLogger ("wt.query.template");

    /**
     * Passed to each appendSelect call as the class-list position of the selected attribute; every
     * QuerySpec built here appends exactly one class, so position 0 always refers to it.
     */
    private static final int[] INDEX = {0};
    /**
     * One shared service name is given to all four listener instances.
     */
    private static final String LISTENER_NAME = ReportTemplateViewHelper.class.getName();
    private static final ReportTemplateInsertListener INSERT_LISTENER =
            new ReportTemplateInsertListener(LISTENER_NAME);
    private static final ReportTemplateUpdateListener UPDATE_LISTENER =
            new ReportTemplateUpdateListener(LISTENER_NAME);
    private static final ReportTemplateModifierListener MODIFIER_LISTENER =
            new ReportTemplateModifierListener(LISTENER_NAME);
    private static final ReportTemplatePreUpdateListener PRE_UPDATE_LISTENER =
            new ReportTemplatePreUpdateListener(LISTENER_NAME);

    /**
     * Method registers the different listeners to a Windchill Manager Service.
     *
     * @param service - Windchill Manager Service
     */
    public static void registerListeners(ManagerService service) {
        service.addEventListener(INSERT_LISTENER, PersistenceManagerEvent.generateEventKey("INSERT"));
        service.addEventListener(UPDATE_LISTENER, PersistenceManagerEvent.generateEventKey("UPDATE"));
        // The modifier listener is registered for both pre-events, so new and modified templates
        // both get the session principal before they are written.
        service.addEventListener(MODIFIER_LISTENER, PersistenceManagerEvent.generateEventKey("PRE_INSERT"));
        service.addEventListener(MODIFIER_LISTENER, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        // PRE_MODIFY carries two listeners; this second one can veto the modify by throwing from
        // its checks.
        service.addEventListener(PRE_UPDATE_LISTENER, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
    }

    /**
     * Resolved once at class load and stays null when the report builder class or its method
     * cannot be found; the catch logs a warning instead of letting class initialization fail.
     */
    private static final Method REPORT_BUILDER_HELPER_BUILD_CONTAINER_NAME_MAP;
    static {
        Method method = null;
        try {
            final Class<?> helper;
            helper = Class.forName("com.ptc.windchill.enterprise.reportBuilder.ReportBuilderHelper");
            // Looked up with a single ReportTemplate parameter;
            // buildReportTemplateViewContainerNamesMap invokes it with a null target, as a static
            // method.
            method = helper.getMethod("buildReportTemplateViewContainerNamesMap", ReportTemplate.class);
        } catch(Exception e) {
            LOGGER.warn("ReportTemplateHelper static: unable to initialize ReportBuilderHelper methods", e);
        }
        REPORT_BUILDER_HELPER_BUILD_CONTAINER_NAME_MAP = method;
    }

    private abstract static class AbstractReportTemplateListener extends ServiceEventListenerAdapter {

        public AbstractReportTemplateListener(String serviceName) {
            super(serviceName);
        }

        /**
         * Handles the notifyVetoableMultiObjectEvent event.
         * This implementation checks whether object is ReportTemplate and invokes processing.
         *
         * @param event - vetoable multi object event that is being notified.
         */
        public void notifyVetoableMultiObjectEvent(Object event) throws Exception {
            // Events that are not KeyedEvent instances are ignored.
            if (event instanceof KeyedEvent) {
                WTCollection reportTemplates = (WTCollection)
                    ((KeyedEvent) event).getEventTarget();
                // Narrows a mixed batch to its report templates, so subclasses can cast every
                // element to ReportTemplate; an empty result skips processing.
                reportTemplates = reportTemplates.subCollection(ReportTemplate.class);
                if (reportTemplates.size() > 0) {
                    processReportTemplates(reportTemplates);
                }
            }
        }

        /**
         * Processes report templates in a collection. This method should be overriden
         * by different sublasses.
         *
         * @param reportTemplates - report templates collection.
         */
        protected abstract void processReportTemplates(WTCollection reportTemplates)
                throws WTException, WTPropertyVetoException;
    }

    private static class ReportTemplateInsertListener extends AbstractReportTemplateListener {

        public ReportTemplateInsertListener(String serviceName) {
            super(serviceName);
        }

        /**
         * Handles the notifyVetoableMultiObjectEvent event.
         * This implementation checks whether object is ReportTemplate and creates
         * needed links.
         *
         * @param event - vetoable multi object event that is being notified.
         */
        public void notifyVetoableMultiObjectEvent(Object event) throws Exception {
            // Only delegates to the base filtering; the real work for each listener happens in its
            // processReportTemplates.
            super.notifyVetoableMultiObjectEvent(event);
        }

        /**
         * Processes report templates in a collection.
         *
         * @param reportTemplates - report templates collection.
         */
        protected void processReportTemplates(WTCollection reportTemplates)
                throws WTException, WTPropertyVetoException {
            // Passing null tells processReportTemplateLinks that no links exist yet, so each view
            // the freshly inserted template references gets a new link.
            processReportTemplateLinks(reportTemplates, null);
        }
    }

    private static class ReportTemplateUpdateListener extends AbstractReportTemplateListener {

        public ReportTemplateUpdateListener(String serviceName) {
            super(serviceName);
        }

        /**
         * Handles the notifyVetoableMultiObjectEvent event.
         * This implementation checks whether object is ReportTemplate and modifies links
         * accordingly.
         *
         * @param event - vetoable multi object event that is being notified.
         */
        public void notifyVetoableMultiObjectEvent(Object event) throws Exception {
            super.notifyVetoableMultiObjectEvent(event);
        }

        /**
         * Processes report templates in a collection.
         *
         * @param reportTemplates - report templates collection.
         */
        protected void processReportTemplates(WTCollection reportTemplates)
                throws WTException, WTPropertyVetoException {
            // Existing links are read first so processReportTemplateLinks can keep links whose
            // view is still referenced, add missing ones and delete the rest, rather than
            // rebuilding all of them.
            Map<Long, Map<Long, Long>> viewLinkMap = queryLinkMap(reportTemplates);
            processReportTemplateLinks(reportTemplates, viewLinkMap);
        }
    }

    private static class ReportTemplateModifierListener extends AbstractReportTemplateListener {

        public ReportTemplateModifierListener(String serviceName) {
            super(serviceName);
        }

        /**
         * Handles the notifyVetoableMultiObjectEvent event.
         * This implementation checks whether object is ReportTemplate and sets its
         * modifier.
         *
         * @param event - vetoable multi object event that is being notified.
         */
        public void notifyVetoableMultiObjectEvent(Object event) throws Exception {
            super.notifyVetoableMultiObjectEvent(event);
        }

        /**
         * Processes report templates in a collection.
         *
         * @param reportTemplates - report templates collection.
         */
        protected void processReportTemplates(WTCollection reportTemplates)
                throws WTException, WTPropertyVetoException {
            // Runs in the pre-events, so the modifier is set on the in-memory objects before they
            // are stored.
            processReportTemplateModifier(reportTemplates);
        }
    }

    private static class ReportTemplatePreUpdateListener extends AbstractReportTemplateListener {

        public ReportTemplatePreUpdateListener(String serviceName) {
            super(serviceName);
        }

        /**
         * Handles the notifyVetoableMultiObjectEvent event.
         * This implementation checks whether object is ReportTemplate and verifies that changes to
         * name or container are allowed w/o invalidating existing view links.
         *
         * @param event - vetoable multi object event that is being notified.
         */
        public void notifyVetoableMultiObjectEvent(Object event) throws Exception {
            super.notifyVetoableMultiObjectEvent(event);
        }

        /**
         * Processes report templates in a collection.
         *
         * @param reportTemplates - report templates collection.
         */
        protected void processReportTemplates(WTCollection reportTemplates)
                throws WTException, WTPropertyVetoException {
            // Expands the whole batch across ReportTemplateViewLink via its "source" role in one
            // call, giving a map from each template's object reference to a WTArrayList of links;
            // processReportTemplateViewColumns treats each link's source as a template that uses
            // this one as a view.
            Map map = wt.fc.PersistenceServerHelper.expand(
                    reportTemplates, "source", ReportTemplateViewLink.class);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("processReportTemplates(): reportTemplates=" +
                        reportTemplates + " map=" + map);
            }
            // A null or empty map means no template in the batch is used as a view, so nothing
            // needs checking.
            if (map != null && map.size() > 0) {
                Iterator it = reportTemplates.persistableIterator();
                while (it.hasNext()) {
                    ReportTemplate reportTemplate = (ReportTemplate) it.next();
                    // Keyed by an ObjectReference built from the template's identifier; a template
                    // with no entry gets null and is left unchecked.
                    WTArrayList links = (WTArrayList)
                            map.get(ObjectReference.newObjectReference(
                            reportTemplate.getPersistInfo().getObjectIdentifier()));
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("processReportTemplateViewFrom(): reportTemplate=" +
                                reportTemplate + " links=" + links);
                    }
                    if (links != null && links.size() > 0) {
                        // Name, container and referenced columns may not change while other
                        // report templates refer to this one as a view.
                        processReportTemplateViewFrom(reportTemplate);
                        // The cheaper name and container check runs first and throws before the
                        // QML of every referring template is parsed.
                        processReportTemplateViewColumns(reportTemplate, links);
                    }
                } // while
            } // if
        }
    }

    /**
     * Vetoes the modify by throwing when the incoming name or container differs from the stored
     * state, because referring templates locate their views by container path and name (see
     * buildReportTemplateViewList).
     */
    private static void processReportTemplateViewFrom(ReportTemplate reportTemplate)
            throws WTException, WTPropertyVetoException {
        // Restored from the database, this copy still holds the values from before the pending
        // modify.
        ReportTemplate current =
                (ReportTemplate) wt.fc.PersistenceServerHelper.manager.restore(reportTemplate);
        String newName = reportTemplate.getName();
        String currentName = current.getName();
        WTContainerRef newContainer = reportTemplate.getContainerReference();
        WTContainerRef currentContainer = current.getContainerReference();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("processReportTemplateViewFrom(): reportTemplate=" +
                    reportTemplate + "{" + newName + "," + newContainer + "} current=" +
                    current + "{" + currentName + "," + currentContainer + "}");
        }
        // The name is compared first, so a change of both name and container reports only the
        // name.
        if (!newName.equals(currentName)) {
            Object[] params = {newName, currentName};
            throw new WTException(RESOURCE, templateResource.VIEW_NAME_IN_USE, params);
        }
        if (!newContainer.equals(currentContainer)) {
            Object[] params = {newName, currentContainer, newContainer};
            throw new WTException(RESOURCE, templateResource.VIEW_CONTAINER_IN_USE, params);
        }
    }

    /**
     * Compares the heading attributes of the select elements in the stored and incoming QML; each
     * heading that disappears is checked against every referring template, and the modify is
     * vetoed if one still uses it through a reportViewAttribute element.
     */
    private static void processReportTemplateViewColumns(ReportTemplate reportTemplate,
        WTArrayList links) throws WTException, WTPropertyVetoException {
        ReportTemplate current =
                (ReportTemplate) wt.fc.PersistenceServerHelper.manager.restore(reportTemplate);
        DOMXMLSource dom =
                ReportTemplateHelper.convertToDOM(reportTemplate.getXMLSource());
        DOMXMLSource currentDom =
                ReportTemplateHelper.convertToDOM(current.getXMLSource());
        try {
            List<String> headings =
                    Util.getAttributes(Util.getSelectElements(dom.getNode(), true), "heading");
            List<String> currentHeadings =
                    Util.getAttributes(Util.getSelectElements(currentDom.getNode(), true), "heading");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("processReportTemplateViewColumns(): reportTemplate=" +
                        reportTemplate + " newHeadings=" + headings +
                        " currentHeadings=" + currentHeadings);
            }
            // Removing new attribute headings from current to find out which attributes
            // have been removed or changed.
            currentHeadings.removeAll(headings);
            // Example: stored headings [Name, Number, State] and new [Name, State, Owner] leave
            // [Number]; a renamed heading also lands here because its old text is gone, and
            // removeAll drops every copy of a heading still present.
            if (currentHeadings.size() > 0) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("processReportTemplateViewColumns(): reportTemplate=" +
                        reportTemplate + " modifiedHeadings=" + currentHeadings);
                }
                // some attributes have been removed or changed
                Iterator it = links.persistableIterator();
                while (it.hasNext()) {
                    ReportTemplateViewLink link = (ReportTemplateViewLink) it.next();
                    ReportTemplate viewReportTemplate = link.getSource();
                    // Each referring template's QML is parsed once and then searched for every
                    // removed heading.
                    DOMXMLSource viewDom =
                            ReportTemplateHelper.convertToDOM(viewReportTemplate.getXMLSource());
                    for (String attributeHeading : currentHeadings) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("processReportTemplateViewColumns(): source=" +
                                viewReportTemplate + " heading=" + attributeHeading);
                        }
                        // Matches reportViewAttribute elements whose reportViewHeading attribute
                        // equals the removed heading; the first match throws, naming this
                        // template, the heading and the referring template.
                        NodeList nodeList = wt.query.qml.Util.
                            getElementsWithAttribute(viewDom.getNode(),
                                                     "reportViewAttribute",
                                                     "reportViewHeading",
                                                     attributeHeading);
                        if (nodeList.getLength() > 0) {
                            // source view report template refers to a removed attribute column
                            Object[] params =
                                { reportTemplate.getName(), attributeHeading, viewReportTemplate.getName() };
                            throw new WTException(RESOURCE, templateResource.VIEW_COLUMN_IN_USE, params);
                        }
                    }
                } // while
            }
        } catch (SAXException e) {
            // SAXException raised while reading the DOMs is rethrown wrapped in WTException to fit
            // the method's throws clause.
            throw new WTException(e);
        }
    }

    /**
     * Sets the current session principal as modifier on each template in the batch, overwriting
     * any value the caller set.
     */
    private static void processReportTemplateModifier(WTCollection reportTemplates)
            throws WTException, WTPropertyVetoException {
        WTPrincipalReference modifier =
                SessionHelper.manager.getPrincipalReference();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("processReportTemplateModifier(): modifier=" + modifier +
                " reportTemplates=" + reportTemplates);
        }
        Iterator it = reportTemplates.persistableIterator();
        while (it.hasNext()) {
            ReportTemplate reportTemplate = (ReportTemplate) it.next();
            reportTemplate.setModifier(modifier);
        }
    }

    /**
     * Reconciles links per template, then writes in at most two operations: one insert of all new
     * links and one delete of all stale link ids. viewLinkMap maps source template id to a map of
     * view id to link id; null means no links exist.
     */
    private static void processReportTemplateLinks(WTCollection reportTemplates,
            Map<Long, Map<Long, Long>> viewLinkMap)
            throws WTException, WTPropertyVetoException {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("processReportTemplateLinks(): reportTemplates=" +
                    reportTemplates + " map=" + viewLinkMap);
        }

        // Inserts and deletes are collected across the whole batch so the database is touched once
        // for each kind.
        WTHashSet linksToInsert = new WTHashSet();
        ArrayList linksToDelete = new ArrayList();

        Iterator<?> it = reportTemplates.persistableIterator();
        while (it.hasNext()) {
            ReportTemplate reportTemplate = (ReportTemplate) it.next();
            // The numeric object id is the same key queryLinkMap uses for sources, so it is boxed
            // to Long for the lookup below.
            long reportTemplateOid =
                    reportTemplate.getPersistInfo().getObjectIdentifier().getId();
            List<Long> views = buildReportTemplateViewList(reportTemplate);
            Map<Long, Long> viewLinkIds =
                    viewLinkMap == null ? null : viewLinkMap.get(Long.valueOf(reportTemplateOid));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("processReportTemplateLinks(): reportTemplateOid=" +
                        reportTemplateOid + " views=" + views + " viewLinkMap=" + viewLinkIds);
            }
            if (views == null) {
                // Source report template not referencing any report template view.
                // Delete all existing view links
                if (viewLinkIds != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("processReportTemplateLinks() " +
                            "adding links to delete: reportTemplateOid=" +
                            reportTemplateOid + " links=" + viewLinkIds.values());
                    }
                    linksToDelete.addAll(viewLinkIds.values());
                }
            } else {
                if (viewLinkIds == null) {
                    // No existing view links; all views get new links.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("processReportTemplateLinks() " +
                            "adding new links: reportTemplateOid=" +
                            reportTemplateOid + " views=" + views);
                    }
                    // With no existing links every view in the list gets a link; an empty list
                    // adds none.
                    addNewLinks(reportTemplateOid, views, linksToInsert);
                } else {
                    // Need to synchronize existing links with the new view list.
                    // Remaining links in keySet at the end are removed views.
                    Set<Long> linksRemaining = viewLinkIds.keySet();

                    // First iterate through the new view list to add
                    // missing links
                    for (int i = 0; i < views.size(); i++) {
                        Long view = views.get(i);
                        // Removing from linksRemaining also removes the entry from viewLinkIds,
                        // since keySet is a live view of that map. Example: existing {10=100,
                        // 20=200} and views [20, 30] keep link 200, add a link to 30, and leave 10
                        // behind so link 100 is deleted.
                        if (viewLinkIds.containsKey(view)) {
                            // remove from set
                            linksRemaining.remove(view);
                        } else {
                            // Add a new link
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("processReportTemplateLinks() adding new link: reportTemplateOid=" +
                                    reportTemplateOid + " view=" + view);
                            }
                            addNewLink(reportTemplateOid, view, linksToInsert);
                        }
                    }

                    // mark links to be deleted
                    for (Long view : linksRemaining) {
                        // Entries still present after the loop are views no longer referenced, so
                        // their link ids can still be read here.
                        Long linkId = (Long) viewLinkIds.get(view);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("processReportTemplateLinks() " +
                                "adding link to delete: reportTemplateOid=" +
                                reportTemplateOid + " link=" + linkId +
                                " view=" + view);
                        }
                        linksToDelete.add(linkId);
                    }
                }
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("processReportTemplateLinks(): linksToInsert=" +
                linksToInsert + " linksToDelete=" + linksToDelete);
        }
        if (linksToInsert.size() > 0) {
            wt.fc.PersistenceServerHelper.manager.insert(linksToInsert);
        }
        // An empty delete list skips the delete entirely; a single id uses "=" and more than one
        // uses IN with an ArrayExpression.
        if (linksToDelete.size() > 0) {
            // Execute delete
            final DeleteBatchSpec op = new DeleteBatchSpec();
            // Targets the ReportTemplateViewLink table and deletes rows by link object id in one
            // batch statement.
            op.setTarget(new ClassTableExpression(ReportTemplateViewLink.class));
            final ClassAttribute linkOid = new ClassAttribute(ReportTemplateViewLink.class,
                    "thePersistInfo.theObjectIdentifier.id");
            SearchCondition sc = null;
            if (linksToDelete.size() == 1) {
                sc = new SearchCondition(linkOid, "=", new ConstantExpression(linksToDelete.get(0)));
            } else {
                sc = new SearchCondition(linkOid, "IN", new ArrayExpression(linksToDelete.toArray()));
            }
            op.appendWhere(sc, LogicalOperator.AND);
            wt.fc.PersistenceServerHelper.manager.execute(op);
        } // if linksToDelete.size() > 0
    }

    /**
     * Builds source id to (view id to link id) from each link's role A id, role B id and object
     * id, in the shape processReportTemplateLinks expects. The query has no where clause, so it
     * reads every link row; reportTemplates does not narrow it, and callers look up only their own
     * templates' ids.
     */
    private static Map<Long, Map<Long, Long>> queryLinkMap(WTCollection reportTemplates)
            throws WTException {
        final Map map = new HashMap();
        QuerySpec qs = new QuerySpec();
        qs.appendClassList(ReportTemplateViewLink.class, false);
        qs.appendSelect(new ClassAttribute(ReportTemplateViewLink.class, "roleAObjectRef.key.id"),
                INDEX, false);
        qs.appendSelect(new ClassAttribute(ReportTemplateViewLink.class, "roleBObjectRef.key.id"),
                INDEX, false);
        qs.appendSelect(new ClassAttribute(ReportTemplateViewLink.class,
                "thePersistInfo.theObjectIdentifier.id"),
                INDEX, false);

        // Rows are handed to addElement one at a time and folded straight into the map.
        ResultProcessor resultProcessor = new ResultProcessor() {
            public void addElement(Object o) throws WTException {
                Object[] objs = (Object[]) o;
                // Ids come back as some Number subtype, so they are normalized to Long to match
                // the Long keys used for lookups.
                Long source = ((Number) objs[0]).longValue();
                Long view   = ((Number) objs[1]).longValue();
                Long link   = ((Number) objs[2]).longValue();
                // A source seen for the first time gets its own inner map; a repeated source and
                // view pair keeps the last link id.
                Map viewsMap = (Map) map.get(source);
                if (viewsMap == null) {
                    viewsMap = new HashMap();
                    map.put(source, viewsMap);
                }
                viewsMap.put(view, link);
            }
            public int size() { return -1; }
        };
        wt.fc.PersistenceServerHelper.manager.query(qs, resultProcessor);
        return map;
    }

    /**
     * Resolves the referenced views to ReportTemplate object ids with one query per container
     * path. Returns null when the template references no views, and an empty list when the
     * referenced map is empty.
     */
    private static List<Long> buildReportTemplateViewList(ReportTemplate reportTemplate)
            throws WTException {
        List<Long> views = null;
        Map<String, List<String>> containerNamesMap = buildReportTemplateViewContainerNamesMap(reportTemplate);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("buildReportTemplateViewList(): reportTemplate=" + reportTemplate +
                " map=" + containerNamesMap);
        }
        if (containerNamesMap != null) {
            views = new ArrayList<Long>();
            for (Map.Entry<String, List<String>> entry : containerNamesMap.entrySet()) {
                String containerPath = entry.getKey();
                List<String> viewNames = entry.getValue();
                WTContainerRef containerRef =
                        WTContainerHelper.service.getByPath(containerPath);
                QuerySpec qs = new QuerySpec();
                qs.appendClassList(ReportTemplate.class, false);
                qs.appendSelect(new ClassAttribute(ReportTemplate.class,
                        "thePersistInfo.theObjectIdentifier.id"),
                        INDEX, false);
                // Both conditions are joined with AND and apply to the one class at position 0,
                // per andMap: same container, and a name among the listed view names.
                final CompositeWhereExpression cwe = new CompositeWhereExpression(LogicalOperator.AND);
                cwe.append(new SearchCondition(ReportTemplate.class, "containerReference.key", "=",
                        (ObjectIdentifier) containerRef.getKey()));
                cwe.append(new SearchCondition(ReportTemplate.class, "name",
                        (String[]) viewNames.toArray(new String[viewNames.size()]), true));
                int[] andMap = { 0, 0 };
                qs.appendWhere(cwe, andMap);
                QueryResult result = wt.fc.PersistenceServerHelper.manager.query(qs);
                int compared = 0;
                while (result.hasMoreElements()) {
                    Object[] objs = (Object[]) result.nextElement();
                    views.add(Long.valueOf(
                        ((Number) objs[0]).longValue()));
                    ++compared;
                }
                // A count mismatch means a referenced view name does not exist in that container.
                // Example: names [A, B] in one path with only A found gives compared 1 against 2
                // and throws VIEWS_NOT_FOUND; a single missing name throws VIEW_NOT_FOUND, vetoing
                // the event.
                if (compared != viewNames.size()) {
                    if (viewNames.size() == 1) {
                        throw new WTException(RESOURCE, templateResource.VIEW_NOT_FOUND,
                            new Object[] {viewNames.get(0), containerPath});
                    } else {
                        throw new WTException(RESOURCE, templateResource.VIEWS_NOT_FOUND,
                            new Object[] {viewNames.toString(), containerPath});
                    }
                }
            }
        }
        return views;
    }

    /**
     * Maps container path to the view names referenced in it. New Report Builder QML is delegated
     * to the reflectively found helper; other QML is scanned for reportView elements, and a
     * template with none yields null.
     */
    private static Map<String, List<String>> buildReportTemplateViewContainerNamesMap(
        final ReportTemplate reportTemplate) throws WTException {
        Map<String, List<String>> map = null;
        if (reportTemplate.isNewQml()) {
            try {
                map = (Map)REPORT_BUILDER_HELPER_BUILD_CONTAINER_NAME_MAP.invoke(null, reportTemplate);
            } catch(InvocationTargetException e) {
                // Exceptions thrown inside the helper arrive wrapped in InvocationTargetException
                // and are rewrapped as WTException.
                throw new WTException(e);
            } catch(IllegalAccessException e) {
                throw new WTException(e);
            }
        } else {  // Not a new Report Builder QML report template
            Node node = null;
            // Obtain report template view definitions from QML
            try {
                node = ReportTemplateHelper.convertToDOM(reportTemplate.getXMLSource()).getNode();
            } catch (SAXException e) {
                throw new WTException(e);
            }
            NodeList nodeList = Util.getElements(node, "reportView");
            // A null node list counts as zero elements, which leaves the map null rather than
            // empty.
            int size = nodeList == null ? 0 : nodeList.getLength();
            if (size > 0) {
                map = new HashMap<String, List<String>>();
                for (int i=0; i < size; i++) {
                    Element viewElement = (Element) nodeList.item(i);
                    String viewName = viewElement.getAttribute("name");
                    String viewContainer = viewElement.getAttribute("container");
                    // Views sharing a container attribute are grouped in one list, so
                    // buildReportTemplateViewList runs one query per container.
                    List<String> viewNames = map.get(viewContainer);
                    if (viewNames == null) {
                        viewNames = new ArrayList<String>();
                        map.put(viewContainer, viewNames);
                    }
                    viewNames.add(viewName);
                }
            }
        }
        return map;
    }

    private static void addNewLinks(long reportTemplateOid, List<Long> viewOids, WTCollection dest)
            throws WTException {
        // A null view list is treated as empty.
        int size = viewOids == null ? 0 : viewOids.size();
        for (int i = 0; i < size; i++) {
            addNewLink(reportTemplateOid, viewOids.get(i).longValue(), dest);
        }
    }

    private static void addNewLink(long reportTemplateOid, long viewOid, WTCollection dest)
            throws WTException {
        // Links are only built and collected here; processReportTemplateLinks inserts them all
        // together.
        dest.add(ReportTemplateViewLink.newReportTemplateViewLink(reportTemplateOid, viewOid));
    }
}
