package wt.navigation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import wt.filter.FilterCache;

/**
 * The cache of FilterByLatestVersionDelegate over one navigation: the branch identifier of the latest version of each
 * master already looked up, keyed by the master's object identifier.
 */
public class FilterByLatestVersionCache implements FilterCache {

	private static final long serialVersionUID = 1L;

	private Map versions = new HashMap();

	public Map getVersions() {
		return versions;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(versions);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		versions = (Map) in.readObject();
	}
}
