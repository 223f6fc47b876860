package wt.fc;

public class ReferenceDelegateFactory
{
	private final ReferenceFactory referenceFactory = new ReferenceFactory();

	public ReferenceDelegate getDelegate(Persistable obj)
	{
		return referenceFactory::getReference;
	}
}
