package wt.federation;

import java.util.Vector;

public class CachedSearchResults
{
    private Vector searchResults;
    private long expirationTime;

    public CachedSearchResults(Vector searchResults, long expirationTime)
    {
        this.searchResults = searchResults;
        this.expirationTime = expirationTime;
    }

    public Vector getSearchResults()
    {
        return searchResults;
    }

    public long getExpirationTime()
    {
        return expirationTime;
    }
}
