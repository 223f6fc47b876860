package wt.fc;

public interface Persistable extends ObjectMappable
{
	PersistInfo getPersistInfo();

	void setPersistInfo(PersistInfo persistInfo);

	String getIdentity();

	String getType();

	void checkAttributes() throws InvalidAttributeException;
}
