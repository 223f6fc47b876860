package wt.fv.uploadtocache;

import wt.fv.ZipChapteredContentDelegate;

public final class UploadToCacheConstants {

	public static final String DEFAULT_DELEGATE_NAME = ZipChapteredContentDelegate.class.getName();

	private UploadToCacheConstants() {
	}
}
