/*
 * Exports a library's team and project plans as a "LibraryConfig" document, and imports such a
 * document back into the importer's target library. On export, exportObject builds the document
 * and exportProductConfig writes a base-data element, one projectMember element per role with its
 * principals, an OrgStructure element and one projectPlan element per plan. On import,
 * createObject runs inside one transaction. It updates the library, then goes through each child
 * section by tag name in a fixed order, posting progress feedback and handing most sections back
 * to the importer. The member and guest helpers share state with later steps through the current
 * MethodContext: the "TRANSACTION_CREATED_ROLES" holder and the EXTENDABLE_CONTAINER flag. Any
 * exception thrown before commit rolls back everything done during the import.
 */
package wt.pdmlink;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.library.WTLibrary;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.template.creator.creatorResource;
import wt.ixb.handlers.netmarkets.NMImportProperties;
import wt.ixb.handlers.netmarkets.NMIxResources;
import wt.ixb.handlers.netmarkets.NMProjectConstants;
import wt.ixb.handlers.netmarkets.OrgStructureIXHandler;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.handlers.netmarkets.TeamExportHolder;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.ix.ProjectPlanIxHandler;
import wt.team.RolePrincipalMap;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Binds this handler to WTLibrary with root tag "LibraryConfig". This is the same tag exportObject
 * writes as the document root and createObject checks with checkTag, so the three must stay in
 * step.
 */
@ExportableType(handlerType = "Class", className = WTLibrary.class, generateCode = false, rootTag = "LibraryConfig")
public class LibConfigIxHandler
        extends _LibConfigIxHandler {
    private static final NMProjectConstants.TemplateDocInfo templDocTags = new NMProjectConstants.TemplateDocInfo();
    private static final PDMProductConstants.LibraryConfigInfo projectTags = new PDMProductConstants.LibraryConfigInfo();
    private static final NMProjectConstants.TypeBasedRuleInfo tbRuleTags = new NMProjectConstants.TypeBasedRuleInfo();
    private static final NMProjectConstants.OrgConfigInfo orgTags = new NMProjectConstants.OrgConfigInfo();
    private static final NMProjectConstants.EngineRuleInfo engineTags = new NMProjectConstants.EngineRuleInfo();
    private static final NMProjectConstants.SeedObjectRuleInfo seedTags = new NMProjectConstants.SeedObjectRuleInfo();
    private static final PDMProductConstants.ProductTemplateInfo prdTempl = new PDMProductConstants.ProductTemplateInfo();
    private static final NMProjectConstants.ProjectEnumTypeInfo petTags = new NMProjectConstants.ProjectEnumTypeInfo();
    private static final NMProjectConstants.ProjectMemberInfo memberTags = new NMProjectConstants.ProjectMemberInfo();
    private static final NMProjectConstants.CollabTemplateInfo forumTempls = new NMProjectConstants.CollabTemplateInfo();
    private static final NMProjectConstants.ForumAndNotebookSpecInfo specTags = new NMProjectConstants.ForumAndNotebookSpecInfo();
    private static final NMProjectConstants.DocTemplateInfo docTemplTags = new NMProjectConstants.DocTemplateInfo();
    private static final NMProjectConstants.OrgStructureInfo accessControlRulesTags = new NMProjectConstants.OrgStructureInfo();
    private static final NMProjectConstants.IndexPolicyRulesInfo indexPolicyRulesTags = new NMProjectConstants.IndexPolicyRulesInfo();
    private static final NMProjectConstants.PreferenceInstanceInfo preferenceTags = new NMProjectConstants.PreferenceInstanceInfo();

    /**
     * Resource bundle name passed with every feedback message key and every WTException message
     * key in this handler.
     */
    private static final String _rb = "wt.ixb.handlers.netmarkets.NMIxResources";

    /**
     * The values 1 and 2 are also passed as literals to postFeedback below: level 1 for a
     * section's begin and end messages, level 2 for the messages about each object in it.
     */
    public static final int TYPE_LEVEL = 1;
    public static final int OBJECT_LEVEL = 2;

    /**
     * Creates a new document with a "LibraryConfig" root, fills it through exportProductConfig and
     * passes it to the exporter. Any exception from building or storing is logged with
     * LogHelper.devExc and not rethrown, so the caller returns normally and no document is stored
     * once building fails.
     */
    @Override
    public void exportObject(Object object, Exporter exporter)
            throws WTException
    {
        if (NMImportProperties.VERBOSE) System.out.println("=> LibConfigIxHandler.exportObject: " + ((WTLibrary) object).getName());
        try
        {
            WTLibrary library = (WTLibrary) object;

            IxbDocument document = IxbHelper.newIxbDocument();

            IxbElement rootElement = document.createRootElement("LibraryConfig");

            // Must run before storeDocument, because the stored document is the one whose root
            // this call fills.
            exportProductConfig(library, rootElement, exporter);

            exporter.storeDocument(document);
        } catch (Exception e) {
            LogHelper.devExc(e, "exportObject: could not export object = <" + object + ">");
        }

        if (NMImportProperties.VERBOSE) System.out.println("   LibConfigIxHandler.exportObject: " + ((WTLibrary) object).getName());
    }

    /**
     * Writes the library's configuration under the given element in this order: BaseProductData,
     * the team roles, OrgStructure, then the plans. As an example, a team with role A holding two
     * principals and role B holding none gives two projectMember elements. The first has a Role
     * child and two principal reference children; the second has only its Role child.
     */
    public void exportProductConfig(WTLibrary library, IxbElement element, Exporter exporter)
            throws WTException
    {
        IxbElement baseDataElement = element.addElement("BaseProductData");
        // exportProductBaseInfo writes nothing, so BaseProductData is an empty element. It still
        // makes createObject call importBaseLibraryInfo on import, because that step only checks
        // that the element exists.
        exportProductBaseInfo(library, baseDataElement, exporter);

        // Reads the team of the library's own container. The import side instead asks for the team
        // through modifySharedTeam(importer).
        ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam(library);

        Vector roles = containerTeam.getRoles();
        if (roles.size() > 0) {
            for (Enumeration roleEnum = roles.elements(); roleEnum.hasMoreElements(); ) {
                Role role = (Role) roleEnum.nextElement();

                // Each role gets its own projectMember element, even when it has no principals, so
                // the role itself is recreated on import.
                IxbElement memberElement = element.addElement("projectMember");
                ProjectIXUtils.addRoleElem(memberElement, role);

                // Every principal found for this role is written as a separate
                // WTPrincipalReference attribute inside the role's projectMember element.
                // importProjectMember reads these back by that tag name.
                List roleMembers = containerTeam.getAllPrincipalsForTarget(role);
                for (int i = 0; i < roleMembers.size(); i++) {
                    WTPrincipalReference principalReference = (WTPrincipalReference) roleMembers.get(i);

                    IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, principalReference, memberElement, exporter);
                }
            }
        }

        // Written with no children. On import, createObject still passes this element to the three
        // OrgStructureIXHandler import calls.
        element.addElement("OrgStructure");

        Enumeration plans = ProductIXUtils.getPlans(library);

        while (plans.hasMoreElements()) {
            ProjectPlan plan = (ProjectPlan) plans.nextElement();
            IxbElement planElement = element.addElement("projectPlan");
            // A new ProjectPlanIxHandler is made for each plan, and each plan is written into its
            // own projectPlan element.
            ProjectPlanIxHandler planHandler = new ProjectPlanIxHandler();
            planHandler.exportPlan(plan, planElement, exporter);
        }
    }

    /**
     * Returns null for every element, so the import never reports an existing object as matching.
     */
    @Override
    public Object findAmongExistingObjectsInternal(IxbElement element, Importer importer) throws WTException {
        return null;
    }

    /**
     * Imports a LibraryConfig element into the importer's target container, which must be a
     * non-null WTLibrary. Everything after that check runs in one transaction, and the method
     * returns null on success. The sections are taken in a fixed order: base data, team, role
     * maps, guests, template filtering, org structure, rules, loaders, structures, preferences,
     * templates, plans, enum types, forums and notebooks, and finally ad-hoc ACLs. Each section
     * with a begin/end pattern posts a level-1 header before its items and a level-1 footer after
     * them. Items with a label also get a level-2 pair of messages around their import.
     */
    @Override
    public Object createObject(IxbElement element, Importer importer) throws WTException
    {
        ProjectIXUtils.checkTag(element, "LibraryConfig");

        // Uses getContainer here, while the member and guest helpers use getReferencedContainer on
        // the same reference.
        WTLibrary library = (WTLibrary) importer.getTargetContainerRef().getContainer();

        if (library == null)
            throw new WTException(_rb, NMIxResources.NULL_PRJ_CONTAINER, null);
        // The transaction is started inside the try. The finally block checks whether commit was
        // reached and rolls back if it was not.
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            IxbElement baseDataElement = element.getElement("BaseProductData");

            if (baseDataElement != null) {
                // The returned library replaces the local one. The QMS check and the ad-hoc ACL
                // import further down both work on this returned instance.
                library = ProductIXUtils.importBaseLibraryInfo(library, baseDataElement, importer);
            }

            // For QMS-type libraries that have a team reference, the administrators group is
            // renamed "QMS MANAGER". Its description is set from the creator resource bundle,
            // filled with the display name of the role of the same name, and the group is saved.
            // Any failure here is rethrown as a WTException carrying only the localized message,
            // which ends the import and rolls it back.
            if (library.isQMSTypeContainer()) {
                try {
                    WTGroup administrators = library.getAdministrators();

                    if (library.getContainerTeamReference() != null) {
                        administrators.setName("QMS MANAGER");
                        Role role = Role.toRole("QMS MANAGER");
                        administrators.setDescription(WTMessage.getLocalizedMessage("wt.inf.template.creator.creatorResource", creatorResource.ADMIN_GROUP_DESCRIPTION, new Object[] {
                                role.getDisplay() }));
                        PersistenceHelper.manager.save(administrators);
                    }
                } catch (Exception e) {
                    throw new WTException(e.getLocalizedMessage());
                }
            }

            // Imports a SharedTeamDef child, if one is present, before any projectMember element
            // is processed.
            importSharedTeam(element, importer);
            Enumeration elements;
            IxbElement child;
            Object[] feedbackArgs;
            // true until the section header feedback has been posted
            boolean first = true;
            // Only projectMember elements that have a Role child with a roleType attribute are
            // imported; the rest are skipped without feedback. For example, with three elements
            // where the second has no Role: one header, two pairs of item messages, and one footer
            // are posted.
            for (elements = element.getElements("projectMember"); (elements != null) && (elements.hasMoreElements()); ) {
                child = (IxbElement) elements.nextElement();
                IxbElement roleElement = child.getElement("Role");
                String roleType = null;

                if (roleElement != null) {
                    roleType = roleElement.getAttribute("roleType");
                }
                if (roleType != null) {
                    if (first) {
                        first = false;
                        ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "projectMember" }, 1);
                    }

                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, new Object[] { "projectMember", roleType }, 2);

                    // importProjectMember stores the TRANSACTION_CREATED_ROLES holder in the
                    // MethodContext on each call, so roles and members added here build up across
                    // calls within this import.
                    importProjectMember(child, importer);

                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, new Object[] { "projectMember", roleType }, 2);
                }
            }

            // The footer is posted only when the header was posted, that is when at least one
            // member element was imported.
            if (!first) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "projectMember" }, 1);
            }

            child = element.getElement("ExportedRoleMemberMap");

            if (child != null) {
                importer.importElement(child);
            }

            child = element.getElement("ExportedGuestMembers");

            if (child != null)
            {
                // The EXTENDABLE_CONTAINER flag is set before guests are imported. It is not
                // removed in this method, so later steps in the same MethodContext also see it.
                MethodContext.getContext().put(WTContainerHelper.EXTENDABLE_CONTAINER, Boolean.TRUE);
                importGuestMembers(child, importer);
            }

            child = element.getElement("ExportedTemplateFiltering");

            if (child != null)
            {
                importer.importElement(child);
            }

            child = element.getElement("OrgStructure");
            if (child != null) {
                // The order is domains, then org groups, then folders, all read from the same
                // OrgStructure element.
                OrgStructureIXHandler.importDomainStructure(child, importer);
                OrgStructureIXHandler.importOrgGroups(child, importer);
                OrgStructureIXHandler.importFolderStructure(child, importer);
            }

            elements = element.getElements("ACLRule");

            // The header and footer are posted only when at least one ACLRule exists. Compare
            // ProjectEnumType below, which posts them whenever its list is non-null.
            if ((elements != null) && (elements.hasMoreElements()))
            {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "ACLRule" }, 1);

                while (elements.hasMoreElements())
                {
                    child = (IxbElement) elements.nextElement();

                    feedbackArgs = new Object[] { "ACLRule", child.getValue(child.toString()) };
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                    importer.importElement(child);

                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
                }

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "ACLRule" }, 1);
            }

            elements = element.getElements("AccessControlRule");

            if ((elements != null) && (elements.hasMoreElements()))
            {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "AccessControlRule" }, 1);

                while (elements.hasMoreElements())
                {
                    child = (IxbElement) elements.nextElement();

                    // Each access control rule is labelled in the feedback by its "persistedType"
                    // value.
                    feedbackArgs = new Object[] { "AccessControlRule", child.getValue("persistedType") };
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                    importer.importElement(child);

                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
                }

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "AccessControlRule" }, 1);
            }

            elements = element.getElements("IndexPolicyRule");

            if ((elements != null) && (elements.hasMoreElements()))
            {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "IndexPolicyRule" }, 1);

                while (elements.hasMoreElements())
                {
                    child = (IxbElement) elements.nextElement();

                    feedbackArgs = new Object[] { "IndexPolicyRule", child.getValue(child.toString()) };
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                    importer.importElement(child);

                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
                }

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "IndexPolicyRule" }, 1);
            }

            // first is reset so that each section after this point decides on its own header and
            // footer.
            first = true;
            for (elements = element.getElements("NmLoader"); (elements != null) && (elements.hasMoreElements()); ) {
                if (first) {
                    // This section's header and footer use the localized WORKFLOWS_LIFECYCLES text
                    // instead of the tag name. Its items are imported without per-item feedback.
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { new WTMessage(_rb, NMIxResources.WORKFLOWS_LIFECYCLES, null).getLocalizedMessage() }, 1);

                    first = false;
                }

                child = (IxbElement) elements.nextElement();
                importer.importElement(child);
            }
            if (!first) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { new WTMessage(_rb, NMIxResources.WORKFLOWS_LIFECYCLES, null).getLocalizedMessage() }, 1);
            }

            first = true;
            for (elements = element.getElements("TypeBasedRule"); (elements != null) && (elements.hasMoreElements()); ) {
                if (first) {
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "TypeBasedRule" }, 1);

                    first = false;
                }

                child = (IxbElement) elements.nextElement();
                // Each type-based rule is labelled by its "className" value.
                feedbackArgs = new Object[] { "TypeBasedRule", child.getValue("className") };

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                importer.importElement(child);

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
            }

            if (!first) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "TypeBasedRule" }, 1);
            }

            first = true;
            for (elements = element.getElements("SeedObjectRuleSet"); (elements != null) && (elements.hasMoreElements()); ) {
                if (first) {
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "SeedObjectRuleSet" }, 1);

                    first = false;
                }

                child = (IxbElement) elements.nextElement();
                // The lookups through InstanceBasedRule and EngineRule are chained with no null
                // checks. Each SeedObjectRuleSet is therefore expected to carry both nested
                // elements, because the rule name label comes from the inner one.
                String ruleName = child.getElement("InstanceBasedRule").getElement("EngineRule").getValue("ruleName");

                feedbackArgs = new Object[] { "SeedObjectRuleSet", ruleName };

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                importer.importElement(child);

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
            }

            if (!first) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "SeedObjectRuleSet" }, 1);
            }

            first = true;
            // createFromRule, ProductStructure, PreferenceInstance, DocumentTemplate and
            // TemplateDocument only get the section header and footer, with no per-item messages.
            for (elements = element.getElements("createFromRule"); (elements != null) && (elements.hasMoreElements()); ) {
                if (first) {
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "createFromRule" }, 1);

                    first = false;
                }

                child = (IxbElement) elements.nextElement();
                if (NMImportProperties.VERBOSE) System.out.println("Create from rule: " + child);
                importer.importElement(child);
            }

            if (!first) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "createFromRule" }, 1);
            }

            first = true;
            for (elements = element.getElements("ProductStructure"); (elements != null) && (elements.hasMoreElements()); ) {
                child = (IxbElement) elements.nextElement();

                if (first) {
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "ProductStructure" }, 1);

                    first = false;
                }

                importer.importElement(child);
            }

            if (!first) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "ProductStructure" }, 1);
            }

            first = true;
            for (elements = element.getElements("PreferenceInstance"); (elements != null) && (elements.hasMoreElements()); ) {
                child = (IxbElement) elements.nextElement();

                if (first) {
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "PreferenceInstance" }, 1);

                    first = false;
                }

                importer.importElement(child);
            }

            if (!first) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "PreferenceInstance" }, 1);
            }

            first = true;
            for (elements = element.getElements("DocumentTemplate"); (elements != null) && (elements.hasMoreElements()); ) {
                child = (IxbElement) elements.nextElement();
                if (first) {
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "DocumentTemplate" }, 1);

                    first = false;
                }

                importer.importElement(child);
            }

            if (!first) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "DocumentTemplate" }, 1);
            }

            first = true;
            for (elements = element.getElements("TemplateDocument"); (elements != null) && (elements.hasMoreElements()); ) {
                child = (IxbElement) elements.nextElement();
                if (first) {
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "TemplateDocument" }, 1);

                    first = false;
                }

                importer.importElement(child);
            }

            if (!first) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "TemplateDocument" }, 1);
            }

            first = true;
            for (elements = element.getElements("projectPlan"); (elements != null) && (elements.hasMoreElements()); ) {
                child = (IxbElement) elements.nextElement();

                if (first) {
                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "projectPlan" }, 1);

                    first = false;
                }

                // Each plan is labelled by the "name" value of its executionInfo child, read with
                // no null check on that child.
                feedbackArgs = new Object[] { "projectPlan", child.getElement("executionInfo").getValue("name") };

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                importer.importElement(child);

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
            }

            if (!first) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "projectPlan" }, 1);
            }

            // section feedback is posted whenever the element list exists, even if empty
            elements = element.getElements("ProjectEnumType");
            if (elements != null) {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "ProjectEnumType" }, 1);

                while (elements.hasMoreElements()) {
                    child = (IxbElement) elements.nextElement();

                    // Each enum type is labelled by its "typeName" value.
                    feedbackArgs = new Object[] { "ProjectEnumType", child.getValue("typeName") };

                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                    importer.importElement(child);

                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
                }

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "ProjectEnumType" }, 1);
            }

            elements = element.getElements("DiscussionForumTemplate");
            if ((elements != null) && (elements.hasMoreElements()))
            {
                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_TYPE, new Object[] { "DiscussionForumTemplate" }, 1);

                while (elements.hasMoreElements()) {
                    child = (IxbElement) elements.nextElement();

                    // Each forum template is labelled by its "name" value.
                    feedbackArgs = new Object[] { "DiscussionForumTemplate", child.getValue("name") };

                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                    importer.importElement(child);

                    ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
                }

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.TYPE_LOADED, new Object[] { "DiscussionForumTemplate" }, 1);
            }

            // NotebookTemplate, ForumSpec and NotebookSpec are single optional elements. Each gets
            // only the level-2 item messages, labelled by its "templateName" value, with no
            // section header or footer.
            child = element.getElement("NotebookTemplate");

            if (child != null) {
                feedbackArgs = new Object[] { "NotebookTemplate", child.getValue("templateName") };

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                importer.importElement(child);

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
            }

            child = element.getElement("ForumSpec");
            if (child != null) {
                feedbackArgs = new Object[] { "name", child.getValue("templateName") };

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                importer.importElement(child);

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
            }

            child = element.getElement("NotebookSpec");
            if (child != null) {
                feedbackArgs = new Object[] { "NotebookSpec", child.getValue("templateName") };

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.LOAD_OBJECT, feedbackArgs, 2);

                importer.importElement(child);

                ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.OBJECT_LOADED, feedbackArgs, 2);
            }

            // Reads the ad-hoc ACL entry set from the root element and applies it to the library
            // instance returned by importBaseLibraryInfo, when that step ran.
            IxbHndHelper.importAttribute(ExpImpForAdHocAclEntrySetAttr.class, library, element, importer);

            // The success message is posted before commit.
            ProjectIXUtils.postFeedback(importer, _rb, NMIxResources.PROJECT_IMPORT_SUCCEEDED, null, 1);
            transaction.commit();
            // Setting the transaction to null tells the finally block that commit succeeded, so it
            // skips the rollback.
            transaction = null;
            return null;
        }
        finally
        {
            // Reached with a non-null transaction only when an exception was thrown after
            // construction and before commit. Every change made during the import is then undone.
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    /**
     * Adds one role and its principals to the target library's team. It returns without changes if
     * the importer may not update the team, if no team is found, or if the Role element is missing
     * or does not resolve. It builds a snapshot of the team's current role-principal maps, so
     * roles and members already present are not added again. The finally block always writes the
     * TRANSACTION_CREATED_ROLES holder back to the MethodContext, including after early returns
     * and exceptions. This lets the holder build up across calls.
     */
    private void importProjectMember(IxbElement element, Importer importer)
            throws WTException
    {
        WTLibrary library = (WTLibrary) importer.getTargetContainerRef().getReferencedContainer();

        if (library == null)
            throw new WTException(_rb, NMIxResources.NULL_PRJ_CONTAINER, null);
        // The permission check comes after the null-container check, so a missing container still
        // throws even when team updates are not allowed.
        if (!ProjectIXUtils.canUpdateTeam(importer)) {
            return;
        }
        if (NMImportProperties.VERBOSE) System.out.println("=> importProjectMember");

        // roles and members added during the current transaction, shared through the method context
        TeamExportHolder createdRoles = (TeamExportHolder) MethodContext.getContext().get("TRANSACTION_CREATED_ROLES");
        if (createdRoles == null) {
            createdRoles = new TeamExportHolder();
        }
        try
        {
            ProjectIXUtils.checkTag(element, "projectMember");

            // The team is looked up with the modifySharedTeam(importer) flag. The matching call in
            // importGuestMembers uses the same flag.
            ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam(library, ProjectIXUtils.modifySharedTeam(importer));

            if (containerTeam == null) {
                return;
            }

            TeamExportHolder existingTeam = new TeamExportHolder();

            // The first two arguments are null. Every map returned goes into existingTeam, which
            // is rebuilt on every call and is used only for the duplicate checks below.
            for (Enumeration roleMaps = ContainerTeamHelper.service.findRolePrincipalMap(null, null, containerTeam); roleMaps.hasMoreElements(); )
            {
                existingTeam.addRoleMemberMap((RolePrincipalMap) roleMaps.nextElement());
            }

            IxbElement roleElement = element.getElement("Role");

            if (roleElement != null) {
                Role role = ProjectIXUtils.getRole(roleElement, library);
                if (NMImportProperties.VERBOSE) System.out.println("   role = " + role);
                if (role != null) {
                    if (NMImportProperties.VERBOSE) System.out.println("   adding role: " + role.toString());

                    // Only a role missing from the snapshot is added to the team and recorded in
                    // createdRoles. A role that already exists still has its new members recorded
                    // in createdRoles below.
                    if (!existingTeam.hasRole(role)) {
                        containerTeam.addPrincipal(role, null);
                        existingTeam.addRole(role);
                        createdRoles.addRole(role);
                    }

                    // The team is saved whether or not a role was added, and the saved instance
                    // replaces the local one used by addMembers.
                    containerTeam = (ContainerTeam) PersistenceHelper.manager.save(containerTeam);

                    Enumeration references = element.getElements("WTPrincipalReference");

                    if (NMImportProperties.VERBOSE) System.out.println("   WTPrincipalReference, has elements = " + references.hasMoreElements());

                    List principals = new ArrayList<>();
                    List principalReferences = new ArrayList<>();

                    while (references.hasMoreElements()) {
                        IxbElement referenceElement = (IxbElement) references.nextElement();
                        WTPrincipalReference reference = (WTPrincipalReference) IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, referenceElement, importer);

                        // A reference that cannot be resolved is reported on standard output, even
                        // when VERBOSE is off, and skipped.
                        if (reference == null) {
                            System.out.println("principal \"" + referenceElement.getValue("name") + "\" does not exist!");
                            continue;
                        }

                        WTPrincipal principal = reference.getPrincipal();

                        if (NMImportProperties.VERBOSE) System.out.println("   adding roleMember map entry: principal = " + principal.getName() + ", role = " + role.toString());

                        // Principals the snapshot already shows in this role are left out of both
                        // lists. For example, with refs X and Y where X is already a member, only
                        // Y is passed to addMembers and recorded.
                        if (!existingTeam.roleHasMember(role, reference)) {
                            principals.add(principal);
                            principalReferences.add(reference);
                        }
                    }
                    // Called even when the list is empty, for example when every principal was
                    // already a member or none resolved.
                    ContainerTeamHelper.service.addMembers(containerTeam, role, principals);

                    existingTeam.addMembersToRole(role, principalReferences);

                    createdRoles.addMembersToRole(role, principalReferences);
                    return;
                }
                // Reached when the Role element exists but getRole returns null.
                if (NMImportProperties.VERBOSE) System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
                return;
            }
            // Reached when the projectMember element has no Role child at all.
            if (NMImportProperties.VERBOSE) System.out.println(" No role or invalid role specified, principals cannot be added to empty role hence returning doing nothing ");
        }
        finally
        {
            MethodContext.getContext().put("TRANSACTION_CREATED_ROLES", createdRoles);
        }
    }

    /**
     * Adds every principal that resolves from the WTPrincipalReference children to the target
     * library's team as guests. References that return null, and references whose principal is
     * null, are skipped without a message. Like importProjectMember, it throws on a missing
     * container and returns silently when team updates are not allowed. A null element leaves the
     * team unchanged.
     */
    public void importGuestMembers(IxbElement element, Importer importer)
            throws WTException
    {
        WTLibrary library = (WTLibrary) importer.getTargetContainerRef().getReferencedContainer();

        if (library == null)
            throw new WTException(_rb, NMIxResources.NULL_PRJ_CONTAINER, null);
        if (!ProjectIXUtils.canUpdateTeam(importer)) {
            return;
        }
        if (element != null)
        {
            // The EXTENDABLE_CONTAINER flag is set here as well, so callers other than
            // createObject get it too.
            MethodContext.getContext().put(WTContainerHelper.EXTENDABLE_CONTAINER, Boolean.TRUE);

            if (NMImportProperties.VERBOSE) System.out.println("=> importGuestMembers");

            ProjectIXUtils.checkTag(element, "ExportedGuestMembers");

            ContainerTeam containerTeam = ContainerTeamHelper.service.getContainerTeam(library, ProjectIXUtils.modifySharedTeam(importer));

            if (containerTeam == null) {
                return;
            }

            Enumeration references = element.getElements("WTPrincipalReference");

            if (NMImportProperties.VERBOSE) System.out.println("   WTPrincipalReference, has elements = " + references.hasMoreElements());

            List guests = new ArrayList<>();

            while (references.hasMoreElements()) {
                IxbElement referenceElement = (IxbElement) references.nextElement();

                WTPrincipalReference reference = (WTPrincipalReference) IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, referenceElement, importer);

                if (reference == null)
                    continue;
                WTPrincipal principal = reference.getPrincipal();
                if (principal == null) {
                    continue;
                }
                guests.add(principal);
            }

            // Called with the collected list even when it is empty.
            ContainerTeamHelper.service.addGuestMembers(containerTeam, guests);
        }
    }

    /**
     * Hands an optional SharedTeamDef child to the importer. createObject calls it before the
     * member sections.
     */
    private void importSharedTeam(IxbElement element, Importer importer)
            throws WTException
    {
        IxbElement sharedTeamElement = element.getElement("SharedTeamDef");
        if (sharedTeamElement != null)
            importer.importElement(sharedTeamElement);
    }

    /**
     * Called by exportProductConfig with the BaseProductData element. Because nothing is added,
     * that element always goes out empty.
     */
    public static void exportProductBaseInfo(WTLibrary library, IxbElement element, Exporter exporter)
            throws WTException {
        // no base data is written for libraries
    }

    /**
     * Returns the same fixed priority value for every import through this handler.
     */
    @Override
    public int getImportPriority() throws WTException {
        return 42;
    }

}
