/*
 * A client-side cache of inter-server communication sites, keyed by lower-cased name and built on
 * the method server. The static reset remotely invokes _getSiteInfoMaster, which loads every site,
 * and the populated object comes back serialized. Each entry is a GUISite wrapping a Site together
 * with its object id, formatted last-update date and principal link, all read once when the entry
 * is made. Mutating methods call persistence or InterSvrComHelper services and then patch the
 * cache. Lookups by name ignore case, while lookups by id scan every entry.
 */
package wt.clients.site;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.SiteProximity;
import wt.intersvrcom.SiteToSitePrincipalLink;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;

public class SiteInfoMaster implements Serializable,
	RemoteAccess
{
    /**
     * A snapshot: the id, key date and link are captured at construction and do not follow later
     * changes except through set_link. As an inner class it carries its enclosing SiteInfoMaster
     * when serialized.
     */
    public class GUISite implements Serializable
    {
        private Site _site;
        private long _objID;
        private String _keyDate;
        private SiteToSitePrincipalLink _link;

        public GUISite(Site thisSite)
            throws WTException
        {
            _site = thisSite;
            _objID = PersistenceHelper.getObjectIdentifier(_site).getId();
            _link = getSiteToSitePrincipalLink(thisSite);
            Timestamp kd = InterSvrComHelper.service.getLastUpdated(_site);
            // A site with no last-update time shows an empty key date.
            if( kd == null)
            {
                _keyDate = "";
            }
            else
            {
                _keyDate = WTStandardDateFormat.format(kd);
            }
        }
        
        public String getSiteName()
        {
            return _site.getName();
        }

        public String getSiteURL()
        {
            return _site.getUrl();
        }

        public String getKeyDate()
        {
            return _keyDate;
        }

        public String getSiteDescription()
        {
            return _site.getDescription();
        }

        public long getObjectID()
        {
            return _objID;
        }

        public boolean isSiteMaster()
        {
            return _site.isMaster();
        }

        public boolean isSiteReplica()
        {
            return _site.isReplica();
        }

        public boolean isSiteProdReplPeer()
        {
            return _site.isProdReplPeer();
        }

        public Site getSite()
        {
            return _site;
        }

        public SiteToSitePrincipalLink get_link()
        {
          return _link;
        }

        public void set_link(SiteToSitePrincipalLink _link)
        {
          this._link = _link;
        }
        
        public WTPrincipal getPrincipalFromLink()
        {
            if( _link == null )
                return null;
            return _link.getPrincipal();
        }
    }

	/**
	 * Keys are lower-cased site names; the table stays null until _getSiteInfoMaster or initSites
	 * fills it, so an instance made by the bare constructor cannot be queried.
	 */
	private Hashtable _sitesHash;

	/**
	 * Overwritten by each getAllSites call; it holds the last enumeration handed out.
	 */
	private Enumeration _hashEnumeration;

	/**
	 * Constructor for SiteInfoMaster.
	 */
	private SiteInfoMaster() throws WTException
	{
	}

	public Enumeration getAllSites()
	{
		_hashEnumeration = _sitesHash.elements();
		return _hashEnumeration;
	}

	/**
	 * siteName must be non-null here, unlike getSite(String), which returns null for a null name.
	 */
	public GUISite getSiteByName( String siteName )
	{
		return (GUISite)_sitesHash.get(siteName.toLowerCase());
	}

	public String getSiteDesc(String siteName)
	{
		Site s = getSite(siteName);

        if(s == null)
        {
            return "";
        }

		String desc = s.getDescription();
	
		return (desc == null) ? "" : desc;
	}

    public long getSiteObjectID(String siteName)
    {
        Site s = getSite(siteName);

        if(s == null)
        {
            // 0 stands for a name not in the cache.
            return 0L;
        }

        return PersistenceHelper.getObjectIdentifier(s).getId();
    }


	public void generateKeyPair(String siteName)
		throws WTException
	{
		Site s = getSite(siteName);
		if( s == null )
			return;
		InterSvrComHelper.service.generateKeyPair(s);
	}

	/**
	 * Order matters: the site is saved first so that the principal link can point at the stored
	 * object, the link gets the same system domain as the site, and then the cache entry is
	 * rebuilt from a fresh fetch by URL. A null principal falls back to the session principal. No
	 * key pair is generated here.
	 */
	public void addSite( 
		String inName, 
		String inUrl,
		WTPrincipal inPrincipal,
		String inDesc,
		boolean inIsMaster,
		boolean inIsReplica,
		boolean inIsProdReplPeer, 
		WTContainerRef inContainer )
		throws WTException, WTPropertyVetoException
	{
		Site s = Site.newSite();
		s.setName(inName);
		s.setUrl(inUrl);
		s.setDescription(inDesc);
		if( inPrincipal == null )
			inPrincipal = SessionHelper.manager.getPrincipal();
		s.setMaster(inIsMaster);
		s.setReplica(inIsReplica);
		s.setProdReplPeer(inIsProdReplPeer);
		s.setLocalMaster(false);
		s.setContainerReference(inContainer);
		Site tmpS = addSiteToDB(s, false);
		SiteToSitePrincipalLink link = SiteToSitePrincipalLink.newSiteToSitePrincipalLink(inPrincipal, tmpS);
		link.setDomainRef(tmpS.getContainerReference().getReferencedContainer().getSystemDomainReference() );
		link = (SiteToSitePrincipalLink)PersistenceHelper.manager.store(link);
		_sitesHash.put(tmpS.getName().toLowerCase(), new GUISite(InterSvrComHelper.service.getSite( tmpS.getUrl())));
		// Cleared so that the next getLocalSite call queries the service again.
		_localSite = null;    
	}

	/**
	 * The id must be in the cache: an unknown id gives a null Site and the first setter throws.
	 * The principal changes only when both a new principal and an existing link are present, and
	 * the cached GUISite then gets the saved link.
	 */
	public void updateSite(	
		long inObjectID, 
		String inName, 
		String inUrl, 
		WTPrincipal inPrincipal, 
		String inDesc, 
		boolean inIsMaster,
		boolean inIsReplica,
		boolean inIsProdReplPeer
	) throws WTException, WTPropertyVetoException
	{
		Long objID = new Long(inObjectID);
		Site s = getSite( objID );
		s.setName( inName );
		s.setUrl( inUrl );
		s.setDescription( inDesc );
		s.setMaster( inIsMaster );
		s.setReplica( inIsReplica );
		s.setProdReplPeer( inIsProdReplPeer );

		s = addSiteToDB( s, false );
		SiteToSitePrincipalLink link = getSiteToSitePrincipalLink(s);
		if( (inPrincipal != null) && (link != null) )
		{
			link.setPrincipal(inPrincipal);
			link = (SiteToSitePrincipalLink)PersistenceHelper.manager.save(link);
			GUISite gSite = getGuiSite( objID );
			if( gSite != null )
				gSite.set_link(link);
		}
	}
	/**
	 * Linear scan over every entry; the last match wins, and null comes back when none matches.
	 */
	private GUISite getGuiSite(Long objID)
	{
        if( objID == null)
            return null;
        GUISite gSite = null;
        Enumeration enum_ = getAllSites();
        while( enum_.hasMoreElements() )
        {
            GUISite tmpSite = (GUISite)enum_.nextElement();
            if( tmpSite.getObjectID() == objID.longValue() )
            {
                gSite = tmpSite;
            }
        }
        return gSite;
	}

	/**
	 * Ranks sites by array position, with index 0 giving proximity 1. Example: ["b","c"] with
	 * existing proximities to c and d modifies c to 2, saves a new proximity to b with 1, and
	 * deletes d. Names are matched exactly against each proximity's site name.
	 */
	public void updateSiteProximities(String[] sitesOrdered, Vector proxyVect, String originSiteName)
		throws WTException, WTPropertyVetoException
	{
		// The caller's vector is copied so that the removals below do not change it.
		Vector existing = new Vector();
		
		if( proxyVect != null )
			existing.addAll(proxyVect);

		Site originSite = getSite( originSiteName );
        for(int ii=0;ii<sitesOrdered.length;ii++)
        {
            Site s1 = getSite(sitesOrdered[ii]);

            // reuse an existing proximity to this site if there is one
            SiteProximity s2Proximity = null;
            for( int jj = 0; jj < existing.size(); jj++ )
            {
                SiteProximity sp = (SiteProximity)existing.get(jj);
                if( sp.getProximitySite().getName().equals(sitesOrdered[ii]) ) 
                {
                    s2Proximity = sp;
                    existing.remove(jj);
                    break;
                }
            }

            if( s2Proximity == null )
            {
                SiteProximity sp = SiteProximity.newSiteProximity( originSite, s1 );
                sp.setProximityValue(ii + 1);
                PersistenceHelper.manager.save(sp);
            }
            else 
            {
                s2Proximity.setProximityValue(ii + 1);
                PersistenceHelper.manager.modify(s2Proximity);
            }
        }

		// proximities no longer listed are removed
		for( int ii2 = 0; ii2 < existing.size(); ii2++ )
		{
			SiteProximity sp = (SiteProximity)existing.get(ii2);
			PersistenceHelper.manager.delete(sp);
		}
	}

	public void deleteSite(String siteName) throws WTException
	{
        Site s = getSite(siteName);
        if(s == null )
        {
		            // An unknown name raises a localized message keyed "78" with the name as its
		            // argument.
		            WTMessage msg = new WTMessage("wt.clients.site.SiteResource",
	                          "78",
	                          new Object[] { siteName } );

		    System.out.println( "The object "+ siteName +" cannot be found or was deleted.");
		    throw new WTException(msg.getLocalizedMessage());
        }

        // The cascade delete runs before the cache entry is dropped, so a failing delete leaves
        // the cache unchanged.
        InterSvrComHelper.service.deleteSiteCascade(s);
        _sitesHash.remove(siteName.toLowerCase());
	}

	public SiteToSitePrincipalLink getSiteToSitePrincipalLink(Site s)
		throws WTException
	{
		// Follows the "principal" role and returns only the first link, or null when there is
		// none.
		QueryResult qr = PersistenceHelper.manager.navigate(s, "principal", 
			(Class)SiteToSitePrincipalLink.class, false);
		if( qr.hasMoreElements() )
		{
			return (SiteToSitePrincipalLink)qr.nextElement();
		}
		else
			return null;
	}

	/**
	 * The site must already have a container reference, because its domain is taken from that
	 * container's system domain. Callers must use the returned saved object afterward.
	 */
	private Site addSiteToDB(Site s, boolean generateKey)
		throws WTException, WTPropertyVetoException
	{
		s.setDomainRef( s.getContainerReference().getReferencedContainer().getSystemDomainReference() );
		s = (Site)PersistenceHelper.manager.save(s);
        if( generateKey )
		{
			InterSvrComHelper.service.generateKeyPair(s);
		}
		return s;
	}

	public void importKey(String siteName, byte[] keyBytes) throws WTException
	{
		Site s = getSite(siteName);
		if( s == null )
			return;
		InterSvrComHelper.service.importKey(s, keyBytes);
	}

	public byte[] exportKey(String siteName) throws WTException
	{
		Site s = getSite(siteName);
		if( s == null )
			return null;
		return InterSvrComHelper.service.exportKey(s);
	}

	public void printAllSites()
	{
		Enumeration enum_ = getAllSites();
		while( enum_.hasMoreElements() )
		{
			GUISite s = (GUISite)enum_.nextElement();
			System.out.println("Site:"+s.getSiteName()+" "+s.getSiteURL()+" "+s.getKeyDate());
		}
	}

	private void initSites() throws WTException
	{
		_sitesHash = new Hashtable();
		_reset();   
	} 

    /**
     * Runs _getSiteInfoMaster on the method server with no arguments; an InvocationTargetException
     * is unwrapped so the WTException wraps the real cause.
     */
    public static SiteInfoMaster reset() throws WTException 
    {
        try
        {
            return
                (SiteInfoMaster)RemoteMethodServer.getDefault().invoke(

                    "_getSiteInfoMaster",
                    "wt.clients.site.SiteInfoMaster",
                    null,
                    new Class[] {},
                    new Object[] {}
                    );
        }
        catch(InvocationTargetException e)
        {
            throw new WTException(e.getTargetException());
        }
        catch(RemoteException e)
        {
            throw new WTException(e);
        }

    }

    public static SiteInfoMaster _getSiteInfoMaster()
      throws WTException 
    {
        SiteInfoMaster _info = null;
        try
        {
            _info = new SiteInfoMaster(); 	
            _info._sitesHash = new Hashtable();
            _info._reset();
        }
        catch(WTException wte) 
        {
            throw wte;
        }

        return _info;  
    }

	/**
	 * Rebuilding each GUISite costs several service calls per site. Names that differ only in case
	 * share a key, so the later site replaces the earlier one. If a GUISite fails to build, the
	 * table is left partly filled.
	 */
	private void _reset() throws WTException
	{	
        Enumeration enum_ = null;
        enum_ = InterSvrComHelper.service.getAllSites(); 
        _sitesHash.clear();
        while(enum_.hasMoreElements())
        {
            Site tmpS = (Site) enum_.nextElement();
            _sitesHash.put(tmpS.getName().toLowerCase(), new GUISite(tmpS) );
        }
        _localSite = null;
	}

    public boolean isSiteLocal(String siteName)
    { 
		Site s = getSite(siteName);
		if( s == null )
			return false;
        return isSiteLocal(s);
    } 

	public boolean isSiteLocal(Site s)
	{
		return s.isLocalMaster();
	}

	/**
	 * True only for a site flagged as replica that is neither master nor production replica peer.
	 */
	public boolean isSiteReplicaOnly( String name )
	{
		GUISite s = getSiteByName( name );
		if( s == null )
			return false;
		else
			return (s.isSiteReplica() && !s.isSiteMaster() && !s.isSiteProdReplPeer());
	}

	/**
	 * Static, so it is shared by every instance in the JVM; filled lazily by getLocalSite and
	 * cleared by addSite and _reset.
	 */
	private static Site _localSite = null;

	private static Site getLocalSite()
		throws WTException
	{
		if( _localSite == null )
			_localSite = InterSvrComHelper.service.getLocalSite();
		return _localSite;
	}

	public Site getSite(String siteName)
	{
		if( siteName == null )
			return null;

		GUISite gSite = (GUISite)_sitesHash.get(siteName.toLowerCase());
		return (gSite != null) ? gSite.getSite() : null;
	}

	/**
	 * Same linear scan as getGuiSite but returns the wrapped Site; the last match wins.
	 */
	private Site getSite(Long objID)
	{
        if( objID == null)
            return null;
        Site site = null;
        Enumeration enum_ = getAllSites();
        while( enum_.hasMoreElements() )
        {
            GUISite tmpSite = (GUISite)enum_.nextElement();
            if( tmpSite.getObjectID() == objID.longValue() )
            {
                site = tmpSite.getSite();
            }
        }
        return site;
	}
}
