package wt.workflow.definer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.clients.workflow.definer.DefinerRB;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.PropertyDisplayName;
import wt.pom.UniquenessException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WfProcessTemplateMasterIdentity extends IdentificationObject {

    static final long serialVersionUID = 1;

    private String name;

    public static WfProcessTemplateMasterIdentity newWfProcessTemplateMasterIdentity(WfProcessTemplateMaster master) throws WTException {
        WfProcessTemplateMasterIdentity identity = new WfProcessTemplateMasterIdentity();
        identity.name = master.getName();
        return identity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentity() {
        return name;
    }

    public void checkIdentity(Identified obj) throws WTException {
        super.checkIdentity(obj);
        if (name == null || name.trim().length() == 0)
            throw new WTException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new PropertyDisplayName(WfProcessTemplateMaster.class.getName(), WfProcessTemplateMaster.NAME) });
        WfProcessTemplate other = WfDefinerHelper.service.getProcessDefinition(name, ((WfProcessTemplateMaster) obj).getContainerReference(), false);
        if (other != null && !PersistenceHelper.isEquivalent(other.getMaster(), (WfProcessTemplateMaster) obj))
            throw new UniquenessException("wt.clients.workflow.definer.DefinerRB", DefinerRB.ALREADY_EXISTS, null);
    }

    protected void setToObject(Identified obj) throws WTException {
        try {
            ((WfProcessTemplateMaster) obj).setName(name);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public String getConceptualClassname() {
        return WfProcessTemplateMasterIdentity.class.getName();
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
