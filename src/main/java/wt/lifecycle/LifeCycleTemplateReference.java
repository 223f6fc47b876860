package wt.lifecycle;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.CachedObjectReference;
import wt.fc.Persistable;
import wt.util.WTException;

public class LifeCycleTemplateReference extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";

    private String name;

    public LifeCycleTemplateReference() {
    }

    public static LifeCycleTemplateReference newLifeCycleTemplateReference(LifeCycleTemplate template) throws WTException {
        LifeCycleTemplateReference reference = new LifeCycleTemplateReference();
        reference.setObject(template);
        return reference;
    }

    @Override
    public void setObject(Persistable object) {
        super.setObject(object);
        name = (object == null) ? null : ((LifeCycleTemplate) object).getName();
    }

    public String getName() {
        if (name == null && getKey() != null)
            name = ((LifeCycleTemplate) getReadOnlyObject()).getName();
        return name;
    }

    public boolean isBasic() {
        return ((LifeCycleTemplate) getReadOnlyObject()).isBasic();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
    }
}
