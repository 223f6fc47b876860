package wt.epm.util;

import wt.epm.EPMDocument;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.util.WTException;

public interface ImageFilter {

	WTList getImages(EPMDocument src) throws WTException;

	WTKeyedMap getImages(WTCollection srcs) throws WTException;

	WTList getImageMasters(EPMDocument src) throws WTException;

	WTKeyedMap getImageMasters(WTCollection srcs) throws WTException;
}
