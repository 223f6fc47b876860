/*
 * Configures import and export of RelevantRequestData2 links between a change request and a
 * changeable object. It supplies the superclass with tags, link class, role order flag and
 * resource entry, and builds the link on import.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.change2.ChangeRequest2;
import wt.change2.Changeable2;
import wt.change2.RelevantRequestData2;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

@ExportableType(handlerType="Class", className=RelevantRequestData2.class, generateCode=false,
            superClass= wt.change2.ixb.ExpImpForRelatedProductData.class, rootTag= "RelevantRequestData2")
public class ExpImpForRelevantRequestData2 extends _ExpImpForRelevantRequestData2 {
    @Override
	protected String getRootTag() {
        return "RelevantRequestData2";
    }

    @Override
	protected Class getLinkClass() {
        return RelevantRequestData2.class;
    }

    @Override
	protected Object createLinkObject(IxbElement element, Importer importer, Persistable aObj, Persistable bdObj) throws WTException {
        // The changeable from bdObj is passed first and the ChangeRequest2 from aObj second,
        // following the factory's argument order rather than the parameter order.
        return RelevantRequestData2.newRelevantRequestData2((Changeable2) bdObj, (ChangeRequest2) aObj);
    }

    @Override
	protected String getLinkRoleATag() {
        return "relevantRequestData/ObjectReference";
    }

    @Override
	protected String getLinkRoleBTag() {
        return "relevant/ObjectReference";
    }

    @Override
	protected boolean isRoleAFirst() {
        return true;
    }

    @Override
	protected String getLinkResourceEntry() {
        return "166";
    }

    @Override
	protected boolean isPendingChangeLink() {
        return true;
    }
}
