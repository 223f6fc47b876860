package com.symantec.itools.util;

/**
 * Replaces the StringTokenizer of the Symantec Visual Cafe runtime (com.symantec.itools.util): splits a string into
 * the tokens between the given delimiter characters, read with hasMoreTokens and nextToken.
 */
public class StringTokenizer extends java.util.StringTokenizer {

	public StringTokenizer(String str, String delim) {
		super(str, delim);
	}
}
