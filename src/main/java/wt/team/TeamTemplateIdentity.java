package wt.team;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class TeamTemplateIdentity extends IdentificationObject {

    static final long serialVersionUID = 1;

    private String name;

    public static TeamTemplateIdentity newTeamTemplateIdentity(String name) throws WTException {
        TeamTemplateIdentity identity = new TeamTemplateIdentity();
        identity.name = name;
        return identity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getIdentity() {
        return name;
    }

    protected void setToObject(Identified obj) throws WTException {
        try {
            ((TeamTemplate) obj).setName(name);
        }
        catch (WTPropertyVetoException e) {
            throw new TeamException(e);
        }
    }

    public String getConceptualClassname() {
        return TeamTemplateIdentity.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
    }
}
