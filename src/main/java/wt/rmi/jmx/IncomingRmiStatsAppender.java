/*
 * Log4j appender that turns each logged record of an incoming RMI call into a statistics update. A
 * message that is an AttributeList, or a wrapper holding one, is scanned for known attribute
 * names. The collected values are then handed to IncomingRmiStats.callCompleted, and messages of
 * any other type are dropped.
 */
package wt.rmi.jmx;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.AttributeListWrapper;
import wt.log4j.AppenderSkeleton;

public final class IncomingRmiStatsAppender extends AppenderSkeleton {

  @Override
  protected void append(final LoggingEvent event) {
    final Object message = event.getMessage();
    final AttributeList attributes;
    if (message instanceof AttributeList) {
      attributes = (AttributeList) message;
    } else if (message instanceof AttributeListWrapper) {
      AttributeListWrapper listWrapper = (AttributeListWrapper) message;
      attributes = listWrapper.getAttributeList();
    } else {
      return;  // can't use this data
    }
    
    String targetClass = null;
    String targetMethod = null;
    long elapsedCpuNanos = 0;
    long elapsedUserNanos = 0;
    long blockedMillis = 0;
    long waitedMillis = 0;
    long elapsedNanos = 0;
    // Unknown names are ignored, absent ones keep their defaults of null or 0, and a repeated name
    // keeps its last value. The numeric values must be Long objects, because the cast to long
    // unboxes them and fails on any other type.
    for (final Attribute attr : attributes.asList()) {
      switch(attr.getName()) {
        case "TargetClass" :
          targetClass = (String) attr.getValue();
          break;
        case "TargetMethod" :
          targetMethod = (String) attr.getValue();
          break;
        case "ElapsedCpuNanos" :
          elapsedCpuNanos = (long) attr.getValue();
          break;
        case "ElapsedUserNanos" :
          elapsedUserNanos = (long) attr.getValue();
          break;
        case "ElapsedNanos" :
          elapsedNanos = (long) attr.getValue();
          break;
        case "BlockedMillis" :
          blockedMillis = (long) attr.getValue();
          break;
        case "WaitedMillis" :
          waitedMillis = (long) attr.getValue();
          break;
      }
    }
    
    IncomingRmiStats.callCompleted(targetClass, targetMethod, elapsedCpuNanos,
        elapsedUserNanos, blockedMillis, waitedMillis, elapsedNanos);    
  }

  @Override
  public void close() {
  }

  @Override
  public boolean requiresLayout() {
    // No layout is needed, because the message object is read directly rather than formatted.
    return false;
  }

}
