package wt.session;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.util.WTException;

@RemoteInterface
public interface SessionManager
{
	public WTPrincipal getPrincipal() throws WTException;

	public WTPrincipalReference getPrincipalReference() throws WTException;

	public WTPrincipal setPrincipal(String name) throws WTException;

	public WTPrincipal setAdministrator() throws WTException;

	public WTPrincipal getAdministrator() throws WTException;

	public void setAuthenticatedPrincipal(String name) throws WTException;

	public WTUser refreshPrincipal() throws WTException;

	public Locale getLocale() throws WTException;

	public Locale getServerLocale() throws WTException;

	@Deprecated
	public Vector getLanguagePreference() throws WTException;

	public List<Locale> getLanguagePreferenceLocales();

	public void destroySessionContext(String sessionId, String username) throws WTException;
}
