package wt.intersvrcom;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;

import wt.fc.ObjectReference;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.util.WTException;

@RemoteInterface
public interface InterSvrComService {

	Site getLocalSite() throws WTException;

	Enumeration getAllSites() throws WTException;

	Enumeration getAllSites(WTContainerRef containerRef) throws WTException;

	ArrayList getAllSites(WTUser currentUser) throws WTException;

	Site getSite(String siteUrl) throws WTException;

	Site getSiteByName(WTUser user, String siteName) throws WTException;

	WTPrincipal getSitePrincipal(Site site) throws WTException;

	Site generateKeyPair(Site site) throws WTException;

	byte[] exportKey(Site site) throws WTException;

	Site importKey(Site site, byte[] pubKeyBytes) throws WTException;

	Timestamp getLastUpdated(Site site) throws WTException;

	void deleteSiteCascade(Site site) throws WTException;

	SiteSecurity getSiteSecurity(ObjectReference siteSecReference) throws WTException;

	void updateSiteSecurity(SiteSecurity siteSecurity) throws WTException;
}
