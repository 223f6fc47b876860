package com.infoengine.object;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class IeMultipartOutputStream extends FilterOutputStream {

   public IeMultipartOutputStream(OutputStream out) {
      super(out);
   }
}
