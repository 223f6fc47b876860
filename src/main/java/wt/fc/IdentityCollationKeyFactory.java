package wt.fc;

import wt.util.CollationKeyFactory;

public class IdentityCollationKeyFactory extends CollationKeyFactory {

	public String getCollationString(Object object) {
		if (object instanceof Persistable)
			return ((Persistable) object).getIdentity();
		return super.getCollationString(object);
	}
}
