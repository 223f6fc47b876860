package com.infoengine.log;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class ServiceWriter extends PrintWriter {

   public ServiceWriter(OutputStream out) {
      super(new OutputStreamWriter(out, StandardCharsets.UTF_8), true);
   }
}
