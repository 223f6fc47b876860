package wt.intersvrcom;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;
import java.util.Enumeration;

import wt.inf.container.WTContainerRef;
import wt.util.EncodingConverter;
import wt.util.WTException;

public final class URLAuthenticatorFactory {

	public static final String RSA_AUTH_CODE = "RSA";

	private static final String SIGNATURE = "SHA256withRSA";

	public interface SignEncoder {
		String sign(String url, Site from, SiteSecurity security) throws WTException;
	}

	public interface Verifier {
		boolean verify(String portion, String sign, String siteName) throws WTException;
	}

	private static final SignEncoder RSA_ENCODER = new SignEncoder() {
		public String sign(String url, Site from, SiteSecurity security) throws WTException {
			try {
				Signature signature = Signature.getInstance(SIGNATURE);
				signature.initSign(security.getPrv());
				signature.update(url.getBytes(StandardCharsets.UTF_8));
				String sign = Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
				EncodingConverter ec = new EncodingConverter();
				return url + "&sign=" + sign + "&site=" + ec.encode(from.getName()) + "&AUTH_CODE=" + RSA_AUTH_CODE;
			} catch (GeneralSecurityException e) {
				throw new WTException(e);
			}
		}
	};

	private static final Verifier RSA_VERIFIER = new Verifier() {
		public boolean verify(String portion, String sign, String siteName) throws WTException {
			Site site = findSite(siteName);
			SiteSecurity security = site == null ? null : InterSvrComHelper.service.getSiteSecurity(site.getSecurityReference());
			if (security == null || security.getPub() == null || sign == null) {
				return false;
			}
			try {
				Signature signature = Signature.getInstance(SIGNATURE);
				signature.initVerify(security.getPub());
				signature.update(portion.getBytes(StandardCharsets.UTF_8));
				return signature.verify(Base64.getUrlDecoder().decode(sign));
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				throw new WTException(e);
			}
		}
	};

	private URLAuthenticatorFactory() {
	}

	public static SignEncoder getSignEncoder(Site remoteSite) {
		return RSA_ENCODER;
	}

	public static Verifier getVerifier(String authCode) throws WTException {
		if (authCode == null || RSA_AUTH_CODE.equals(authCode)) {
			return RSA_VERIFIER;
		}
		throw new WTException("Unknown URL authentication code: " + authCode);
	}

	@SuppressWarnings("unchecked")
	private static Site findSite(String siteName) throws WTException {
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
