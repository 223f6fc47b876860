package wt.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.PersistableConfigSpec;

public class NavigationCriteria extends WTObject {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String OWNER_REFERENCE = "ownerReference";
    public static final String SHARED_TO_ALL = "sharedToAll";
    public static final String APPLICABLE_TYPE = "applicableType";
    public static final String APPLY_TO_TOP_LEVEL_OBJECT = "applyToTopLevelObject";
    public static final String CENTRICITY = "centricity";
    public static final String USE_DEFAULT_FOR_UNRESOLVED = "useDefaultForUnresolved";

    String name;
    ObjectReference ownerReference;
    boolean sharedToAll;
    String applicableType;
    boolean applyToTopLevelObject;
    boolean centricity;
    boolean useDefaultForUnresolved;
    List<ConfigSpec> configSpecs;
    Collection<NavigationFilter2> filters;

    public static NavigationCriteria newNavigationCriteria() throws WTException {
        NavigationCriteria criteria = new NavigationCriteria();
        criteria.initialize();
        return criteria;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public ObjectReference getOwnerReference() {
        return ownerReference;
    }

    public void setOwnerReference(ObjectReference ownerReference) throws WTPropertyVetoException {
        this.ownerReference = ownerReference;
    }

    public Persistable getOwner() {
        return ownerReference == null ? null : ownerReference.getObject();
    }

    public void setOwner(Persistable owner) throws WTPropertyVetoException, WTException {
        setOwnerReference(owner == null ? null : ObjectReference.newObjectReference(owner));
    }

    public boolean isSharedToAll() {
        return sharedToAll;
    }

    public void setSharedToAll(boolean sharedToAll) throws WTPropertyVetoException {
        this.sharedToAll = sharedToAll;
    }

    public String getApplicableType() {
        return applicableType;
    }

    public void setApplicableType(String applicableType) throws WTPropertyVetoException {
        this.applicableType = applicableType;
    }

    public boolean isApplyToTopLevelObject() {
        return applyToTopLevelObject;
    }

    public void setApplyToTopLevelObject(boolean applyToTopLevelObject) throws WTPropertyVetoException {
        this.applyToTopLevelObject = applyToTopLevelObject;
    }

    public boolean isCentricity() {
        return centricity;
    }

    public void setCentricity(boolean centricity) throws WTPropertyVetoException {
        this.centricity = centricity;
    }

    public List<ConfigSpec> getConfigSpecs() {
        return configSpecs;
    }

    public List<ConfigSpec> getConfigSpecsToProcess(Class applicableType) {
        List<ConfigSpec> applicable = new ArrayList<ConfigSpec>();
        if (configSpecs == null)
            return applicable;
        for (ConfigSpec configSpec : configSpecs) {
            String specPackage = configSpec.getClass().getPackage().getName();
            if (applicableType == null || specPackage.equals(ConfigSpec.class.getPackage().getName())
                    || specPackage.equals(applicableType.getPackage().getName()))
                applicable.add(configSpec);
        }
        return applicable;
    }

    public void setConfigSpecs(List<? extends ConfigSpec> configSpecs) {
        this.configSpecs = (configSpecs == null || configSpecs instanceof ArrayList) ? (List<ConfigSpec>) configSpecs : new ArrayList<ConfigSpec>(configSpecs);
    }

    public PersistableConfigSpec getConfigSpec() {
        if (configSpecs != null) {
            for (ConfigSpec configSpec : configSpecs) {
                if (configSpec instanceof PersistableConfigSpec)
                    return (PersistableConfigSpec) configSpec;
            }
        }
        return null;
    }

    public void setConfigSpec(PersistableConfigSpec configSpec) {
        List<ConfigSpec> specs = new ArrayList<ConfigSpec>();
        if (configSpecs != null) {
            for (ConfigSpec spec : configSpecs) {
                if (!(spec instanceof PersistableConfigSpec))
                    specs.add(spec);
            }
        }
        if (configSpec != null)
            specs.add(0, configSpec);
        setConfigSpecs(specs);
    }

    public ObjectReference getConfigSpecReference() throws WTException {
        PersistableConfigSpec configSpec = getConfigSpec();
        return configSpec == null || !PersistenceHelper.isPersistent(configSpec) ? null : ObjectReference.newObjectReference(configSpec);
    }

    public void setConfigSpecReference(ObjectReference configSpecReference) {
        setConfigSpec(configSpecReference == null ? null : (PersistableConfigSpec) configSpecReference.getObject());
    }

    public <T extends NavigationFilter2> Collection<T> getFiltersByClass(Class<T> filterClass) {
        Collection<T> found = new ArrayList<T>();
        if (filters != null) {
            for (NavigationFilter2 filter : filters) {
                if (filterClass.isInstance(filter))
                    found.add(filterClass.cast(filter));
            }
        }
        return found;
    }

    public boolean isUseDefaultForUnresolved() {
        return useDefaultForUnresolved;
    }

    public void setUseDefaultForUnresolved(boolean useDefaultForUnresolved) throws WTPropertyVetoException {
        this.useDefaultForUnresolved = useDefaultForUnresolved;
    }

    public Collection<NavigationFilter2> getFilters() {
        return filters;
    }

    public void setFilters(Collection<NavigationFilter2> filters) throws WTPropertyVetoException {
        this.filters = filters;
    }

    @Override
    public String getIdentity() {
        return name == null ? super.getIdentity() : name;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(ownerReference);
        output.writeBoolean(sharedToAll);
        output.writeObject(applicableType);
        output.writeBoolean(applyToTopLevelObject);
        output.writeBoolean(centricity);
        output.writeBoolean(useDefaultForUnresolved);
        output.writeObject(configSpecs);
        output.writeObject(filters);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        ownerReference = (ObjectReference) input.readObject();
        sharedToAll = input.readBoolean();
        applicableType = (String) input.readObject();
        applyToTopLevelObject = input.readBoolean();
        centricity = input.readBoolean();
        useDefaultForUnresolved = input.readBoolean();
        configSpecs = (List<ConfigSpec>) input.readObject();
        filters = (Collection<NavigationFilter2>) input.readObject();
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.writeObject(OWNER_REFERENCE, ownerReference, ObjectReference.class, true);
        output.setBoolean(SHARED_TO_ALL, sharedToAll);
        output.setString(APPLICABLE_TYPE, applicableType);
        output.setBoolean(APPLY_TO_TOP_LEVEL_OBJECT, applyToTopLevelObject);
        output.setBoolean(CENTRICITY, centricity);
        output.setBoolean(USE_DEFAULT_FOR_UNRESOLVED, useDefaultForUnresolved);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        ownerReference = (ObjectReference) input.readObject(OWNER_REFERENCE, ownerReference, ObjectReference.class, true);
        sharedToAll = input.getBoolean(SHARED_TO_ALL);
        applicableType = input.getString(APPLICABLE_TYPE);
        applyToTopLevelObject = input.getBoolean(APPLY_TO_TOP_LEVEL_OBJECT);
        centricity = input.getBoolean(CENTRICITY);
        useDefaultForUnresolved = input.getBoolean(USE_DEFAULT_FOR_UNRESOLVED);
    }
}
