package com.infoengine.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import wt.util.ThreadedData;

public class IeContext extends Hashtable<Object, Object> {

   static final long serialVersionUID = 1;

   private static final ThreadedData<IeContext> contexts = new ThreadedData<IeContext>();

   private final IeContextId id = new IeContextId();
   private final String client;
   private final String action;
   private final Object servletRequestId;
   private final transient Thread thread;
   private volatile boolean requiresConnectionAffinity;

   public IeContext() {
      this(localHost(), null, null);
   }

   public IeContext(String client, String action, Object servletRequestId) {
      this.client = client;
      this.action = action;
      this.servletRequestId = servletRequestId;
      this.thread = Thread.currentThread();
      contexts.set(this);
   }

   private static String localHost() {
      try {
         return InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException e) {
         return InetAddress.getLoopbackAddress().getHostAddress();
      }
   }

   public static IeContext getContext() {
      return contexts.get();
   }

   public static IeContext getContext(Thread thread) {
      return contexts.get(thread);
   }

   public void unregister() {
      if (contexts.get(thread) == this)
         contexts.reset(thread, null);
   }

   public IeContextId getId() {
      return id;
   }

   public String getIdString() {
      return id.toString();
   }

   public String getClient() {
      return client;
   }

   public String getAction() {
      return action;
   }

   public Object getServletRequestId() {
      return servletRequestId;
   }

   public boolean getRequiresConnectionAffinity() {
      return requiresConnectionAffinity;
   }

   public void setRequiresConnectionAffinity(boolean requiresConnectionAffinity) {
      this.requiresConnectionAffinity = requiresConnectionAffinity;
   }

   public synchronized boolean equals(Object o) {
      return o == this;
   }

   public synchronized int hashCode() {
      return id.hashCode();
   }
}
