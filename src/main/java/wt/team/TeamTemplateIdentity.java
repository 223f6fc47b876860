package wt.team;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.fcResource;
import wt.pom.UniquenessException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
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

    public void checkIdentity(Identified obj) throws WTException {
        super.checkIdentity(obj);
        TeamTemplate template = (TeamTemplate) obj;
        QuerySpec qs = new QuerySpec(TeamTemplate.class);
        qs.appendWhere(new SearchCondition(TeamTemplate.class, TeamTemplate.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();) {
            TeamTemplate other = (TeamTemplate) qr.nextElement();
            if (!PersistenceHelper.isEquivalent(other, template) && Objects.equals(other.getContainerReference(), template.getContainerReference()))
                throw new UniquenessException("wt.fc.fcResource", fcResource.ALREADY_EXISTS, new Object[] { name });
        }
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
