/*
 * Import/export handler for AcceptedStrategy links joining a ChangeOrder2 to a ChangeProposal. It
 * supplies the root tag, link class, role tags and resource entry to the ExpImpForChangeLink
 * machinery. On import it builds the link from the two resolved companion objects.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.change2.AcceptedStrategy;
import wt.change2.ChangeOrder2;
import wt.change2.ChangeProposal;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

@ExportableType(handlerType = "Class",
        className = AcceptedStrategy.class,
        generateCode = false,
        superClass = ExpImpForChangeLink.class,
        rootTag = "AcceptedStrategy")
public class ExpImpForAcceptedStrategy extends _ExpImpForAcceptedStrategy {

    @Override
    protected String getRootTag() {
        return "AcceptedStrategy";
    }

    @Override
    protected Class<?> getLinkClass() {
        return AcceptedStrategy.class;
    }

    @Override
    protected Object createLinkObject(final IxbElement linkElement, final Importer idContext, final Persistable companionA, final Persistable companionB) throws WTException {
        // companionA must be a ChangeOrder2 and companionB a ChangeProposal; other types fail with
        // ClassCastException at these casts.
        return AcceptedStrategy.newAcceptedStrategy((ChangeOrder2) companionA, (ChangeProposal) companionB);
    }

    @Override
    protected String getLinkRoleATag() {
        return "accepts/ObjectReference";
    }

    @Override
    protected String getLinkRoleBTag() {
        return "acceptedStrategy/ObjectReference";
    }

    @Override
    protected boolean isRoleAFirst() {
        // Returns false, where the AffectedActivityData handler returns true.
        return false;
    }

    @Override
    protected String getLinkResourceEntry() {
        // Resource entry key returned as a string.
        return "160";
    }

}
