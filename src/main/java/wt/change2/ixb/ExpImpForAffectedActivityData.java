/*
 * Import/export handler for AffectedActivityData links joining a ChangeActivity2 in role A to a
 * Changeable2 in role B. On export it writes the superclass attributes and then the attributes
 * defined by ExpImpForAffectedActivityDataAttr. On import it first lets the superclass process the
 * whole batch of element/object pairs, then applies the local attributes to the list the
 * superclass returned. Each phase is timed with a ProfilePoint whose name is built from prefixes
 * set once in the static initializer. The handler also reports itself as a pending change link and
 * sets an import priority of 81.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.List;

import wt.change2.AffectedActivityData;
import wt.change2.ChangeActivity2;
import wt.change2.Changeable2;
import wt.change2.ixb.attr.ExpImpForAffectedActivityDataAttr;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

@ExportableType(handlerType = "Class",
                className = AffectedActivityData.class,
                generateCode = false,
                superClass = ExpImpForRelatedProductData.class,
                rootTag = "AffectedActivityData")
public class ExpImpForAffectedActivityData extends _ExpImpForAffectedActivityData {
	
	/**
	 * Prefixes are fixed when the class loads, so every profile action name is built from the same
	 * string and only a suffix is appended per call.
	 */
	private static final String EXPORT_PROFILE_PREFIX;
	private static final String IMPORT_PROFILE_PREFIX;

	static {
		// Export names come out as "ProfAction_CME_ExpImpForAffectedActivityData_" followed by a
		// suffix such as "exportAttributes_all".
		String className = ExpImpForAffectedActivityData.class.getSimpleName() + "_";
		EXPORT_PROFILE_PREFIX = "ProfAction_CME_" + className;
		IMPORT_PROFILE_PREFIX = "ProfAction_CMI_" + className;
	}
	
    @Override
    protected String getRootTag() {
        return "AffectedActivityData";
    }

    @Override
    protected Class<?> getLinkClass() {
        return AffectedActivityData.class;
    }

    @Override
    protected void exportAttributes(final Object obj, final IxbDocument doc, final Exporter idContext) throws WTException {
        // try-with-resources closes the profile point even when an export call throws WTException.
        try(ProfilePoint p1 = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "exportAttributes_all")) {
            super.exportAttributes(obj, doc, idContext);
            // Runs after the superclass export, so the local attributes are added to the document
            // after the inherited ones.
            IxbHndHelper.exportAttribute(ExpImpForAffectedActivityDataAttr.class, obj, doc, idContext);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(final List<IxbHndHelper.ElementObjectPair> infos, final Importer idContext) throws WTException {

        try(ProfilePoint p1 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_all")) {
        	List<IxbHndHelper.ElementObjectPair> objects;
        	
        	try(ProfilePoint p2 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_super")) {
        		// The superclass must run first, because its returned list, not the input infos,
        		// is what the local step works on and what this method returns.
        		objects = super.importObjectsAttributes(infos, idContext);
        	}
        	
        	try(ProfilePoint p3 = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_local")) {
                // Batch call over all pairs at once, inside its own profile point, so its time is
                // recorded apart from the superclass step.
                IxbHndHelper.importAttributeBatch(ExpImpForAffectedActivityDataAttr.class, objects, idContext);
                return objects;
        	}
        }
    }

    @Override
    protected Object createLinkObject(IxbElement linkElement, Importer idContext, Persistable companionA, Persistable companionB) throws WTException {
        // The factory takes the Changeable2 first and the ChangeActivity2 second, so companionB is
        // passed before companionA; swapped types fail at the casts.
        return AffectedActivityData.newAffectedActivityData((Changeable2) companionB, (ChangeActivity2) companionA);
    }

    @Override
    public int getImportPriority() throws WTException {
        // Evaluates to 81.
        return 66 + 15;
    }

    @Override
    protected String getLinkRoleATag() {
        return "affectedActivityData/ObjectReference";
    }

    @Override
    protected String getLinkRoleBTag() {
        return "affected/ObjectReference";
    }

    @Override
    protected boolean isRoleAFirst() {
        // Returns true, where the AcceptedStrategy handler returns false.
        return true;
    }

    @Override
    protected String getLinkResourceEntry() {
        return "164";
    }

    @Override
    protected boolean isPendingChangeLink() {
        return true;
    }

}
