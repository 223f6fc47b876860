package wt.changeAction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.change2.ChangeAction;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.part.WTPartMaster;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ChangeActionCandidates extends ObjectToObjectLink implements Externalizable {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ChangeActionCandidates.class.getName();

    public static final String INTENT = "Intent";
    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    ChangeActionIntent Intent;

    public static ChangeActionCandidates newChangeActionLink(ChangeAction changeAction, WTPartMaster linkedPart) throws WTException {
        ChangeActionCandidates instance = new ChangeActionCandidates();
        instance.initialize(changeAction, linkedPart);
        return instance;
    }

    public ChangeAction getChangeAction() {
        return (ChangeAction) getRoleAObject();
    }

    public WTPartMaster getWTPartMaster() {
        return (WTPartMaster) getRoleBObject();
    }

    public ChangeActionIntent getIntent() {
        return Intent;
    }

    public void setIntent(ChangeActionIntent intent) throws WTPropertyVetoException {
        Intent = intent;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(Intent == null ? null : Intent.getStringValue());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        String intent = (String) input.readObject();
        Intent = intent == null ? null : (ChangeActionIntent) EnumeratedTypeUtil.toEnumeratedType(intent);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(INTENT, Intent == null ? null : Intent.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String intent = input.getString(INTENT);
        Intent = null;
        if (intent != null) {
            Intent = (ChangeActionIntent) ClassInfo.getConstrainedEnum(getClass(), INTENT, intent);
            if (Intent == null) Intent = ChangeActionIntent.toChangeActionIntent(intent);
        }
    }
}
