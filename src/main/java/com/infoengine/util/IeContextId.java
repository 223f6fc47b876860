package com.infoengine.util;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import wt.util.JvmIdUtils;

public final class IeContextId implements Serializable {

   static final long serialVersionUID = 1;

   private static final AtomicLong counter = new AtomicLong();

   private final String host;
   private final int jvmId;
   private final long sequence;

   IeContextId() {
      this.host = JvmIdUtils.getJvmHost();
      this.jvmId = JvmIdUtils.getJvmId();
      this.sequence = counter.incrementAndGet();
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof IeContextId))
         return false;
      IeContextId other = (IeContextId) obj;
      return sequence == other.sequence && jvmId == other.jvmId && host.equals(other.host);
   }

   public int hashCode() {
      return (int) (sequence ^ (sequence >>> 32)) ^ jvmId ^ host.hashCode();
   }

   public String toString() {
      return host + ':' + jvmId + ':' + sequence;
   }
}
