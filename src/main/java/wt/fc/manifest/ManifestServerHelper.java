package wt.fc.manifest;

public class ManifestServerHelper {
	public static Manifest createManifest() {
		return new Manifest();
	}
}
