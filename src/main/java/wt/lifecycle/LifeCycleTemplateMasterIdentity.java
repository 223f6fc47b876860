package wt.lifecycle;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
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
