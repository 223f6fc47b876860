package wt.associativity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.views.View;
import wt.vc.views.ViewReference;

public class EquivalenceLink extends ObjectToObjectLink implements IBAHolder {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EquivalenceLink.class.getName();

    public static final String UPSTREAM_ROLE = "upstream";
    public static final String DOWNSTREAM_ROLE = "downstream";
    public static final String UPSTREAM_CONTEXT_REF = "upstreamContextRef";
    public static final String DOWNSTREAM_CONTEXT_REF = "downstreamContextRef";
    public static final String IS_CONSUMABLE = "isConsumable";
    public static final String DESCRIPTION = "description";

    private ViewReference upstreamContextRef;
    private ViewReference downstreamContextRef;
    private boolean isConsumable;
    private String description;
    private transient AttributeContainer theAttributeContainer;

    public static EquivalenceLink newEquivalenceLink(Iterated upstream, Iterated downstream) throws WTException {
        EquivalenceLink link = new EquivalenceLink();
        link.setRoleAObject(upstream);
        link.setRoleBObject(downstream);
        return link;
    }

    public Associative getUpstream() {
        return (Associative) getRoleAObject();
    }

    public void setUpstream(Iterated upstream) throws WTPropertyVetoException {
        setRoleAObject(upstream);
    }

    public Associative getDownstream() {
        return (Associative) getRoleBObject();
    }

    public void setDownstream(Iterated downstream) throws WTPropertyVetoException {
        setRoleBObject(downstream);
    }

    public ViewReference getUpstreamContextRef() {
        return upstreamContextRef;
    }

    public void setUpstreamContextRef(ViewReference upstreamContextRef) throws WTPropertyVetoException {
        this.upstreamContextRef = upstreamContextRef;
    }

    public ViewReference getDownstreamContextRef() {
        return downstreamContextRef;
    }

    public void setDownstreamContextRef(ViewReference downstreamContextRef) throws WTPropertyVetoException {
        this.downstreamContextRef = downstreamContextRef;
    }

    public View getUpstreamContext() {
        return upstreamContextRef == null ? null : (View) upstreamContextRef.getObject();
    }

    public void setUpstreamContext(View upstreamContext) throws WTPropertyVetoException, WTException {
        setUpstreamContextRef(upstreamContext == null ? null : ViewReference.newViewReference(upstreamContext));
    }

    public View getDownstreamContext() {
        return downstreamContextRef == null ? null : (View) downstreamContextRef.getObject();
    }

    public void setDownstreamContext(View downstreamContext) throws WTPropertyVetoException, WTException {
        setDownstreamContextRef(downstreamContext == null ? null : ViewReference.newViewReference(downstreamContext));
    }

    public boolean getIsConsumable() {
        return isConsumable;
    }

    public void setIsConsumable(boolean isConsumable) throws WTPropertyVetoException {
        this.isConsumable = isConsumable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    public void setAttributeContainer(AttributeContainer theAttributeContainer) {
        this.theAttributeContainer = theAttributeContainer;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(upstreamContextRef);
        output.writeObject(downstreamContextRef);
        output.writeBoolean(isConsumable);
        output.writeObject(description);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        upstreamContextRef = (ViewReference) input.readObject();
        downstreamContextRef = (ViewReference) input.readObject();
        isConsumable = input.readBoolean();
        description = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(UPSTREAM_CONTEXT_REF, upstreamContextRef, ViewReference.class, true);
        output.writeObject(DOWNSTREAM_CONTEXT_REF, downstreamContextRef, ViewReference.class, true);
        output.setBoolean(IS_CONSUMABLE, isConsumable);
        output.setString(DESCRIPTION, description);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        upstreamContextRef = (ViewReference) input.readObject(UPSTREAM_CONTEXT_REF, upstreamContextRef, ViewReference.class, true);
        downstreamContextRef = (ViewReference) input.readObject(DOWNSTREAM_CONTEXT_REF, downstreamContextRef, ViewReference.class, true);
        isConsumable = input.getBoolean(IS_CONSUMABLE);
        description = input.getString(DESCRIPTION);
    }
}
