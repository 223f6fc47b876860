package wt.ixb.objectset.handlers;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.ixb.objectset.ObjectSetFilter;
import wt.ixb.objectset.ObjectSetHandlerTemplate;
import wt.util.WTException;

public class FilterByTime extends ObjectSetHandlerTemplate implements ObjectSetFilter {

   private IxbElement xmlParameters = null;
   private LocalDateTime from;
   private LocalDateTime to;
   private long offset;

   public void initialize(IxbElement params) throws WTException {
      super.initialize(params);
      xmlParameters = params.getElement("parameters");
   }

   public void setParametersAsString(String param) throws WTException {
      String[] values = param.split("#");
      from = time(values[0]);
      to = values.length > 1 ? time(values[1]) : null;
      offset = values.length > 2 ? Long.parseLong(values[2]) : 0;
   }

   public String getParametersAsString() throws WTException {
      return text(from) + "#" + text(to) + "#" + offset;
   }

   public String getLocalizedDescription() throws WTException {
      return getLocalizedMessageWithParams(xmlParameters.getElement("localizedDescription"), new String[] { local(from), local(to) });
   }

   public boolean isFiltered(Persistable object) throws WTException {
      Timestamp modified = PersistenceHelper.getModifyStamp(object);
      if (modified == null) {
         return false;
      }
      LocalDateTime gmt = LocalDateTime.ofInstant(modified.toInstant(), ZoneOffset.UTC);
      return (from != null && gmt.isBefore(from)) || (to != null && gmt.isAfter(to));
   }

   private static LocalDateTime time(String value) {
      return value == null || value.equals("null") ? null : Timestamp.valueOf(value).toLocalDateTime();
   }

   private static String text(LocalDateTime time) {
      return time == null ? "null" : Timestamp.valueOf(time).toString();
   }

   private String local(LocalDateTime time) {
      return time == null ? "" : time.plusNanos(offset * 1000000L).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
   }
}
