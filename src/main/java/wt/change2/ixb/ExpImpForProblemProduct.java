/*
 * Configures import and export of ProblemProduct links, which tie a part master to a change issue.
 * Besides the tags, link class, role order flag and resource entry for the superclass, it accepts
 * either a part or its master as the role-A object when the link is rebuilt.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.change2.ChangeIssue;
import wt.change2.ProblemProduct;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Importer;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.util.WTException;

@ExportableType(handlerType="Class", className= wt.change2.ProblemProduct.class, generateCode=false,
            rootTag="ProblemProduct", superClass= wt.change2.ixb.ExpImpForRelatedProductData.class)
public class ExpImpForProblemProduct extends _ExpImpForProblemProduct {
    
    @Override
	protected String getRootTag() {
        return "ProblemProduct";
    }
    
    @Override
	protected Class getLinkClass() {
        return ProblemProduct.class;
    }
    
    @Override
	protected String getLinkRoleATag() {
        return "problem/ObjectReference";
    }
    
    @Override
	protected String getLinkRoleBTag() {
        return "problemProduct/ObjectReference";
    }
    
    @Override
	protected Object createLinkObject(IxbElement element, Importer importer, Persistable aObj, Persistable bdObj) throws WTException {
        
        // role A is either the part master or a part whose master is used
        WTPartMaster master = (aObj instanceof WTPartMaster) ? (WTPartMaster)aObj : (WTPartMaster)((WTPart)aObj).getMaster();
        return ProblemProduct.newProblemProduct(master, (ChangeIssue)bdObj);
    }
    
    @Override
	protected boolean isRoleAFirst() {
        return false;
    }
    
    @Override
	protected String getLinkResourceEntry() {
        return "162";
    }
}
