package wt.lifecycle;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.PersistenceHelper;
import wt.pom.UniquenessException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class LifeCycleTemplateMasterIdentity extends IdentificationObject {

    static final long serialVersionUID = 1;

    private String name;

    public static LifeCycleTemplateMasterIdentity newLifeCycleTemplateMasterIdentity(LifeCycleTemplateMaster master) throws WTException {
        LifeCycleTemplateMasterIdentity identity = new LifeCycleTemplateMasterIdentity();
        identity.initialize(master);
        identity.name = master.getName();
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
        LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) obj;
        LifeCycleTemplateMaster other = LifecycleExportImportHelper.findTemplateMasterByName(name, master.getContainerReference());
        if (other != null && !PersistenceHelper.isEquivalent(other, master) && Objects.equals(other.getContainerReference(), master.getContainerReference()))
            throw new UniquenessException("wt.lifecycle.lifecycleResource", lifecycleResource.TEMPLATE_MASTER_EXISTS, null);
    }

    protected void setToObject(Identified obj) throws WTException {
        try {
            ((LifeCycleTemplateMaster) obj).setName(name);
        } catch (WTPropertyVetoException e) {
            throw new LifeCycleException(e);
        }
    }

    public String getConceptualClassname() {
        return LifeCycleTemplateMasterIdentity.class.getName();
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
