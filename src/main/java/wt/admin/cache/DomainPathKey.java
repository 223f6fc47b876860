package wt.admin.cache;

import wt.fc.ObjectIdentifier;

final class DomainPathKey
{
	private final ObjectIdentifier container;
	private final String path;

	DomainPathKey(ObjectIdentifier container, String path)
	{
		this.container = container;
		this.path = path;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DomainPathKey))
		{
			return false;
		}
		DomainPathKey other = (DomainPathKey) obj;
		return path.equals(other.path) && (container == null ? other.container == null : container.equals(other.container));
	}

	@Override
	public int hashCode()
	{
		return 31 * path.hashCode() + (container == null ? 0 : container.hashCode());
	}

	@Override
	public String toString()
	{
		return container + ":" + path;
	}
}
