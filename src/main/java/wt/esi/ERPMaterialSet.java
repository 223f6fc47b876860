package wt.esi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewReference;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;

public class ERPMaterialSet extends WTObject implements DomainAdministered, Federatable {

    static final long serialVersionUID = 1;

    FederatableInfo federatableInfo;

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        this.federatableInfo = federatableInfo;
    }
    static final String CLASSNAME = ERPMaterialSet.class.getName();

    public static final String VIEW = "view";
    public static final String VARIATION1 = "variation1";
    public static final String VARIATION2 = "variation2";

    private ViewReference view;
    private Variation1 variation1;
    private Variation2 variation2;
    private AdminDomainRef domainRef;
    private boolean inheritedDomain;

    public static ERPMaterialSet newERPMaterialSet() throws WTException {
        ERPMaterialSet instance = new ERPMaterialSet();
        instance.initialize();
        return instance;
    }

    public ViewReference getView() {
        return view;
    }

    public void setView(ViewReference view) {
        this.view = view;
    }

    public Variation1 getVariation1() {
        return variation1;
    }

    public void setVariation1(Variation1 variation1) {
        this.variation1 = variation1;
    }

    public Variation2 getVariation2() {
        return variation2;
    }

    public void setVariation2(Variation2 variation2) {
        this.variation2 = variation2;
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
        this.domainRef = domainRef;
    }

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
        this.inheritedDomain = inheritedDomain;
    }


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(view);
        output.writeObject(variation1 == null ? null : variation1.toString());
        output.writeObject(variation2 == null ? null : variation2.toString());
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        view = (ViewReference) input.readObject();
        String variation1Value = (String) input.readObject();
        variation1 = variation1Value == null ? null : Variation1.toVariation1(variation1Value);
        String variation2Value = (String) input.readObject();
        variation2 = variation2Value == null ? null : Variation2.toVariation2(variation2Value);
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(VIEW, view, ViewReference.class, true);
        output.setString(VARIATION1, variation1 == null ? null : variation1.toString());
        output.setString(VARIATION2, variation2 == null ? null : variation2.toString());
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        view = (ViewReference) input.readObject(VIEW, view, ViewReference.class, true);
        String variation1Value = input.getString(VARIATION1);
        variation1 = variation1Value == null ? null : Variation1.toVariation1(variation1Value);
        String variation2Value = input.getString(VARIATION2);
        variation2 = variation2Value == null ? null : Variation2.toVariation2(variation2Value);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }
}
