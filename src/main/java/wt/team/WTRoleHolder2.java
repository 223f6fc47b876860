package wt.team;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class WTRoleHolder2 extends WTObject {

    static final long serialVersionUID = 1;

    public static final String CATEGORY = "category";

    TeamCategory category;

    public TeamCategory getCategory() {
        return category;
    }

    public void setCategory(TeamCategory category) throws WTPropertyVetoException {
        this.category = category;
    }

    public Map getRolePrincipalMap() throws WTException {
        return TeamHelper.service.findAllParticipantsByRole(this);
    }

    public Vector getMembers() throws WTException {
        Vector members = new Vector();
        for (Iterator roles = getRolePrincipalMap().values().iterator(); roles.hasNext();) {
            for (Iterator principals = ((Collection) roles.next()).iterator(); principals.hasNext();) {
                Object principal = principals.next();
                if (principal != null && !members.contains(principal)) {
                    members.addElement(principal);
                }
            }
        }
        return members;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(category == null ? null : category.toString());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        String value = (String) input.readObject();
        category = value == null ? null : TeamCategory.toTeamCategory(value);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(CATEGORY, category == null ? null : category.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String value = input.getString(CATEGORY);
        category = value == null ? null : TeamCategory.toTeamCategory(value);
    }
}
