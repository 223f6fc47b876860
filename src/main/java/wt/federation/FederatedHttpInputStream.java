/*
 * Wraps another input stream with a 32 KB internal buffer and adds parsing of line-delimited and
 * boundary-delimited data, as found in multipart bodies. Every read method shares one buffer
 * state: bytes from bufferCursor up to bufferLimit are buffered but unread, and a method refills
 * from the wrapped stream only once the cursor reaches the limit. Because of this, readLine,
 * readBytesUntilBoundary and the plain reads can be interleaved without losing bytes.
 * readBytesUntilBoundary records in finalBoundary whether the delimiter it consumed ended with
 * "--", and isFinalBoundary reports that value.
 */
package wt.federation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class FederatedHttpInputStream extends InputStream implements Serializable {

    private static final String RESOURCE =
        "wt.federation.federationResource";

    private static final String CLASSNAME =
        FederatedHttpInputStream.class.getName();

    /**
     * Set only by readBytesUntilBoundary: true when the matched delimiter was followed by "--",
     * false when it was followed by a line break.
     */
    private boolean finalBoundary;

    private byte[] buffer;
    private int bufferSize;
    /**
     * Index of the next unread byte in buffer; when it equals bufferLimit the buffer is empty.
     */
    private int bufferCursor;
    /**
     * Exclusive end of valid data in buffer, taken from the count returned by the last refill.
     */
    private int bufferLimit;
    private InputStream stream;

    public FederatedHttpInputStream(InputStream stream)
	{
		finalBoundary = false ;
        bufferCursor = 0 ;
        bufferLimit = 0 ;
        bufferSize = 32768 ;
        buffer = new byte[bufferSize] ;
        this.stream = stream ;
    }

	@Override
	public int available() throws IOException
	{
        // Buffered bytes plus the wrapped stream's estimate: for example, a limit of 100, a cursor
        // of 40 and 10 available from the wrapped stream gives 70.
        int lavailable = (bufferLimit - bufferCursor ) + stream.available() ;
		return(lavailable);
    }

	@Override
	public boolean markSupported()
	{
        return false ;
    }

	@Override
	public void close() throws IOException
	{
        // Only drops the reference; the wrapped stream itself is not closed here.
        stream = null ;
    }

	@Override
	public int read() throws IOException
	{
        // Refill only when the buffer is exhausted, and reset both indices so the new data starts
        // at index 0.
        if (bufferCursor >= bufferLimit)
		{
            bufferCursor = 0 ;
            bufferLimit = 0 ;

			int lnumRead = stream.read(buffer) ;

            // A zero-byte refill is reported as end of stream, the same as -1.
            if (lnumRead <= 0)
			{
                return(-1) ;
            }

            bufferLimit = lnumRead ;
        }

		// The mask keeps the result in 0..255, so a 0xFF byte returns 255 rather than -1, which
		// callers would read as end of stream.
		int lret = buffer[bufferCursor++] & 0xFF ;
		return(lret) ;
    }

	@Override
	public int read(byte[] buffer) throws IOException
	{
        return read(buffer, 0, buffer.length) ;
    }

	@Override
	public int read(byte[] buffer, int offsetIn, int length) throws IOException
	{
        int ioffset = offsetIn ;
        int ilength = length ;

        // Bytes already pulled into the internal buffer, for example by readLine, are copied out
        // first so they are not skipped.
        while (bufferCursor < bufferLimit && ilength > 0)
		{
            // Here buffer is the caller's array, since the parameter shadows the field, and
            // this.buffer is the internal one.
            buffer[ioffset++] = this.buffer[bufferCursor++] ;
            --ilength ;
        }

        if (ilength > 0)
		{
			// The rest of the request is read directly into the caller's array, bypassing the
			// internal buffer.
			int lnumRead = stream.read(buffer, ioffset, ilength) ;

            if (lnumRead > 0)
			{
                // For example, length 10 with 4 bytes buffered and 3 returned by the wrapped
                // stream gives 4 + 3 = 7.
                return (length - ilength) + lnumRead ;
            }
            else
			{
                // Returns -1 only when nothing was copied from the buffer and the wrapped stream
                // is at its end; otherwise it returns the count copied from the buffer.
                return (lnumRead < 0 && ilength == length) ? -1 : length - ilength ;
            }
        }
        else
		{
            return length ;
        }
    }

	@Override
	public long skip(long amount) throws IOException
	{
        long lillength = amount ;
        // Starts as the count of buffered bytes, which are skipped before the wrapped stream is
        // touched.
        long lnumSkipped = bufferLimit - bufferCursor ;

        // Strictly greater, so a request equal to the buffered count falls through with a
        // remainder of 0.
        if (lnumSkipped > lillength)
		{
            bufferCursor = bufferCursor + (int) lillength ;
            return amount ;
        }

        bufferCursor = bufferLimit ;
        lillength = lillength - lnumSkipped ;

		// The remainder is read into a temporary array in a single read, so fewer bytes than
		// requested may be skipped: amount 100 with 30 buffered asks for 70, and if 50 arrive the
		// result is 100 - (70 - 50) = 80.
		byte lbuffer[] = new byte[(int) lillength] ;
		long lnumRead = stream.read(lbuffer) ;

        if (lnumRead > 0)
		{
            long lilnumSkipped = amount - (lillength - lnumRead) ;
            return lilnumSkipped ;
        }
        else
		{
            // Nothing came from the wrapped stream, so only the buffered bytes count: amount -
            // lillength equals the buffered count.
            return amount - lillength ;
        }
    }

	// Returns from the cursor position in the buffer to the end of the line.
    public String readLine() throws IOException
	{

        // Start of the part of the current line not yet appended to lReadLine.
        int lHeaderCursor = bufferCursor ;
        // Accumulates chunks because a line can span several buffer loads.
        String lReadLine = new String() ;

		while (true)
		{
            if (bufferCursor >= bufferLimit)
			{
                bufferCursor = 0 ;
                bufferLimit = 0 ;
                // After a refill the pending chunk starts at index 0, because the previous chunk
                // was already appended.
                lHeaderCursor = 0 ;

                int lnumRead = stream.read(buffer) ;

                // A zero-byte refill keeps looping; only end of stream returns what has been
                // collected, which may be an empty string.
                if (lnumRead >= 0)
				{
                   bufferLimit = lnumRead ;
                }
                else
				{
                    return lReadLine ;
                }
            }

			// Only LF ends a line, so a preceding CR stays in the returned text.
			int linebreakChar = 0x0a ;

            while (bufferCursor < bufferLimit && buffer[bufferCursor] != linebreakChar)
			{
                ++bufferCursor ;
            }

            if (bufferCursor < bufferLimit)
			{
                // The LF is included: for a buffer "ab\ncd" with the cursor at 0, the result is
                // "ab\n" and the cursor ends at 3.
                ++bufferCursor ;
				// Bytes are decoded with the platform default charset.
				String lsReadLine = new String(buffer, lHeaderCursor, bufferCursor - lHeaderCursor) ;
                lReadLine = lReadLine.concat(lsReadLine) ;
                return lReadLine ;
            }
            else
			{
                if (bufferCursor > lHeaderCursor)
				{
					String lsReadLine = new String(buffer, lHeaderCursor, bufferCursor - lHeaderCursor) ;
                    lReadLine = lReadLine.concat(lsReadLine) ;
                }

                // The whole buffer was consumed without an LF, so the next pass refills it.
                lHeaderCursor = bufferCursor ;
            }
        }
    }

    /**
     * Returns the bytes before the next line break that is followed by "--" plus the boundary,
     * excluding that line break and the delimiter, and consumes the delimiter with its trailing
     * line break or "--". Line breaks and partial matches that do not form a delimiter are copied
     * to the output as data. At end of stream it returns whatever has been collected.
     */
    public byte[] readBytesUntilBoundary(String boundary) throws IOException
	{
        boolean localFinalBoundary = false ;
        ByteArrayOutputStream ostream = new ByteArrayOutputStream() ;
        String bString = "--" + boundary ;
        // Encoded with the platform default charset, then compared byte by byte with the input.
        byte[] bBound = bString.getBytes() ;

        // Records whether the candidate line break was CR LF or LF alone, so it can be re-emitted
        // exactly when no delimiter follows it.
        boolean crlf = false ;
        // Start of the scanned data not yet copied to ostream.
        int lCursor = bufferCursor ;

        while (true)
		{
            if (bufferCursor >= bufferLimit)
			{
                bufferCursor = 0 ;
                bufferLimit = 0 ;
                lCursor = 0 ;

                int lnumRead = stream.read(buffer) ;

                if (lnumRead < 0)
				{
                    return ostream.toByteArray() ;
                }
                else
				{
                    bufferLimit = lnumRead ;
                }
            }

            // Everything up to the next CR or LF is plain data.
            while (bufferCursor < bufferLimit)
			{
                if (buffer[bufferCursor] == 13 || buffer[bufferCursor] == 10)
				{
                    break ;
                }

                ++bufferCursor ;
            }

            if (lCursor < bufferCursor)
			{
                ostream.write(buffer, lCursor, (bufferCursor - lCursor)) ;
                lCursor = bufferCursor ;
            }

            if (bufferCursor < bufferLimit)
			{
                // The line-break byte is consumed here; after a CR, read() fetches the next byte,
                // refilling if needed, and a CR not followed by LF is copied through together with
                // that byte.
                if (buffer[bufferCursor++] == 13)
				{
                    crlf = true ;
                    int newChar = read() ;

                    if (newChar != 10)
					{
                        ostream.write(13) ;

                        if (newChar == -1)
						{
                            return ostream.toByteArray() ;
                        }
                        else
						{
                            ostream.write(newChar) ;
                            lCursor = bufferCursor ;
                            continue ;
                        }
                    }
                }
                else
				{
                    crlf = false ;
                }

				// Matches the delimiter one byte at a time with its own refills, so a delimiter
				// can span two buffer loads.
				int countBBound = 0 ;
                while (countBBound < bBound.length)
				{
                    if (bufferCursor >= bufferLimit)
					{
                        bufferCursor = 0 ;
                        bufferLimit = 0 ;

                        int lnumRead = stream.read(buffer) ;

                        if (lnumRead < 0)
						{
                            // The stream ended partway through a match, so the line break and the
                            // matched prefix are emitted as data.
                            if (crlf)
							{
                                ostream.write(13) ;
                            }

                            ostream.write(10) ;

                            if (countBBound > 0)
							{
                                ostream.write(bBound, 0, countBBound) ;
                            }

                            return ostream.toByteArray() ;
                        }
                        else
						{
                            bufferLimit = lnumRead ;
                        }
                    }

                    // The cursor advances even on a mismatch; the branch at 419 steps it back.
                    if (bBound[countBBound] != buffer[bufferCursor++])
					{
                        break ;
                    }

                    ++countBBound ;
                }

                // A full match is resolved by the bytes that follow: a line break ends a part, and
                // "--" marks the final boundary.
                if (countBBound >= bBound.length)
				{
					int cr = read();

                    if (cr == '\r')
					{
                        int lf = read() ;

                        // LF or end of stream is accepted; any other byte is stepped back so it is
                        // read again.
                        if (lf == '\n' || lf == -1)
						{
                        }
                        else
						{
                            --bufferCursor ;
                        }
                        localFinalBoundary= false ;
                        finalBoundary = localFinalBoundary ;
                        return ostream.toByteArray() ;
                    }
                    else if (cr == '\n')
					{
                        localFinalBoundary= false ;
                        finalBoundary = localFinalBoundary ;
                        return ostream.toByteArray() ;
                    }

					if (cr == '-')
					{
						int dash = read() ;
						// A single dash does not terminate the part, so the line break, delimiter
						// and dash are re-emitted, and the cursor steps back so the byte after the
						// dash is scanned as data.
						if (dash != '-')
						{
							if (crlf)
							{
								ostream.write(13) ;
							}

							ostream.write(10) ;

							if (countBBound > 0)
							{
								ostream.write(bBound) ;
							}

							ostream.write('-');
							if (dash == -1)
							{
								return ostream.toByteArray() ;
							}
							lCursor = --bufferCursor ;
						}
						else
						{
							cr = read() ;
							if (cr == '\r')
							{
								int lf = read() ;

								if (lf == '\n' || lf == -1)
								{
								}
								else
								{
									--bufferCursor ;
								}

								// "--" followed by a line break or end of stream marks the final
								// delimiter.
								localFinalBoundary= true ;
								finalBoundary = localFinalBoundary ;
								return ostream.toByteArray() ;
							}
							else if (cr == '\n')
							{
								localFinalBoundary= true ;
								finalBoundary = localFinalBoundary ;
								return ostream.toByteArray() ;
							}
							else
							{
								// "--" followed by any other byte is not a terminator, so
								// everything is re-emitted as data.
								if (crlf)
								{
									ostream.write('\r');
								}

								ostream.write('\n');

								if (countBBound > 0)
								{
									ostream.write(bBound);
								}

								ostream.write('-');
								ostream.write('-');
								lCursor = --bufferCursor;

							}
						}
					}
                }
				else
				{
                    // On a mismatch, the line break and matched prefix are emitted and the cursor
                    // steps back so the mismatching byte is rescanned: with boundary "xyz", input
                    // "\r\n--xq" emits "\r\n--x", then scans from "q".
                    if (crlf)
					{
                        ostream.write(13) ;
                    }

                    ostream.write(10) ;
                    if (countBBound > 0)
					{
                        ostream.write(bBound, 0, countBBound) ;
                    }
                    lCursor = --bufferCursor ;
                }
            }
        }
    }

    /**
     * Drains the buffered bytes, then the wrapped stream until it returns -1; zero-length reads
     * keep looping.
     */
    public byte[] readBytesUntilEnd() throws IOException
	{
        ByteArrayOutputStream ostream = new ByteArrayOutputStream() ;

        if (bufferCursor < bufferLimit)
		{
            ostream.write(buffer, bufferCursor, bufferLimit - bufferCursor) ;
            bufferCursor = 0 ;
            bufferLimit = 0 ;
        }

        int lnumRead = 0 ;
		while((lnumRead = stream.read(buffer)) >= 0)
		{
            if (lnumRead > 0)
			{
                ostream.write(buffer, 0, lnumRead) ;
            }
        }

        return ostream.toByteArray() ;
    }

    /**
     * Repeats read until buf is full or end of stream, returning the number of bytes stored, which
     * is below buf.length only when the stream ended first.
     */
    public int readBytesUntilFull(byte [] buf) throws IOException
	{
        int size = buf.length ;
		int off = 0 ;
		int len = 0 ;
        int count = 0 ;

		while (count < size)
		{
            len = read(buf,off,size - count);

            if (len < 0)
			{
                break ;
            }
            else
			{
                count += len ;
                off += len ;
            }
        }

        return count ;
    }

    /**
     * Reflects the last readBytesUntilBoundary call that resolved a delimiter; a call that hits
     * end of stream leaves the earlier value in place.
     */
    public boolean isFinalBoundary()
	{
        return finalBoundary ;
    }
}
