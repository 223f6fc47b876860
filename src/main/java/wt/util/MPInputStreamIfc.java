package wt.util;

import java.io.IOException;

public interface MPInputStreamIfc {

   boolean hasMoreObjectBodies() throws IOException;

   boolean containsBodyHeader(String name);

   String getBodyHeader(String name);

   int read(byte[] buffer, int offset, int length) throws IOException;

   String readString() throws IOException;
}
