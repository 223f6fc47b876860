package wt.ixb.publicforapps;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.collections.WTCollection;

public class ImportContentInfo {

	private final ContentHolder holder;
	private final ApplicationData appData;
	private final String contentID;
	private final WTCollection fractions;
	private final String createStamp;
	private final String modifyStamp;

	public ImportContentInfo(ContentHolder holder, ApplicationData appData, String contentID, WTCollection fractions,
			String createStamp, String modifyStamp) {
		this.holder = holder;
		this.appData = appData;
		this.contentID = contentID;
		this.fractions = fractions;
		this.createStamp = createStamp;
		this.modifyStamp = modifyStamp;
	}

	public ContentHolder getHolder() {
		return holder;
	}

	public ApplicationData getAppData() {
		return appData;
	}

	public String getContentID() {
		return contentID;
	}

	public WTCollection getFractions() {
		return fractions;
	}

	public String getCreateStamp() {
		return createStamp;
	}

	public String getModifyStamp() {
		return modifyStamp;
	}
}
