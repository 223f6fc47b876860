package wt.fc.collections;

public class DefaultWTRequestor
{
	private final WTCollection collection;

	public DefaultWTRequestor(WTCollection collection)
	{
		this.collection = collection;
	}

	public WTCollection getCollection()
	{
		return collection;
	}
}
