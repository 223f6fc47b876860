package wt.audit;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.query.template.ReportTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AuditReportSpec extends ReportTemplate {

    static final long serialVersionUID = 1;

    public static final String DOCUMENT_OBJ_REF = "documentObjRef";
    public static final String SCHEDULE_ITEM_OBJ_REF = "scheduleItemObjRef";

    ObjectReference documentObjRef;
    ObjectReference scheduleItemObjRef;

    public static AuditReportSpec newAuditReportSpec() throws WTException {
        AuditReportSpec spec = new AuditReportSpec();
        spec.initialize();
        return spec;
    }

    public String getConceptualClassname() {
        return AuditReportSpec.class.getName();
    }

    public ObjectReference getDocumentObjRef() {
        return documentObjRef;
    }

    public void setDocumentObjRef(ObjectReference documentObjRef) throws WTPropertyVetoException {
        this.documentObjRef = documentObjRef;
    }

    public ObjectReference getScheduleItemObjRef() {
        return scheduleItemObjRef;
    }

    public void setScheduleItemObjRef(ObjectReference scheduleItemObjRef) throws WTPropertyVetoException {
        this.scheduleItemObjRef = scheduleItemObjRef;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(documentObjRef);
        output.writeObject(scheduleItemObjRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        documentObjRef = (ObjectReference) input.readObject();
        scheduleItemObjRef = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(DOCUMENT_OBJ_REF, documentObjRef, ObjectReference.class, true);
        output.writeObject(SCHEDULE_ITEM_OBJ_REF, scheduleItemObjRef, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        documentObjRef = (ObjectReference) input.readObject(DOCUMENT_OBJ_REF, documentObjRef, ObjectReference.class, true);
        scheduleItemObjRef = (ObjectReference) input.readObject(SCHEDULE_ITEM_OBJ_REF, scheduleItemObjRef, ObjectReference.class, true);
    }
}
