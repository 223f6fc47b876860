package wt.effectivity.engine;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectToObjectLink;
import wt.part.WTPartMaster;
import wt.util.WTException;

@GenAsBinaryLink(
		roleA=@GeneratedRole(name="configurationItem", type=WTPartMaster.class),
		roleB=@GeneratedRole(name="effConfigHolder", type=EffectivityConfigurationHolder.class)
		)
public class CIEffConfigHolderLink extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = CIEffConfigHolderLink.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	public static CIEffConfigHolderLink newCIEffConfigHolderLink(WTPartMaster configurationItem, EffectivityConfigurationHolder effConfigHolder)
			throws WTException {
		CIEffConfigHolderLink instance = new CIEffConfigHolderLink();
		instance.initialize(configurationItem, effConfigHolder);
		return instance;
	}

	public WTPartMaster getConfigurationItem() {
		return (WTPartMaster) getRoleAObject();
	}

	public EffectivityConfigurationHolder getEffConfigHolder() {
		return (EffectivityConfigurationHolder) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
	}
}
