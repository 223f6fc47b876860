package com.infoengine.object;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import com.infoengine.object.factory.Group;
import com.infoengine.object.factory.Webject;

public class IeRequest implements Serializable {

   static final long serialVersionUID = 1;

   private String taskName;
   private Webject webject;
   private final Hashtable<String, Group> contextGroups = new Hashtable<String, Group>();
   private final IeCollection vdb = new IeCollection();
   private transient IeMultipartInputStream inputStream;
   private transient IeMultipartOutputStream outputStream;

   public IeRequest() {
   }

   public String getTaskName() {
      return taskName;
   }

   public void setTaskName(String taskName) {
      this.taskName = taskName;
   }

   public Webject getWebject() {
      return webject;
   }

   public void setWebject(Webject webject) {
      this.webject = webject;
   }

   public Group getContextGroup(String name) {
      return contextGroups.get(name.toUpperCase());
   }

   public void setContextGroup(Group group) {
      contextGroups.put(group.getName().toUpperCase(), group);
   }

   public IeCollection getCollection() {
      return vdb;
   }

   public void addCollection(IeCollection collection) {
      if (collection == null)
         return;
      for (Enumeration<Group> e = collection.getGroups(); e.hasMoreElements();)
         vdb.addGroup(e.nextElement());
   }

   public IeMultipartInputStream getInputStream() {
      return inputStream;
   }

   public void setInputStream(IeMultipartInputStream inputStream) {
      this.inputStream = inputStream;
   }

   public IeMultipartOutputStream getOutputStream() {
      return outputStream;
   }

   public void setOutputStream(IeMultipartOutputStream outputStream) {
      this.outputStream = outputStream;
   }
}
