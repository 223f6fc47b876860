package com.infoengine.SAK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.infoengine.object.IeCollection;
import com.infoengine.object.IeMultipartInputStream;
import com.infoengine.object.IeMultipartOutputStream;
import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

public class Task {

   public static final String TASK_PROCESSOR_URL_PROPERTY = "com.infoengine.taskProcessor.url";
   private static final String DEFAULT_TASK_PROCESSOR_URL = "http://localhost/Windchill/servlet/IE/tasks";
   private static final String SERVER_GROUP = "server";
   private static final String FORM_GROUP = "FORM";

   private final String uri;
   private Group formGroup = new Group(FORM_GROUP);
   private final List<Group> groups = new ArrayList<Group>();
   private Group serverGroup = new Group(SERVER_GROUP);
   private String username;
   private String signer;
   private IeMultipartInputStream inputStream;
   private IeMultipartOutputStream outputStream;
   private IeService service;

   public Task(String uri) {
      this.uri = uri;
      serverGroup.addElement(new Element());
      formGroup.addElement(new Element());
   }

   public Task(String uri, String adapter) {
      this(uri);
      if (adapter != null)
         setServerAttribute("supporting-adapter", adapter);
   }

   public void setService(IeService service) {
      this.service = service;
   }

   public void compile() throws IEException, IOException {
      String root = System.getProperty("com.infoengine.taskProcessor.templateRoot");
      if (root == null)
         throw new IEException(null, uri + ": com.infoengine.taskProcessor.templateRoot is not set");
      File source = new File(root, uri);
      if (!source.isFile())
         throw new IEException(null, uri + ": no such task under " + root);
      Files.readAllBytes(source.toPath());
   }

   public String getName() {
      return uri;
   }

   public Group getFormGroup() {
      return formGroup;
   }

   public void addParam(String name, String value) {
      Element form = formGroup.getElementAt(0);
      Att att = form.getAtt(name);
      if (att == null) {
         att = new Att(name);
         form.addAtt(att);
      }
      att.addValue(value);
   }

   public void addParam(String name, int value) {
      addParam(name, String.valueOf(value));
   }

   public void setParam(String name, String value) {
      Att att = formGroup.getElementAt(0).getAtt(name);
      if (att != null)
         att.getAtt().getValues().removeAllElements();
      addParam(name, value);
   }

   public void addGroup(Group group) {
      for (int i = 0; i < groups.size(); i++) {
         if (group.getName() != null && group.getName().equals(groups.get(i).getName())) {
            groups.set(i, group);
            return;
         }
      }
      groups.add(group);
   }

   public Group getGroup(String name) {
      if (name == null)
         return groups.isEmpty() ? null : groups.get(0);
      for (Group group : groups)
         if (name.equals(group.getName()))
            return group;
      return null;
   }

   public Group getServerGroup() {
      return serverGroup;
   }

   public void setServerAttribute(String name, String value) {
      serverGroup.getElementAt(0).addAtt(new Att(name, value));
   }

   public void setFormGroup(Group group) {
      if (group != null)
         formGroup = group;
   }

   public void setServerGroup(Group group) {
      if (group != null)
         serverGroup = group;
   }

   public void setCookieGroup(Group group) {
      if (group != null)
         addGroup(group);
   }

   public void setAuthMapGroup(Group group) {
      if (group != null)
         addGroup(group);
   }

   public void setVDB(IeCollection vdb) {
      for (Enumeration<Group> e = vdb.getGroups(); e.hasMoreElements();)
         addGroup(e.nextElement());
   }

   public IeCollection getVDB() {
      IeCollection vdb = new IeCollection();
      for (Group group : groups)
         vdb.addGroup(group);
      return vdb;
   }

   public void invokeAndCheckExternalAccess() throws IEException, IOException {
      invoke();
   }

   public void setUsername(String username) {
      this.username = username;
      this.signer = null;
   }

   public void setUsername(String username, String signer) {
      this.username = username;
      this.signer = signer;
   }

   public void setInputStream(IeMultipartInputStream inputStream) {
      this.inputStream = inputStream;
   }

   public void setOutputStream(IeMultipartOutputStream outputStream) {
      this.outputStream = outputStream;
   }

   public void invoke() throws IEException, IOException {
      try {
         send();
      }
      catch (IEException e) {
         if (service == null || service.isEnableExceptions())
            throw e;
         Group failed = new Group(uri);
         failed.setStatus(1);
         service.addGroup(failed);
      }
   }

   private void send() throws IEException {
      try {
         StringBuilder query = new StringBuilder();
         if (username != null)
            appendParam(query, "username", username);
         if (signer != null)
            appendParam(query, "signer", signer);
         String base = System.getProperty(TASK_PROCESSOR_URL_PROPERTY, DEFAULT_TASK_PROCESSOR_URL);
         URL url = new URL(base + (uri.startsWith("/") ? "" : "/") + uri + (query.length() > 0 ? "?" + query : ""));
         HttpURLConnection connection = (HttpURLConnection) url.openConnection();
         try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
               out.write(toXml());
               if (inputStream != null)
                  inputStream.transferTo(out);
            }
            int status = connection.getResponseCode();
            if (status >= 400)
               throw new IEException(null, uri + ": " + status + " " + connection.getResponseMessage());
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
               in.transferTo(response);
            }
            if (outputStream != null) {
               response.writeTo(outputStream);
               outputStream.flush();
            }
            else if (response.size() > 0) {
               readGroups(response.toByteArray());
            }
         }
         finally {
            connection.disconnect();
         }
      }
      catch (IEException e) {
         throw e;
      }
      catch (Exception e) {
         throw new IEException(e, uri);
      }
   }

   private static void appendParam(StringBuilder query, String name, String value) {
      if (query.length() > 0)
         query.append('&');
      query.append(java.net.URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
            .append(java.net.URLEncoder.encode(value, StandardCharsets.UTF_8));
   }

   private byte[] toXml() throws Exception {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      org.w3c.dom.Element collection = doc.createElement("COLLECTION");
      doc.appendChild(collection);
      List<Group> all = new ArrayList<Group>(groups);
      all.add(formGroup);
      all.add(serverGroup);
      for (Group group : all)
         collection.appendChild(group.toNode(doc, true));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.transform(new DOMSource(doc), new StreamResult(bytes));
      return bytes.toByteArray();
   }

   private void readGroups(byte[] xml) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
      NodeList groupNodes = doc.getElementsByTagName("Group");
      for (int g = 0; g < groupNodes.getLength(); g++) {
         org.w3c.dom.Element groupNode = (org.w3c.dom.Element) groupNodes.item(g);
         Group group = new Group(groupNode.getAttribute("name"));
         NodeList elementNodes = groupNode.getElementsByTagName("Element");
         for (int e = 0; e < elementNodes.getLength(); e++) {
            org.w3c.dom.Element elementNode = (org.w3c.dom.Element) elementNodes.item(e);
            Element element = new Element();
            if (elementNode.hasAttribute("ufid"))
               element.setMetaValue(Element.UFID, elementNode.getAttribute("ufid"));
            NodeList attNodes = elementNode.getElementsByTagName("Att");
            for (int a = 0; a < attNodes.getLength(); a++) {
               org.w3c.dom.Element attNode = (org.w3c.dom.Element) attNodes.item(a);
               Att att = new Att(attNode.getAttribute("name"));
               NodeList valueNodes = attNode.getElementsByTagName("Value");
               for (int v = 0; v < valueNodes.getLength(); v++)
                  att.addValue(valueNodes.item(v).getTextContent());
               element.addAtt(att);
            }
            group.addElement(element);
         }
         addGroup(group);
         if (service != null)
            service.addGroup(group);
      }
   }
}
