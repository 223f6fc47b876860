package wt.clients.beans.query;

import java.awt.Image;

import wt.clients.util.WTMultiList;
import wt.fc.WTObject;

public class WTCell extends wt.clients.util.WTCell {

	public WTCell(WTMultiList list, String text, Image image, WTObject detail) {
		super(list, text, image, detail);
	}

	public WTObject getDetail() {
		return (WTObject) getObject();
	}
}
