/*
 * Converts container references to the path strings used as cache keys and splits such strings
 * back into tokens. getPath writes /class=name for each container from the outermost one inward,
 * leaving out the exchange, which on its own is written as "/". escape puts a backslash before \,
 * /, =, [ and ] in names, and parse undoes it while yielding class names and names in turn.
 */
package wt.inf.container;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import wt.util.WTException;

final class ContainerPathHelper {

	protected static final char SEPARATOR = '/';
	protected static final char EQUALS = '=';
	protected static final char COMMA = ',';
	protected static final String SEPARATOR_STRING = (new Character(SEPARATOR)).toString();

	static String getDisplayPath(WTContainerRef ref, Locale l) throws WTException {
		return WTContainerHelper.service.getDisplayPath(ref, l);
	}

	static String getPath(WTContainerRef ref) throws WTException {
		if (WTContainerHelper.isExchangeRef(ref))
			return SEPARATOR_STRING;

		// The ancestors run from ref up to the exchange; the exchange is dropped and addFirst
		// reverses the rest, so for C inside B the path is /x.B=b/x.C=c.
		LinkedList l = new LinkedList();
		ContainerIterator i = WTContainerHelper.getAncestors(ref);
		for (;;) {
			WTContainerRef cref = i.nextContainerRef();
			if (!i.hasNext()) {
				// Don't include the exchange ref in the container path
				break;
			}
			l.addFirst(cref);
		}

		StringBuffer buf = new StringBuffer();
		Iterator n = l.iterator();
		while (n.hasNext()) {
			WTContainerRef cref = (WTContainerRef) n.next();
			buf.append(SEPARATOR);
			buf.append(cref.getReferencedClass().getName());
			buf.append(EQUALS);
			escape(cref.getName(), buf);
		}

		return buf.toString();
	}

	static void escape(String s, StringBuffer buf) {
		final String delim = "\\/=[]";
		StringTokenizer t = new StringTokenizer(s, delim, true);
		// One token that is not itself a delimiter means nothing needs escaping. Otherwise
		// delimiters come back as one-character tokens: a/b splits into a, / and b and is written
		// a\/b.
		if (t.countTokens() == 1 && delim.indexOf(s) < 0) {
			buf.append(s);
			return;
		}
		while (t.hasMoreTokens()) {
			String segment = t.nextToken();
			if (segment.length() > 1) {
				buf.append(segment);
				continue;
			}
			char c = segment.charAt(0);
			switch (c) {
			case '/':
			case '\\':
			case '=':
			case '[':
			case ']':
				buf.append('\\').append(c);
				break;
			default:
				buf.append(c);
			}
		}
	}

	static Iterator parse(final String path) {
		// With no backslash nothing is escaped, so a plain split works: /p.Org=Sales yields p.Org,
		// then Sales.
		if (path.indexOf('\\') < 0) {
			final StringTokenizer t = new StringTokenizer(path, "/=");
			return new Iterator() {
				public boolean hasNext() {
					return t.hasMoreTokens();
				}

				public Object next() {
					return t.nextToken();
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		final StringTokenizer t = new StringTokenizer(path, "\\/=[]", true);
		// Once a backslash is present, a single token can only be that backslash, which is
		// returned unchanged.
		if (t.countTokens() == 1) {
			return new Iterator() {
				public boolean hasNext() {
					return t.hasMoreTokens();
				}

				public Object next() {
					return t.nextToken();
				}

				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}

		return new Iterator() {
			// Reads one token ahead so that hasNext is just a null test.
			String next = findNext();

			public boolean hasNext() {
				return next != null;
			}

			public Object next() {
				String result = next;
				next = findNext();
				return result;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}

			private String findNext() {
				if (!t.hasMoreTokens())
					return null;

				StringBuffer buf = new StringBuffer();

				while (t.hasMoreTokens()) {
					String segment = t.nextToken();
					// A separator ends a non-empty token. A backslash before a delimiter keeps
					// only that character, and before anything else keeps both, so p.Org=a\/b
					// yields p.Org and a/b.
					switch (segment.charAt(0)) {
					case '/':
					case '=':
						if (buf.length() > 0)
							return buf.toString();
						break;

					case '\\':
						if (t.hasMoreTokens()) { // escaped character
							segment = t.nextToken();
							switch (segment.charAt(0)) {
							case '/':
							case '=':
							case '\\':
							case '[':
							case ']':
								buf.append(segment);
								break;
							default:
								buf.append('\\').append(segment);
								break;
							}
						} else {
							buf.append('\\');
						}
						break;

					default:
						buf.append(segment);
					}
				}

				return buf.toString();
			};
		};
	}
}
