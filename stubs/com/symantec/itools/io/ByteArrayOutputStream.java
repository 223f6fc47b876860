package com.symantec.itools.io;

/**
 * Replaces the ByteArrayOutputStream of the Symantec Visual Cafe runtime (com.symantec.itools.io): an output stream
 * collecting the written bytes in memory, read back with toByteArray.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

	public ByteArrayOutputStream() {
		super();
	}
}
