package wt.intersvrcom;

import wt.util.EncodingConverter;
import wt.util.WTException;

public final class URLAuthenticatorFactory {

	public static final String RSA_AUTH_CODE = "RSA";

	public interface SignEncoder {
		String sign(String url, Site from, SiteSecurity security) throws WTException;
	}

	public interface Verifier {
		boolean verify(String portion, String sign, String siteName) throws WTException;
	}

	private static final SignEncoder RSA_ENCODER = new SignEncoder() {
		public String sign(String url, Site from, SiteSecurity security) throws WTException {
			EncodingConverter ec = new EncodingConverter();
			return url + "&sign=" + StringAuthenticationHelper.sign(url, security) + "&site=" + ec.encode(from.getName())
					+ "&AUTH_CODE=" + RSA_AUTH_CODE;
		}
	};

	private static final Verifier RSA_VERIFIER = new Verifier() {
		public boolean verify(String portion, String sign, String siteName) throws WTException {
			return StringAuthenticationHelper.verify(portion, sign, StringAuthenticationHelper.findSite(siteName));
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
}
