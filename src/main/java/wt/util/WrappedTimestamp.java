package wt.util;

import java.sql.Timestamp;

public class WrappedTimestamp extends Timestamp {

   static final long serialVersionUID = 1;

   public WrappedTimestamp() {
      super(System.currentTimeMillis());
   }
}
