package wt.intersvrcom;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;
import java.util.Enumeration;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public final class StringAuthenticationHelper {

	private static final String RESOURCE = "wt.intersvrcom.intersvrcomResource";

	private static final String SIGNATURE = "SHA256withRSA";

	private static final char SITE_SEPARATOR = ':';

	private StringAuthenticationHelper() {
	}

	public static String generateSignInfo(String data, Site site) throws WTException {
		Site local = InterSvrComHelper.service.getLocalSite();
		SiteSecurity security = InterSvrComHelper.service.getSiteSecurity(local.getSecurityReference());
		if (security == null) {
			throw new WTException(RESOURCE, intersvrcomResource.LOCAL_SITE_NO_SECURITY, new Object[] { local.getName() });
		}
		return local.getName() + SITE_SEPARATOR + sign(data, security);
	}

	public static boolean verify(String data, String signInfo) throws WTException {
		int separator = signInfo == null ? -1 : signInfo.lastIndexOf(SITE_SEPARATOR);
		if (separator < 0) {
			return false;
		}
		return verify(data, signInfo.substring(separator + 1), findSite(signInfo.substring(0, separator)));
	}

	static String sign(String data, SiteSecurity security) throws WTException {
		try {
			Signature signature = Signature.getInstance(SIGNATURE);
			signature.initSign(security.getPrv());
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new WTException(e);
		}
	}

	static boolean verify(String data, String sign, Site site) throws WTException {
		SiteSecurity security = site == null ? null : InterSvrComHelper.service.getSiteSecurity(site.getSecurityReference());
		if (security == null || security.getPub() == null || sign == null) {
			return false;
		}
		try {
			Signature signature = Signature.getInstance(SIGNATURE);
			signature.initVerify(security.getPub());
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getUrlDecoder().decode(sign));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new WTException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static Site findSite(String siteName) throws WTException {
		Enumeration<Site> sites = InterSvrComHelper.service.getAllSites((WTContainerRef) null);
		while (sites.hasMoreElements()) {
			Site site = sites.nextElement();
			if (site.getName().equals(siteName)) {
				return site;
			}
		}
		return null;
	}
}
