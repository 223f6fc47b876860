/*
 * Models a versioned link record that ties a change request in role A to a changeable object in
 * role B. It is stored in the RelevantRequestData2 table, with a composite index on role B's class
 * name. Instances come from the static factory, which hands both ends to the inherited
 * two-argument initialize. readVersion restores the link's own stored field from an externalized
 * stream for one persisted layout. It reads the superclass state first unless the caller has
 * already read it.
 */
package wt.change2;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.type.TypeDefinitionInfo;
import wt.type.Typed;
import wt.util.WTException;
import wt.vc.VersionToObjectLink;

@GenAsBinaryLink(
        superClass=VersionToObjectLink.class,
        interfaces={wt.change2.RelatedProductData.class, wt.change2.RelevantRequestData2Ifc.class, wt.change2.ChangeLinkViewable.class, Typed.class, com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable.class, wt.change2.RelevantRequestData2TypeInterface.class}, 
        extendable=true,
        versions=8717412865365278495L,
        roleA=@GeneratedRole(
                name="theChangeRequest2",
                type=wt.change2.ChangeRequest2.class,
                supportedAPI=SupportedAPI.PUBLIC
                ),
        roleB=@GeneratedRole(
                name="theChangeable2",
                type=wt.change2.Changeable2.class,
                supportedAPI=SupportedAPI.PUBLIC
                ),
        tableProperties=@TableProperties(
                tableName="RelevantRequestData2",
                compositeIndex3="roleBObjectRef.key.classname"
        ),
        iconProperties=@IconProperties(
                standardIcon="netmarkets/images/link_object.gif",
                openIcon="netmarkets/images/link_object.gif"
                )
                )
public class RelevantRequestData2 extends _RelevantRequestData2{static final long serialVersionUID = 1;
// The factory takes the changeable first but passes the change request first to initialize, which
// matches the annotation's order of role A (theChangeRequest2) then role B (theChangeable2).
static public RelevantRequestData2 newRelevantRequestData2(
        wt.change2.Changeable2 changeable, wt.change2.ChangeRequest2 changeRequest)
        throws wt.util.WTException {

        RelevantRequestData2 relData = new RelevantRequestData2();
        relData.initialize(changeRequest, changeable);
        return relData;
}

// Reads one stored layout: the superclass fields first, unless superAlreadyRead says the caller
// has already consumed them, then the description as an object. The reads must follow the order
// the writer used. Returning true reports that the stream was handled, and arVersion is not
// consulted here.
boolean readVersion8717412865365278495L(ObjectInput input, long arVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
    if (!superAlreadyRead) super_readExternal_RelevantRequestData2(input);
    description = (String) input.readObject();
    return true;
}

@Override
public TypeDefinitionInfo getTypeDefinitionInfo() {
	return null;
}

@Override
public void setValue(String name, String value) {
}

@Override
public Object getValue() {
	return null;
}

@Override
public String getFlexTypeIdPath() {
	return null;
}

}
