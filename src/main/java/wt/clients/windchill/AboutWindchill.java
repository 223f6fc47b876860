package wt.clients.windchill;

import com.ptc.windchill.instassm.ReleaseId;
import com.ptc.windchill.instassm.ReleaseIdException;

import wt.util.WTException;
import wt.util.version.WindchillVersion;

public class AboutWindchill {

	private static final String WINDCHILL_ASSEMBLY = "wnc";

	/**
	 * The release of the installed product (wt.util.version.releaseId.wnc), e.g. "1.0".
	 */
	public static String getSystemLevel() throws WTException {
		try {
			ReleaseId release = WindchillVersion.getInstalledAssemblyReleaseIdFor(WINDCHILL_ASSEMBLY);
			return release.getReleaseIdComponent();
		}
		catch (ReleaseIdException e) {
			throw new WTException(e);
		}
	}
}
