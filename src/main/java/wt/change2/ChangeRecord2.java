package wt.change2;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Vector;

import wt.eff.EffGroup;
import wt.iba.value.AttributeContainer;
import wt.lifecycle.Transition;
import wt.pds.PDSObjectInput;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionToObjectLink;

/**
 * The ChangeRecord2 class provides a link between ChangeActivity2 and Changeable2 objects.
 *
 * @see ChangeActivity2
 **/
@GenAsBinaryLink(superClass = VersionToObjectLink.class, interfaces = { ChangeRecordIfc.class, RelatedProductData.class, ChangeLinkViewable.class, Typed.class, AssociationConstrainable.class, ChangeRecord2TypeInterface.class }, extendable = true, properties = { @GeneratedProperty(name = "targetTransition", type = Transition.class, supportedAPI = SupportedAPI.PUBLIC) }, tableProperties = @TableProperties(tableName = "ChangeRecord2", compositeIndex3 = "roleBObjectRef.key.classname"), roleA = @GeneratedRole(type = ChangeActivity2.class, name = "theChangeActivity2", supportedAPI = SupportedAPI.PUBLIC), roleB = @GeneratedRole(type = Changeable2.class, name = "theChangeable2", supportedAPI = SupportedAPI.PUBLIC), iconProperties = @IconProperties(standardIcon = "netmarkets/images/link_object.gif", openIcon = "netmarkets/images/link_object.gif"), versions = {
        -4004428597344319964L, 8717412865365278495L })
public class ChangeRecord2 extends _ChangeRecord2 {

    static final long serialVersionUID = 1;

    /**
     * Create a new ChangeRecord2 object that links the specified Changeable2 to the given ChangeActivity2. The new
     * object is not persisted. A Changeable2 may be linked to several change activities using several ChangeRecord2
     * objects.
     *
     * @param changeable
     *            The Changeable2 object to link to the ChangeActivity2
     * @param activity
     *            The ChangeActivity2 object to link to the Changeable2
     * @return An initialized ChangeRecord2 object
     **/
    public static ChangeRecord2 newChangeRecord2(Changeable2 changeable, ChangeActivity2 activity) throws WTException {

        ChangeRecord2 link = new ChangeRecord2();
        // Role A is the activity and role B the changeable, matching AffectedActivityData.
        link.initialize(activity, changeable);
        return link;
    }

    /**
     * Override for setting the collection of EffGroup objects and setting the target of all the EffGroup objects to
     * this.
     *
     * @param theEffs
     *            The collection of EffGroup objects
     * @exception wt.util.WTPropertyVetoException
     **/
    @Override
    public void setEffVector(Vector theEffs) throws WTPropertyVetoException {

        // Stored without copying, so later changes the caller makes to the vector are visible
        // through this link.
        effVector = theEffs;

        // A null vector is allowed and skips the loop; otherwise each EffGroup is pointed back at
        // this link.
        for (int i = 0; ((effVector != null) && (i < effVector.size())); i++) {
            ((EffGroup) effVector.elementAt(i)).setTarget(this);
        }

    }

    @Override
    public TypeDefinitionInfo getTypeDefinitionInfo() {
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }

    /**
     * Provide a mechanism for setting identifier and value of an attribute in the attribute
     * container.
     *
     * @param identifier
     *            the unique identifier of the attribute to be set in the container.
     * @param value
     *            the value to be set for the attribute.
     */
    @Override
    public void setValue(String identifier, String value) {
    }

    @Override
    public String getFlexTypeIdPath() {
        return null;
    }

    /* ******* readExternal for version 8717412865365278495L *******/
    boolean readVersion8717412865365278495L(ObjectInput input, long readSerialVersionUID, boolean superRead)
            throws IOException, ClassNotFoundException {
        // Skipped when the caller has already consumed the superclass fields.
        if (!superRead) {
            super_readExternal_ChangeRecord2(input);
        }

        description = (String) input.readObject();

        // Effectivity data is stored only in non-persistence streams; a PDSObjectInput leaves
        // effVector unset.
        if (!(input instanceof PDSObjectInput)) {
            effVector = (Vector) input.readObject();
        }
        return true;
    }

    /* ******* readExternal for version -4004428597344319964L *******/
    boolean readVersion_4004428597344319964L(ObjectInput input, long readSerialVersionUID, boolean superRead)
            throws IOException, ClassNotFoundException {
        if (!superRead) {
            super_readExternal_ChangeRecord2(input);
        }

        description = (String) input.readObject();

        // This layout also carries a type reference, and outside PDS streams the attribute
        // container comes after the effVector.
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();

        if (!(input instanceof PDSObjectInput)) {
            effVector = (Vector) input.readObject();
            theAttributeContainer = (AttributeContainer) input.readObject();
        }
        return true;
    }
}
