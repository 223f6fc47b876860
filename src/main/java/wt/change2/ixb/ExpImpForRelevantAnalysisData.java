/*
 * Configures import and export of RelevantAnalysisData links between an analysis activity and a
 * changeable object. It supplies the superclass with its root tag, link class, role tag paths,
 * resource entry and a role order flag set to true, and creates the link on import.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.change2.AnalysisActivity;
import wt.change2.Changeable2;
import wt.change2.RelevantAnalysisData;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

@ExportableType(handlerType="Class", className=RelevantAnalysisData.class, generateCode=false,
            superClass= wt.change2.ixb.ExpImpForRelatedProductData.class, rootTag= "RelevantAnalysisData")
public class ExpImpForRelevantAnalysisData extends _ExpImpForRelevantAnalysisData {

    @Override
	protected String getRootTag() {
        return "RelevantAnalysisData";
    }

    @Override
	protected Class getLinkClass() {
        return RelevantAnalysisData.class;
    }

    @Override
	protected String getLinkRoleATag() {
        return "relevantAnalysisData/ObjectReference";
    }

    @Override
	protected String getLinkRoleBTag() {
        return "relevantAnalysis/ObjectReference";
    }

    @Override
	protected Object createLinkObject(IxbElement docRoot, Importer importAgent, Persistable aObj, Persistable bdObj) throws WTException {
        // The factory takes the changeable (bdObj) first and the AnalysisActivity (aObj) second,
        // the reverse of the parameter order; swapping them would cause a ClassCastException.
        return RelevantAnalysisData.newRelevantAnalysisData((Changeable2) bdObj, (AnalysisActivity)aObj);
    }

    @Override
	protected boolean isRoleAFirst() {
        return true;
    }

    @Override
	protected String getLinkResourceEntry() {
        return "167";
    }
}
