package wt.federation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FederatedHttpConnection {

   private URL url;
   private String method = "GET";
   private Hashtable headings = new Hashtable();
   private FederatedHttpBodyPart payload;
   private HttpURLConnection connection;

   public void setUrl(URL url) {
      this.url = url;
   }

   public void setMethod(String method) {
      this.method = method.toUpperCase();
   }

   public void addHeading(String name, String value) {
      headings.put(name, value);
   }

   public void addPayload(FederatedHttpBodyPart bodyPart) {
      payload = bodyPart;
   }

   public FederatedHttpResponse executeRequest() throws IOException {
      close();
      connection = (HttpURLConnection) url.openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod(method);
      Enumeration names = headings.keys();
      while (names.hasMoreElements()) {
         String name = (String) names.nextElement();
         connection.setRequestProperty(name, (String) headings.get(name));
      }
      if (payload != null) {
         Enumeration partNames = payload.getHeadingNames();
         while (partNames.hasMoreElements()) {
            String name = (String) partNames.nextElement();
            connection.setRequestProperty(name, payload.getHeading(name));
         }
         if (payload.getContent() != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
               out.write(payload.getContent());
            }
         }
      }
      int status = connection.getResponseCode();
      FederatedHttpBodyPart content = new FederatedHttpBodyPart();
      for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
         if (field.getKey() != null && !field.getValue().isEmpty()) {
            content.addHeading(field.getKey(), field.getValue().get(field.getValue().size() - 1));
         }
      }
      InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (in != null) {
         try (InputStream body = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.transferTo(bytes);
            content.setContent(bytes.toByteArray());
         }
      }
      return new FederatedHttpResponse(status, connection.getResponseMessage(), content);
   }

   public void resetRequest() {
      headings.clear();
      payload = null;
   }

   public void close() {
      if (connection != null) {
         connection.disconnect();
         connection = null;
      }
   }
}
