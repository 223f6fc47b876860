package wt.federation;

import java.util.Hashtable;

public class CachedDirectoryEntry
{
    private Hashtable attributes;
    private long expirationTime;

    public CachedDirectoryEntry(Hashtable attributes, long expirationTime)
    {
        this.attributes = attributes;
        this.expirationTime = expirationTime;
    }

    public Hashtable getAttributes()
    {
        return attributes;
    }

    public long getExpirationTime()
    {
        return expirationTime;
    }
}
