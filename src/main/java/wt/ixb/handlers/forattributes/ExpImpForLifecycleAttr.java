package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.fedInfra.collaboration.CollaborationInfo;
import wt.fedInfra.collaboration.CollaborationInfoHelper;
import wt.fedInfra.collaboration.RepositoryType;
import wt.fedInfra.mapping.LifeCycleMappingInfo;
import wt.inf.container.WTContainerRef;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.CommonAttributeConflictChecker;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleServerHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.lifecycle.State;
import wt.pom.Transaction;
import wt.type.TypedUtility;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.workflow.listener.WfTransactionListener;

/**
 * A handler for the exporting and importing of life cycle attribute.
 *
 */

@ExportableType(handlerType = "Attribute", className = LifeCycleManaged.class, generateCode = false)
public class ExpImpForLifecycleAttr extends _ExpImpForLifecycleAttr implements CommonAttributeConflictChecker {

    /**
     * The default lifecycle name (not set currently ).
     */
    protected String defaultLifecycleName = null;

    /**
     * The default lifecycle state (not set currently ).
     */
    protected String defaultLifecycleState = null;

    /**
     * Lifecycletemplate object.
     */
    private LifeCycleTemplate lct = null;

    /**
     * Map for the lifecycle name and state.
     */
    private Hashtable<String, Boolean> lifeCycleTemplateInfos = new Hashtable<String, Boolean>();

    /**
     * For Life cycle state name.
     */
    private Hashtable<String, Boolean> lifeCycleStateInfos = new Hashtable<String, Boolean>();

    /**
     * Buffer used to get LifecycleState.
     */
    private StringBuffer workBuff = new StringBuffer();

    private static final String TRX_LISTENER_KEY = "WfTransactionListenerForFBR";

    /**
     * Exports a lifecycle attribute of an object. Adds the lifecycletemplate name to the attributes.
     *
     * @param theObject
     *            The Windchill object.
     * @param theElement
     *            The element representing the newly exported Windchill object.
     * @param theExporter
     *            The exporter instance that's orchestrating the export process.
     * @exception WTException.
     */
    @Override
    public void exportAttribute(Object theObject, IxbElement theElement, Exporter theExporter)
            throws WTException {

        try (ProfilePoint profpt = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleAttr_exportAttribute")) {
            LifeCycleManaged manager = (LifeCycleManaged) theObject;

            // Any failure is logged and swallowed, so one object's lifecycle problem does not stop
            // the whole export; the element may then lack lifecycle values.
            try {
                exportLifecycleAttribute(manager, theElement, theExporter);
            } catch (Exception e) {
                LogHelper.devExc(e, "Exception in ExpImpForLifecycle, ob=<" + theObject + ">");
            }
        }

    }

    /**
     * Exports a lifecycle attribute of an object. Adds the lifecycletemplate name to the attributes.
     *
     * @param theObject
     *            The Windchill object.
     * @param theElement
     *            The element representing the newly exported Windchill object.
     * @param theExporter
     *            The exporter instance that's orchestrating the export process.
     * @exception WTException.
     */
    protected void exportLifecycleAttribute(LifeCycleManaged theObject, IxbElement theElement, Exporter theExporter)
            throws WTException {

        try (ProfilePoint profpt = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleAttr_exportLifecycleAttribut")) {
            String lcTemplateName = null;
            String lifeCycleState = null;
            // Without access to the template, both name and state are written as the masked value
            // "(Secured information)", which every import path recognises and skips.
            if (!IxbHndHelper.hasAccess(theObject.getLifeCycleTemplate(), theExporter)) {
                lcTemplateName = "(Secured information)";
                lifeCycleState = "(Secured information)";
            }
            else {
                lcTemplateName = theObject.getLifeCycleName();
                // Only reached with access; getLifeCycleState is assumed non-null here.
                lifeCycleState = theObject.getLifeCycleState().toString();
            }

            IxbElement newElement = theElement.addValue("lifecycleInfo/lifecycleTemplateName", lcTemplateName);
            IxbElement newElement1 = theElement.addValue("lifecycleInfo/lifecycleState", lifeCycleState);

            // The type and both value elements are registered as common attributes under this
            // handler's class name, with the parent tag when the elements have a parent.
            theExporter.addCommonAttribute(this.getClass().getName(), "type",
                    theObject.getClass().getName());
            List<IxbElement> lst = new ArrayList<IxbElement>();
            lst.add(newElement);
            lst.add(newElement1);
            theExporter.addCommonAttribute(this.getClass().getName(), lst,
                    newElement.getParent() == null ? null : newElement.getParent().getTag());
        }
    }

    /**
     * Checks any conflicts for this import handler.
     *
     * @param theIxbXml
     *            The xml element for this LifeCycle attribute.
     * @param theImporter
     *            The importer instance.
     *
     * @exception WTException.
     */
    @Override
    public void checkConflictForAttribute(IxbElement theIxbXml, Importer theImporter)
            throws WTException {
        commonCheckConflictForAttribute(theIxbXml, theImporter);
    }

    /**
     * Check any conflicts for this import handler.
     *
     * @param theObject
     *            The object for which current imported xml element is for.
     * @param theIxbXml
     *            The xml element for this LifeCycle attribute.
     * @param theImporter
     *            The importer instance.
     *
     * @exception WTException
     */
    @Override
    public void checkConflictForAttribute(Object theObject, IxbElement theIxbXml, Importer theImporter)
            throws WTException {
        // In a partial import the type id may be absent; it is filled from the existing object so
        // later template-type checks have a type to key on.
        if (theImporter.isPartialImport() && theIxbXml.getValue("externalTypeId") == null) {
            String externaltypeId = TypedUtility.getExternalTypeIdentifier(theObject);
            theIxbXml.setValue("externalTypeId", externaltypeId);
            // Set an external to the element, so the ObjectGraph can retreive that on Name
            // Conflict
            // checks
            LogHelper.userLog(
                    "Partial import case and externalTypeId is null. So updating it to "
                            + externaltypeId + ", from XML " + theIxbXml.getValue("externalTypeId"));
        }
        commonCheckConflictForAttribute(theObject, theIxbXml, theImporter);
    }

    /**
     * Check any conflicts for this import handler.
     *
     * @param theElement
     *            The xml element for this LifeCycle attribute.
     * @param theImporter
     *            The importer instance.
     *
     * @exception WTException.
     */
    private void commonCheckConflictForAttribute(IxbElement theElement, Importer theImporter)
            throws WTException {

        try (ProfilePoint profpt = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleAttr_commonCheckConflictForAttribute")) {

            // In a partial import a missing name or state means the attribute is not being
            // changed, so no conflict is raised.
            if (theImporter.isPartialImport() && (theElement.getValue("lifecycleInfo/lifecycleTemplateName") == null
                    || theElement.getValue("lifecycleInfo/lifecycleState") == null)) {
                return; // No conflict if partial import and if any vital element is null
            }

            // Get the current object ID.
            String currentObjectID = theImporter.generalConflictSet.getCurrentObjectID();
            // Each flag tells whether the value still needs checking; the message keys "104"/"105"
            // and the default value are handed to the helper for the case the value is not
            // available.
            boolean chkLCTemplateConflict = isConflictCheckRequired(
                    "lifecycleInfo/lifecycleTemplateName", theElement,
                    theImporter, IXBConflictType.LC_TEMPLATE_NOT_FOUND, "104",
                    "attrib_value_not_available_default", this.defaultLifecycleName);

            boolean chkLCStateConflict = isConflictCheckRequired("lifecycleInfo/lifecycleState",
                    theElement, theImporter, IXBConflictType.LC_STATE_NOT_FOUND, "105",
                    "attrib_value_not_available_default", this.defaultLifecycleState);

            String lifeCycleName = null;
            if (chkLCTemplateConflict) {
                lifeCycleName = theElement.getValue("lifecycleInfo/lifecycleTemplateName");
                // A missing or masked template name cannot be resolved in the target, so it is
                // reported as template-not-found and checking stops.
                if (lifeCycleName == null
                        || "(Secured information)".equalsIgnoreCase(lifeCycleName)) {
                    String currentObjectClassName =
                            theImporter.generalConflictSet.getObjectClass(currentObjectID, theElement);
                    theImporter.generalConflictSet.addConflict(
                            IXBConflictType.LC_TEMPLATE_NOT_FOUND,
                            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                    this.lct == null ? "6" : "102", new Object[] {
                                            currentObjectID, lifeCycleName,
                                            currentObjectClassName },
                                    "lifecycleInfo/lifecycleTemplateName", lifeCycleName,
                                    currentObjectID, true),
                            theElement, theImporter, null);
                    return;
                }

                // Trimmed before lookup so surrounding whitespace in the XML does not cause a
                // false miss.
                lifeCycleName = lifeCycleName.trim();

                // When the name is already in conflict the state check is skipped, because the
                // state can only be validated against a found template.
                if (isLifeCycleNameContainConflict(lifeCycleName, theElement, theImporter)) // checking life cycle name for conflict
                {
                    return;
                }
            }

            String lifeCycleState = null;
            if (chkLCStateConflict) {
                lifeCycleState = theElement.getValue("lifecycleInfo/lifecycleState");
                if (lifeCycleState == null
                        || "(Secured information)".equalsIgnoreCase(lifeCycleState)) {
                    theImporter.generalConflictSet.addConflict(
                            IXBConflictType.LC_STATE_NOT_FOUND,
                            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.LC_STATE_NOT_FOUND,
                                    new Object[] {
                                            currentObjectID, lifeCycleState,
                                            lifeCycleName },
                                    "lifecycleInfo/lifecycleState", lifeCycleState, currentObjectID,
                                    true),
                            theElement, theImporter, null);
                    return;
                }
            }
            // The state is validated only when both values were checked; it relies on the template
            // stored by the name check above.
            if (chkLCTemplateConflict && chkLCStateConflict
                    && checkLifeCycleStateConflict(lifeCycleName, lifeCycleState)) {
                // A light preview records a mapping entry with type, template and state instead of
                // a plain message, so the conflict can be resolved by mapping.
                if (!theImporter.isLightPreview()) {
                    theImporter.generalConflictSet.addConflict(
                            IXBConflictType.LC_STATE_NOT_FOUND,
                            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.LC_STATE_NOT_FOUND,
                                    new Object[] {
                                            currentObjectID, lifeCycleState,
                                            lifeCycleName },
                                    "lifecycleInfo/lifecycleState", lifeCycleState, currentObjectID,
                                    true),
                            theElement, theImporter, null);
                } else {
                    String currentObjectClassName = theElement.getValue("externalTypeId");
                    LifeCycleMappingInfo mappingVal = new LifeCycleMappingInfo(
                            currentObjectClassName, lifeCycleName, lifeCycleState);
                    theImporter.generalConflictSet.addConflict(
                            IXBConflictType.LC_STATE_NOT_FOUND,
                            new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                    IXBImpConflictRB.ATTRIBUTE_LC_STATE_NOT_FOUND, new Object[] { lifeCycleState, lifeCycleName },
                                    "lifecycleInfo/lifecycleState", mappingVal, currentObjectID,
                                    true),
                            theElement, theImporter, null);
                }
            }
        }
    }

    /**
     * Check any conflicts for this import handler.
     *
     * @param theObject
     *            The object for which current imported xml element is for.
     * @param theElement
     *            The xml element for this LifeCycle attribute.
     * @param theImporter
     *            The importer instance.
     *
     * @exception WTException.
     */
    private void commonCheckConflictForAttribute(Object theObject, IxbElement theElement,
            Importer theImporter) throws WTException {
        if (theImporter.isPartialImport() && (theElement.getValue("lifecycleInfo/lifecycleTemplateName") == null
                || theElement.getValue("lifecycleInfo/lifecycleState") == null)) {
            return; // No conflict if partial import and if any vital element is null
        }

        // The object-independent checks run first; the checks below then compare against the
        // existing object.
        commonCheckConflictForAttribute(theElement, theImporter);

        boolean chkLCTemplateConflict = isConflictCheckRequired(
                "lifecycleInfo/lifecycleTemplateName", theElement,
                theImporter, IXBConflictType.LC_TEMPLATE_NOT_FOUND, "104",
                "attrib_value_not_available_default", this.defaultLifecycleName);

        boolean chkLCStateConflict = isConflictCheckRequired("lifecycleInfo/lifecycleState",
                theElement, theImporter, IXBConflictType.LC_STATE_NOT_FOUND, "105",
                "attrib_value_not_available_default", this.defaultLifecycleState);

        String lifeCycleName = null;
        // Import context data is populated from the object before the comparisons below.
        IxbHndHelper.populateImportContextData(theObject, theElement, theImporter);
        if (chkLCTemplateConflict) {
            lifeCycleName = theElement.getValue("lifecycleInfo/lifecycleTemplateName");
            // Unlike the object-less variant, a missing or masked name is not reported here; that
            // case is left to the common check above.
            if (lifeCycleName != null
                    && !"(Secured information)".equalsIgnoreCase(lifeCycleName)) {

                lifeCycleName = lifeCycleName.trim();
                // If the specified lifecycle does not exists we are expecting the main handler to
                // catch the conflict. So we will just return back.

                if (isLifeCycleNameContainConflict(lifeCycleName, theObject, theElement, theImporter)) // checking life cycle name for conflict
                {
                    return;
                }
                // Changing the template of an already stored object is a reassignment and needs
                // administrative access; a new object needs no check.
                if (theObject != null && theObject instanceof LifeCycleManaged) {
                    if (PersistenceHelper.isPersistent(theObject)) {
                        if (!(lifeCycleName.equals(((LifeCycleManaged) theObject).getLifeCycleName()))) {
                            boolean admin = AccessControlHelper.manager.hasAccess(
                                    (LifeCycleManaged) theObject, AccessPermission.ADMINISTRATIVE);
                            if (!admin) {
                                String currentObjectID = theImporter.generalConflictSet
                                        .getCurrentObjectID();
                                theImporter.generalConflictSet.addConflict(
                                        IXBConflictType.REASSIGN_LIFECYCLE_NOT_PERMITTED,
                                        new IXBImpConflict(
                                                "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                                "REASSIGN_LIFECYCLE_NOT_PERMITTED",
                                                new Object[] { currentObjectID }, currentObjectID,
                                                false),
                                        theElement, theImporter, null);
                            }
                        }
                    }
                }
            }

        }
        // State is read regardless of the template flag; a missing or masked state ends the checks
        // with no conflict.
        String lifeCycleState = theElement.getValue("lifecycleInfo/lifecycleState");
        if (lifeCycleState == null
                || "(Secured information)".equalsIgnoreCase(lifeCycleState)) {
            return;
        }
        lifeCycleState = lifeCycleState.trim();
        if (chkLCStateConflict && isLifeCycleStateContainsConfllict(lifeCycleState, theObject,
                theElement, theImporter)) // checking life cycle state name for conflict
        {
            return;
        }
        // Changing the state of a stored object needs SET_STATE or administrative permission;
        // otherwise a non-overridable conflict is recorded.
        if (theObject != null && theObject instanceof LifeCycleManaged) {
            if (PersistenceHelper.isPersistent(theObject)) {
                if (!(lifeCycleState
                        .equals(((LifeCycleManaged) theObject).getLifeCycleState().toString()))) {
                    boolean setState = AccessControlHelper.manager.hasAccess(
                            (LifeCycleManaged) theObject, AccessPermission.SET_STATE);
                    // administrator access doesn't provide SET_STATE
                    // permission, so have to check for admin too
                    if (!setState && !AccessControlHelper.manager.hasAccess((LifeCycleManaged) theObject,
                            AccessPermission.ADMINISTRATIVE)) {
                        String currentObjectID = theImporter.generalConflictSet.
                                getCurrentObjectID();
                        theImporter.generalConflictSet.addConflict(
                                IXBConflictType.SET_STATE_DENIED,
                                new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                        "SET_STATE_DENIED", new Object[] { currentObjectID },
                                        currentObjectID, false),
                                theElement, theImporter, null);
                    }
                }
            }
        }
    }

    /**
     * Checks the life cycle name for any conflict.
     *
     * The various conditions which may cause conflict are as follows:
     * 1.LifecycleTemplate Name is null.
     * 2.LifecycleTemplate Name is not null.
     * but it not found specified contexts.

     * @param theLifeCycleName
     *            The life cycle name of which conflict has to be checked.
     * @param theXml
     *            The xml element for this LifeCycle attribute.
     * @param theImporter
     *            The importer instance.
     *
     * @return boolean True if there is conflict else false.
     * @exception WTException
     */
    private boolean isLifeCycleNameContainConflict(String theLifeCycleName, IxbElement theXml,
            Importer theImporter) throws WTException {
        String currentObjectID = null;
        String currentObjectClassName = null;

        // Outside light preview the conflict set supplies the object id and class; in light
        // preview only the type id from the XML is available and the id stays null.
        if (!theImporter.isLightPreview()) {
            // Get the current object ID.
            currentObjectID = theImporter.generalConflictSet.getCurrentObjectID();

            // Now obtain the class name of the current object.
            currentObjectClassName =
                    theImporter.generalConflictSet.getObjectClass(currentObjectID, theXml);
        } else {
            currentObjectClassName = theXml.getValue("externalTypeId");
        }

        if (checkLifeCycleTemplateConflict(currentObjectID, theLifeCycleName,
                IxbHndHelper.getContainerRefFromImporter(theXml, theImporter), theXml, theImporter)) {
            if (!theImporter.isLightPreview()) {
                theImporter.generalConflictSet.addConflict(
                        IXBConflictType.LC_TEMPLATE_NOT_FOUND,
                        new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                this.lct == null ? "6" : "102",
                                new Object[] { currentObjectID, theLifeCycleName,
                                        currentObjectClassName },
                                "lifecycleInfo/lifecycleTemplateName", theLifeCycleName,
                                currentObjectID, true),
                        theXml, theImporter, null);
            } else {
                String lifeCycleStateName = theXml.getValue("lifecycleInfo/lifecycleState");

                LifeCycleMappingInfo mappingVal = new LifeCycleMappingInfo(
                        currentObjectClassName, theLifeCycleName, lifeCycleStateName);
                theImporter.generalConflictSet.addConflict(
                        IXBConflictType.LC_TEMPLATE_NOT_FOUND,
                        new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                                this.lct == null ? "126" : "127",
                                new Object[] { theLifeCycleName, currentObjectClassName },
                                "lifecycleInfo/lifecycleState", mappingVal, currentObjectID, true),
                        theXml, theImporter, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the life cycle name for any conflict.
     *
     * @param theLifeCycleName
     *            The life cycle name of which conflict has to be checked.
     * @param theObject
     *            The object for which current imported xml element is for.
     * @param theXml
     *            The xml element for this LifeCycle attribute.
     * @param theImporter
     *            The importer instance.
     * @return boolean True if there is conflict else false.
     * @exception WTException
     */
    private boolean isLifeCycleNameContainConflict(String theLifeCycleName, Object theObject,
            IxbElement theXml, Importer theImporter) throws WTException {
        if (theObject != null) {
            String currentObjectID = null;
            if (!theImporter.isLightPreview()) {
                currentObjectID = theImporter.generalConflictSet.getCurrentObjectID();
            }
            // Compares the imported name against the stored object's name; this overload assumes
            // theObject is LifeCycleManaged.
            IxbHndHelper.checkConflictAgainstExistingObject(
                    "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.LIFECYCLE, theLifeCycleName,
                    ((LifeCycleManaged) theObject).getLifeCycleName(), currentObjectID,
                    theImporter, theXml);
        }

        return false;
    }

    /**
     * Checks the life cycle state for any conflict.
     *
     * @param theLifeCycleState
     *            The life cycle state name.
     * @param theObject
     *            The object for which current imported xml element is for.
     * @param theXml
     *            The xml element for this LifeCycle attribute.
     * @param theImporter
     *            The importer instance.
     * @return boolean True if there is conflict else false.
     * @exception WTException
     */
    private boolean isLifeCycleStateContainsConfllict(String theLifeCycleState, Object theObject,
            IxbElement theXml, Importer theImporter) throws WTException {
        // Same comparison for the state, using message "19"; this method always returns false.
        if (theObject != null) {
            // Get the current object ID.
            String currentObjectID = theImporter.generalConflictSet.getCurrentObjectID();
            IxbHndHelper.checkConflictAgainstExistingObject(
                    "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.LIFECYCLE_STATE, theLifeCycleState,
                    ((LifeCycleManaged) theObject).getLifeCycleState().toString(), currentObjectID,
                    theImporter, theXml);
        }

        return false;
    }

    /**
     * This is a helper method to see if this handler can be overridable.
     *
     * @return boolean Indicates whether this handler is overridable or not.
     */
    protected boolean isOverridableConflict() {
        return false;
    }

    /**
     * Checks the life cycle template for any conflict.
     *
     * @param theOid
     *            The current object ID.
     * @param theLifeCycleTemplateName
     *            The life cycle template name.
     * @param theContextName
     *            The container reference in which the template is looked up.
     * @param theXml
     *            The xml element for this LifeCycle attribute.
     * @param theImporter
     *            The importer instance.
     * @return boolean True if there is conflict else false.
     * @exception WTException
     */
    private boolean checkLifeCycleTemplateConflict(String theOid, String theLifeCycleTemplateName,
            WTContainerRef theContextName, IxbElement theXml, Importer theImporter)
            throws WTException {
        String currentObjectClassName = theXml.getValue("externalTypeId");
        if (!theImporter.isLightPreview() && currentObjectClassName == null) {
            currentObjectClassName =
                    theImporter.generalConflictSet.getObjectClass(theOid, theXml);
        }
        // Cache key is template name concatenated with the external type id, e.g. "Basic" +
        // "WCTYPE|x" gives "BasicWCTYPE|x"; a null type id yields the suffix "null", and distinct
        // pairs can collide when concatenated.
        Boolean lifeCycleTemplateInfo =
                this.lifeCycleTemplateInfos.get(theLifeCycleTemplateName + currentObjectClassName);

        // This check runs after the cache read, so a null name was already looked up under the key
        // "null" plus the type; the assignment below has no effect because the method returns at
        // once.
        if (theLifeCycleTemplateName == null
                || "(Secured information)".equalsIgnoreCase(theLifeCycleTemplateName)) {
            {
                // If the life cycle not specified we need not worry.
                lifeCycleTemplateInfo = Boolean.FALSE;
                return false;
            }
        }

        PP("checkLifeCycleTemplateConflict: LifeCycleName = <" + theLifeCycleTemplateName + ">");

        if (lifeCycleTemplateInfo == null) {
            try {
                // The template found here is kept in a field and read later by
                // checkLifeCycleStateConflict and by the message choice ("6" when not found, "102"
                // when found); a cached hit skips this lookup and leaves the value from the
                // previous call.
                this.lct = LifeCycleHelper.service.getLifeCycleTemplate(
                        theLifeCycleTemplateName, theContextName);
            } catch (WTException wte) {
                // A failed lookup is treated the same as a missing template, so it is cached as
                // FALSE and reported as a conflict.
                this.lct = null;
            }

            if (this.lct == null) {
                lifeCycleTemplateInfo = Boolean.FALSE;
            } else {
                // A template that exists but does not support the object's type reports a conflict
                // without caching, so the lookup repeats for every element with this name and
                // type.
                if (!IxbHndHelper.isLCTemplateSupported(currentObjectClassName, lct)) {
                    return true;
                }
                lifeCycleTemplateInfo = Boolean.TRUE;
            }

            this.lifeCycleTemplateInfos
                    .put(theLifeCycleTemplateName + currentObjectClassName, lifeCycleTemplateInfo);
        }

        PP("checkLifeCycleTemplateConflict: LifeCycleTemplate exists = <"
                + lifeCycleTemplateInfo.booleanValue() + ">");

        return !lifeCycleTemplateInfo.booleanValue();
    }

    /**
     * Checks the life cycle state for any conflict.
     *
     * @param theLifeCycleName
     *            Name of the life cycle.
     * @param theLifeCycleState
     *            state of the life cycle.
     * @return boolean True if there is conflict else false.
     * @exception WTException
     */
    private boolean checkLifeCycleStateConflict(String theLifeCycleName, String theLifeCycleState)
            throws WTException {
        // Check dependency: I need the life cycle template, to be able to look
        // it up.
        if (this.lct != null && theLifeCycleName != null && theLifeCycleState != null) {
            // An access problem means it doesn't count.
            if ("(Secured information)".equals(theLifeCycleName)) {
                return false;
            } else if ("(Secured information)".equals(theLifeCycleState)) {
                return false;
            }

            PP("checkLifeCycleStateConflict: lifeCycleState = <" + theLifeCycleState
                    + ">");

            // State cache key is template name followed by state text, e.g. "Basic" + "INWORK"
            // gives "BasicINWORK"; the same key layout is built in the loop below, so both must
            // stay in step.
            String appendedName = theLifeCycleName + theLifeCycleState;

            Boolean lifeCycleStateInfo = this.lifeCycleStateInfos.get(appendedName);

            // On a miss, every state of the current template is cached as TRUE at once, so later
            // states of the same template are answered without another query.
            if (lifeCycleStateInfo == null) {
                Vector<State> allLifeCycleStates = null;

                try {
                    // States come from the template last stored in the field, which may belong to
                    // a different name than theLifeCycleName if the name check was skipped or
                    // served from cache.
                    allLifeCycleStates = LifeCycleHelper.service.findStates(this.lct);
                } catch (WTException wte) {
                    allLifeCycleStates = null;
                }

                if (allLifeCycleStates != null) {
                    int maxCount = allLifeCycleStates.size();

                    // Now set the information in the hashtable. This will
                    // be used on subsequent invocations.
                    for (int i = 0; i < maxCount; i++) {
                        // The shared buffer is cleared before each key is built; it is an instance
                        // field, so this method is not safe to call from several threads on one
                        // handler.
                        this.workBuff.delete(0, this.workBuff.length());
                        this.workBuff.append(theLifeCycleName);

                        State lifeCycleStates = allLifeCycleStates.elementAt(i);

                        this.workBuff.append(lifeCycleStates.toString());
                        this.lifeCycleStateInfos.put(this.workBuff.toString(), Boolean.TRUE);
                    }
                }

                lifeCycleStateInfo = this.lifeCycleStateInfos.get(appendedName);

                // A state not in the template is cached as FALSE so repeated missing states do not
                // query again.
                if (lifeCycleStateInfo == null) {
                    this.lifeCycleStateInfos.put(appendedName, Boolean.FALSE);
                    lifeCycleStateInfo = Boolean.FALSE;
                }
            }

            PP("checkLifeCycleStateConflict: lifeCycleState exists = <"
                    + lifeCycleStateInfo.booleanValue() + ">");

            return !lifeCycleStateInfo.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Imports a lifecycle attribute to an object.
     *
     * @param theObject
     *            The Windchill object.
     * @param theElement
     *            The element representing the imported Windchill object.
     * @param theImporter
     *            The importer instance that's orchestrating the import process.
     * @exception WTException.
     */
    @Override
    public Object importAttribute(Object theObject, IxbElement theElement, Importer theImporter)
            throws WTException {

        try (ProfilePoint profpt = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleAttr_importAttribute")) {
            LifeCycleManaged manager = (LifeCycleManaged) theObject;

            try {
                // Lifecycle is applied only when the importer asks for it; otherwise the object is
                // returned unchanged.
                if (theImporter.isMustImportLifeCycle()) {
                    manager = importLifecycleAttr(manager, theElement, theImporter);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.devExc(e,
                        "Exception in ExpImpForLifecycle, lifeCycleName/lifeCycleState=<"
                                + theElement.getValue("lifecycleInfo/lifecycleTemplateName") + "/"
                                + theElement.getValue("lifecycleInfo/lifecycleState") + ">");
                return null;
            }

            return manager;
        }
    }

    /**
     * Imports a lifecycle attribute to an object.
     *
     * @param theObject
     *            The Windchill object.
     * @param theElement
     *            The element representing the imported Windchill object.
     * @param theImporter
     *            The importer instance that's orchestrating the import process.
     * @exception WTException.
     */
    protected LifeCycleManaged importLifecycleAttr(LifeCycleManaged theObject, IxbElement theElement,
            Importer theImporter) throws WTException, WTPropertyVetoException {

        try (ProfilePoint profpt = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleAttr_importLifecycleAttr")) {
            String lifeCycleName = theElement.getValue("lifecycleInfo/lifecycleTemplateName");
            String lifeCycleState = theElement.getValue("lifecycleInfo/lifecycleState");

            // Do not import if either of them is null.
            if (lifeCycleName == null || lifeCycleState == null) {
                return theObject;
            }
            if (lifeCycleName.equals("(Secured information)")
                    || lifeCycleState.equals("(Secured information)")) {
                return theObject;
            }

            PP("LifeCycle name : " + lifeCycleName);
            PP("LifeCycle state : " + lifeCycleState);

            if (lifeCycleName != null) {
                lifeCycleName = lifeCycleName.trim();
            }

            if (lifeCycleState != null) {
                lifeCycleState = lifeCycleState.trim();
            }

            WTContainerRef contextName =
                    IxbHndHelper.getContainerRefFromImporter(theElement, theImporter);
            // The template is resolved again in the target container; a miss fails the import with
            // the same message key "6" used for template-not-found conflicts.
            LifeCycleTemplateReference lct = LifeCycleHelper.service
                    .getLifeCycleTemplateReference(lifeCycleName, contextName);

            if (lct == null) {
                String currentObjectID = theImporter.generalConflictSet.getCurrentObjectID();
                Object[] vals = { currentObjectID, lifeCycleName };
                throw new WTException("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.LC_TEMPLATE_NOT_FOUND, vals);
            }

            // OK, so we have a valid life cycle template reference.
            if (PersistenceHelper.isPersistent(theObject)) {
                // The first thing needs to be done here is to reassign the
                // LifeCycle.
                if ((theObject.getLifeCycleTemplate() == null)
                        || (theObject.getLifeCycleTemplate().equals(lct) == false)) {
                    theObject = LifeCycleHelper.service.reassign(theObject, lct);
                }
                if (lifeCycleState != null && (theObject.getLifeCycleState() == null
                        || theObject.getLifeCycleState().toString().equals(lifeCycleState) == false)) {
                    theObject = LifeCycleHelper.service.setLifeCycleState(theObject,
                            State.toState(lifeCycleState));
                }
            } else {
                // A new object is given its template and state directly, before it is first
                // stored.
                LifeCycleHelper.setLifeCycle(theObject, (LifeCycleTemplate) lct.getObject());
                if (lifeCycleState != null) {
                    LifeCycleServerHelper.setState(theObject, State.toState(lifeCycleState));
                }
            }

            return theObject;
        }
    }

    /**
     * Finalizes all checkings pertaining to this handler.
     *
     * @param theImporter
     *            The importer instance.
     *
     * @exception WTException
     */
    @Override
    public void finalizeCheckConflicts(Importer theImporter) throws WTException {}
    /**
     * Print message information.
     *
     * @param msg
     *            Message string.
     *
     */
    private static void PP(String msg) {
        LogHelper.devLog("ExpImpForLifecycleAttr: " + msg);
    }

    @Override
    public void prepareForImport(List<IxbElement> xmls, Importer importer) throws WTException {
        try (ProfilePoint profpt = ProfilePoint.profileActivity("ProfActivity_ExpImpForLifecycleAttr_prepareForImport")) {
            IXApplicationContext appContext = (importer.getContextData().getIXApplicationContext() == null) ? null
                    : importer.getContextData().getIXApplicationContext().getSubContext();

            if (LogHelper.isDevLogEnabled()) {
                PP("prepareForImport : context=" + importer.getContextData().getIXApplicationContext());
            }

            // The workflow listener setup below applies only to the PDM context replication
            // sub-context; every other import returns here.
            if (!IXApplicationContext.PDM_CONTEXT_REPLICATION.equals(appContext)) {
                PP("prepareForImport : No PACKAGE/PDM_CONTEXT_REPLICATION context. "
                        + importer.getContextData().getIXApplicationContext());
                return;
            }

            // Initialize the listener
            Object object = Transaction.getSharedMap().get(TRX_LISTENER_KEY);
            if (LogHelper.isDevLogEnabled()) {
                PP("Listener found in shared context = " + (object != null));
            }

            WfTransactionListener workflowListener = null;

            if (object instanceof WfTransactionListener) {
                workflowListener = (WfTransactionListener) object;
            }

            // When the key holds an object of another type, workflowListener stays null and the
            // loop below will fail on first use.
            if (object == null) {
                if (LogHelper.isDevLogEnabled()) {
                    PP("Listener not found in global context, initializing and adding in transaction");
                }
                workflowListener = WfTransactionListener.getInstance();
                Transaction.addTransactionListener(workflowListener);
                Transaction.getSharedMap().put(TRX_LISTENER_KEY, workflowListener);
            }

            // A set removes duplicate ufids when several iterations share one master.
            Collection<String> ufidStrings = new HashSet<String>();

            for (IxbElement wrapperTag : xmls) {
                if (wrapperTag.getElement("lifecycleInfo/lifecycleTemplateName") == null) {
                    if (LogHelper.isDevLogEnabled()) {
                        PP("No lifecycle related info found in XML " + wrapperTag.getTag());
                    }
                    continue;
                }

                workflowListener.addImportingLatestIteration(wrapperTag);

                // Versioned objects are identified by their master ufid, skipping masters the
                // listener already handled; objects without a master use their own ufid.
                if (wrapperTag.getElement("masterUfid") != null) {
                    String masterUfid = wrapperTag.getValue("masterUfid");

                    if (LogHelper.isDevLogEnabled()) {
                        PP("Master ufid " + masterUfid);
                    }
                    // If master is already processed there is no need to again
                    // process
                    if (!workflowListener.isMasterUfidProcessedInPrepare(masterUfid)) {
                        ufidStrings.add(masterUfid);
                    }

                } else if (wrapperTag.getElement("ObjectID/ufid") != null) {
                    String ufid = wrapperTag.getValue("ObjectID/ufid");
                    ufidStrings.add(ufid);
                    if (LogHelper.isDevLogEnabled()) {
                        PP("Non masted object found " + ufid);
                    }
                } else {
                    System.out.println("XML doesnot contains master ufid or ufid. "
                            + wrapperTag.getTag());
                }
            }

            if (LogHelper.isDevLogEnabled()) {
                PP("Ufids to process " + ufidStrings.size());
            }

            WTCollection masterObjects = new WTArrayList();
            WTCollection unMasteredObjects = new WTArrayList();

            if (!ufidStrings.isEmpty()) {
                Map<String, Federatable> map =
                        IxbHndHelper.getObjectsOfUfidStrings(ufidStrings, importer,
                                importer.getTargetContainerRef());
                if (LogHelper.isDevLogEnabled()) {
                    PP("Existing federated objects found for ufids, size " + map.size());
                }

                for (String ufid : map.keySet()) {
                    Federatable f = map.get(ufid);
                    // Masters are expanded into all their versions below; anything else is
                    // registered directly.
                    if (f instanceof Mastered) {
                        if (LogHelper.isDevLogEnabled()) {
                            PP("Master found for ufid " + ufid);
                        }

                        masterObjects.add(f);
                    } else {
                        if (LogHelper.isDevLogEnabled()) {
                            PP("Non-Iterated found for ufid " + ufid);
                        }
                        unMasteredObjects.add(f);
                    }
                }
            }

            if (LogHelper.isDevLogEnabled()) {
                PP("Existing master object found, size " + masterObjects.size());
            }

            if (LogHelper.isDevLogEnabled()) {
                PP("Existing non-master object found, size " + unMasteredObjects.size());
            }

            if (!unMasteredObjects.isEmpty()) {
                WTValuedMap infos = CollaborationInfoHelper.service.getCollaborationInfo(
                        unMasteredObjects, RepositoryType.LAST_KNOWN_REPOSITORY);

                // Collaboration info may come back either as the object or as a reference to it;
                // both forms are unwrapped to the same info.
                for (Object obj : unMasteredObjects.persistableCollection()) {
                    Object object2 = infos.get(obj);

                    if (object2 != null) {
                        CollaborationInfo info = null;
                        if (object2 instanceof CollaborationInfo) {
                            info = (CollaborationInfo) object2;
                        } else if (object2 instanceof WTReference) {
                            info = (CollaborationInfo) ((WTReference) object2).getObject();
                        }

                        workflowListener.addEntry((Federatable) obj, info, true, false);
                    } else {
                        PP("No collaboration info found for " + obj);
                    }
                }
            }

            if (!masterObjects.isEmpty()) {
                WTCollection allVersionsResult = new WTArrayList();

                // All versions of all masters are fetched in one query, and their collaboration
                // info in one more call, instead of one query per object.
                QueryResult latestVersion = VersionControlHelper.service.allVersionsOf(masterObjects,
                        Versioned.class);
                if (LogHelper.isDevLogEnabled()) {
                    PP(latestVersion.size() + " versions found for masters " + masterObjects.size());
                }

                // Copying into a collection leaves the query result still unread for the loop
                // below.
                allVersionsResult.addAll(latestVersion);

                WTValuedMap infos = CollaborationInfoHelper.service.getCollaborationInfo(
                        allVersionsResult, RepositoryType.LAST_KNOWN_REPOSITORY);

                while (latestVersion.hasMoreElements()) {
                    Versioned latestIteration = (Versioned) latestVersion.nextElement();
                    if (LogHelper.isDevLogEnabled()) {
                        PP("Control branch " + latestIteration.getBranchIdentifier()
                                + ", versioned " + latestIteration);
                    }

                    Object object2 = infos.get(latestIteration);

                    if (object2 != null) {
                        CollaborationInfo info = null;
                        if (object2 instanceof CollaborationInfo) {
                            info = (CollaborationInfo) object2;
                        } else if (object2 instanceof WTReference) {
                            info = (CollaborationInfo) ((WTReference) object2).getObject();
                        }
                        workflowListener.addEntry((Federatable) latestIteration, info, true, false);
                    } else {
                        PP("No collaboration info found for " + latestIteration);
                    }
                }

            }

        }
    }
}
