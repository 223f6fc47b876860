package wt.query.template;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.util.WTException;

public class ReportTemplateViewLink extends _ReportTemplateViewLink {

    static final long serialVersionUID = 1;

    public static ReportTemplateViewLink newReportTemplateViewLink(long sourceId, long viewId) throws WTException {
        ReportTemplateViewLink link = new ReportTemplateViewLink();
        link.setRoleAObjectRef(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ReportTemplate.class, sourceId)));
        link.setRoleBObjectRef(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(ReportTemplate.class, viewId)));
        return link;
    }
}
