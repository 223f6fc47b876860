package wt.htmlutil;

public class PopupHTMLUtils {

	public static String getLaunchWindowURLWrapper(String url, String windowName, String launchFunction, int width, int height) {
		return "javascript:" + launchFunction + "('" + HtmlUtil.escapeJavascriptStringLiteral(url) + "','"
				+ HtmlUtil.escapeJavascriptStringLiteral(windowName) + "'," + width + "," + height + ")";
	}
}
