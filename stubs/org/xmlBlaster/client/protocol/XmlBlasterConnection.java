/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. The server is an
 * in-process broker, kept in static state and shared by all connections of the JVM. */
package org.xmlBlaster.client.protocol;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlBlaster.client.I_Callback;
import org.xmlBlaster.client.I_ConnectionProblems;
import org.xmlBlaster.client.UpdateKey;
import org.xmlBlaster.client.UpdateQos;
import org.xmlBlaster.engine.helper.MessageUnit;
import org.xmlBlaster.util.ConnectQos;
import org.xmlBlaster.util.Global;
import org.xmlBlaster.util.XmlBlasterException;

/** A client connection to the broker. */
public class XmlBlasterConnection
{
   private static final String ME = "XmlBlasterConnection";
   private static final String OID = "oid=['\"]([^'\"]*)['\"]";
   /** The connections logged in */
   private static Vector<XmlBlasterConnection> connections = new Vector<XmlBlasterConnection>();
   private static volatile boolean down = false;

   private String name = null;
   private I_Callback callback = null;
   private I_ConnectionProblems failSave = null;
   private ExecutorService delivery = null;
   private Vector<String> oids = new Vector<String>();
   private Vector<MessageUnit> queue = new Vector<MessageUnit>();

   public XmlBlasterConnection(Global glob)
   {
   }

   /** Stops the server: tells each fail save connection. */
   public static void serverDown()
   {
      setDown(true);
   }

   /** Starts the server again: tells each fail save connection. */
   public static void serverUp()
   {
      setDown(false);
   }

   private static void setDown(boolean isDown)
   {
      down = isDown;
      for (XmlBlasterConnection connection : connections.toArray(new XmlBlasterConnection[0]))
      {
         I_ConnectionProblems problems = connection.failSave;
         if (problems != null && isDown)
            problems.lostConnection();
         else if (problems != null)
            problems.reConnected();
      }
   }

   public void login(String name, String passwd, ConnectQos qos, I_Callback cb) throws XmlBlasterException
   {
      check();
      this.name = name;
      callback = cb;
      delivery = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
      connections.add(this);
   }

   public void logout()
   {
      connections.remove(this);
      oids.clear();
      if (delivery != null)
         delivery.shutdown();
   }

   /** Publishes are kept in the queue while the server is down. */
   public void initFailSave(I_ConnectionProblems cb)
   {
      failSave = cb;
   }

   public void subscribe(String xmlKey, String qos) throws XmlBlasterException
   {
      check();
      oids.add(find(OID, xmlKey));
   }

   public void unSubscribe(String xmlKey, String qos) throws XmlBlasterException
   {
      check();
      oids.remove(find(OID, xmlKey));
   }

   /**
    * Delivers the message to each connection logged in under the qos' destination, or else
    * to each one subscribed to the key's oid.
    */
   public void publish(MessageUnit msgUnit) throws XmlBlasterException
   {
      if (down && failSave != null)
      {
         queue.add(msgUnit);
         return;
      }
      check();
      String destination = find("<destination>([^<]*)</destination>", msgUnit.qos);
      String oid = find(OID, msgUnit.xmlKey);
      boolean sent = false;
      for (XmlBlasterConnection to : connections.toArray(new XmlBlasterConnection[0]))
      {
         if (destination != null ? to.name.equals(destination) : to.oids.contains(oid))
         {
            to.delivery.execute(() -> to.callback.update(to.name, new UpdateKey(msgUnit.xmlKey), msgUnit.content, new UpdateQos(name)));
            sent = true;
         }
      }
      if (destination != null && !sent)
         throw new XmlBlasterException(ME, "Unknown destination " + destination);
   }

   /** Answers the oid __sys__UserList: the login names, each followed by a new line. */
   public MessageUnit[] get(String xmlKey, String qos) throws XmlBlasterException
   {
      check();
      if (!"__sys__UserList".equals(find(OID, xmlKey)))
         return new MessageUnit[0];
      String users = "";
      for (XmlBlasterConnection connection : connections.toArray(new XmlBlasterConnection[0]))
         users += connection.name + "\n";
      return new MessageUnit[] { new MessageUnit(xmlKey, users.getBytes(), "<qos></qos>") };
   }

   public int queueSize()
   {
      return queue.size();
   }

   /** Publishes the messages queued while the server was down. */
   public void flushQueue() throws XmlBlasterException
   {
      MessageUnit[] all = queue.toArray(new MessageUnit[0]);
      queue.clear();
      for (MessageUnit msgUnit : all)
         publish(msgUnit);
   }

   private static void check() throws XmlBlasterException
   {
      if (down)
         throw new XmlBlasterException(ME, "the xmlBlaster server is down");
   }

   private static String find(String regex, String text)
   {
      Matcher m = Pattern.compile(regex).matcher(text);
      return m.find() ? m.group(1) : null;
   }
}
