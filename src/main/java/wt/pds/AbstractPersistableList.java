package wt.pds;

public abstract class AbstractPersistableList
{
	public static final String CREATE_STAMP_MAP_KEY = AbstractPersistableList.class.getName() + ".createStampMap";
	public static final String MODIFY_STAMP_MAP_KEY = AbstractPersistableList.class.getName() + ".modifyStampMap";
}
