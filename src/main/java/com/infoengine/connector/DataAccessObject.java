package com.infoengine.connector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

public class DataAccessObject {

   protected Connection cx;
   protected RecordFactory rf;
   protected String className;

   private Method serializeMethod;
   private Method deserializeMethod;

   public DataAccessObject(Connection cx, RecordFactory rf, String className) {
      this.cx = cx;
      this.rf = rf;
      this.className = className;
   }

   public void setSerializeMethod(Method serializeMethod) {
      this.serializeMethod = serializeMethod;
   }

   public void setDeserializeMethod(Method deserializeMethod) {
      this.deserializeMethod = deserializeMethod;
   }

   public Object execute(String action, String[] args, Object[] values) throws Exception {
      try {
         SOAPMessage request = MessageFactory.newInstance().createMessage();
         SOAPElement call = request.getSOAPBody().addBodyElement(new QName(className == null ? "" : className, action));
         for (int i = 0; i < args.length; i++)
            serializeMethod.invoke(null, args[i], values[i], call, request);
         request.saveChanges();

         MappedRecord input = rf.createMappedRecord(action);
         input.put(IeManagedConnectionFactory.REQUEST, request);
         Interaction interaction = cx.createInteraction();
         try {
            MappedRecord output = (MappedRecord) interaction.execute(null, input);
            return deserializeMethod.invoke(null, output.get(IeManagedConnectionFactory.RESPONSE));
         }
         finally {
            interaction.close();
         }
      }
      catch (InvocationTargetException e) {
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
   }
}
