/*
 * Configures import and export of FormalizedBy links between a change request and a change issue.
 * It gives the superclass the XML root tag, link class, the tag paths of both roles, the role
 * order flag and a resource entry, and creates the link on import.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.change2.ChangeIssue;
import wt.change2.ChangeRequest2;
import wt.change2.FormalizedBy;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

@ExportableType(handlerType="Class", className=FormalizedBy.class, generateCode=false, superClass= ExpImpForChangeLink.class, rootTag= "FormalizedBy")
@SuppressWarnings("rawtypes")
public
class ExpImpForFormalizedBy extends _ExpImpForFormalizedBy {
 
    @Override
	protected String getRootTag() {
        return "FormalizedBy";
    }

    @Override
	protected Class getLinkClass() {
        return FormalizedBy.class;
    }

    @Override
	protected Object createLinkObject(IxbElement element, Importer importer, Persistable aObj, Persistable bdObj) throws WTException {
        // aObj is cast to ChangeRequest2 and bdObj to ChangeIssue, so elements that resolve to
        // other types fail with a ClassCastException.
        return FormalizedBy.newFormalizedBy((ChangeRequest2) aObj, (ChangeIssue) bdObj);
    }

    @Override
	protected String getLinkRoleATag() {
        return "formalizes/ObjectReference";
    }

    @Override
	protected String getLinkRoleBTag() {
        return "formalizedBy/ObjectReference";
    }

    @Override
	protected boolean isRoleAFirst() {
        return false;
    }

    @Override
	protected String getLinkResourceEntry() {
        return "155";
    }
}
