package wt.util;

import java.util.ArrayList;
import java.util.List;

public final class ProcessLauncher {

   private ProcessLauncher() {
   }

   public static String[] splitCommandString(String cmd) {
      List<String> args = new ArrayList<String>();
      StringBuilder current = new StringBuilder();
      boolean inQuotes = false;
      boolean inArg = false;
      for (int i = 0; i < cmd.length(); i++) {
         char c = cmd.charAt(i);
         if (c == '"') {
            inQuotes = !inQuotes;
            inArg = true;
         } else if (Character.isWhitespace(c) && !inQuotes) {
            if (inArg) {
               args.add(current.toString());
               current.setLength(0);
               inArg = false;
            }
         } else {
            current.append(c);
            inArg = true;
         }
      }
      if (inArg)
         args.add(current.toString());
      return args.toArray(new String[args.size()]);
   }
}
