/*
 * Configures import and export of DetailedBy links for the shared change-link handler. It supplies
 * the root tag, link class, role tag paths, role order flag and resource entry, and on import it
 * builds the link from the two resolved role objects.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.change2.AnalysisActivity;
import wt.change2.ChangeAnalysis;
import wt.change2.DetailedBy;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

@ExportableType(handlerType="Class", className=wt.change2.DetailedBy.class, generateCode=false, superClass= wt.change2.ixb.ExpImpForChangeLink.class, rootTag= "DetailedBy")
public
class ExpImpForDetailedBy extends _ExpImpForDetailedBy
{

    protected String getRootTag()
    {
        return "DetailedBy";
    }

    protected Class getLinkClass()
    {
        return DetailedBy.class;
    }

    protected Object createLinkObject(IxbElement element, Importer importer, wt.fc.Persistable aObj, wt.fc.Persistable bdObj)
        throws WTException
    {
        // Role A must be a ChangeAnalysis and role B an AnalysisActivity; any other type fails
        // with a ClassCastException.
        return DetailedBy.newDetailedBy((ChangeAnalysis)aObj, (AnalysisActivity)bdObj);
    }

    protected String getLinkRoleATag()
    {
        return "details/ObjectReference";
    }

    protected String getLinkRoleBTag()
    {
        return "detailedBy/ObjectReference";
    }

    protected boolean isRoleAFirst()
    {
        return false;
    }

    protected String getLinkResourceEntry()
    {
        return "159";
    }
}
