package CCOM.client;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlBlaster.engine.helper.MessageUnit;
import org.xmlBlaster.util.Log;

/**
 * Parses an xml document, given as its text or as the name of a file holding it,
 * then publishes it or hands a received one on.
 */
public class SaxParser extends DefaultHandler
{
   private static String ME = "SaxParser";
   /** 0 when the last parse succeeded, 1 when it failed */
   private static int status = 0;
   private String handle = "";
   private StringBuffer xml = new StringBuffer();
   private int depth = 0;
   private String rootHandle = null;
   private String rootReply = null;

   /**
    * Only checks the document; GetStatus() then tells the result.
    */
   public SaxParser(String oid, boolean xmlFile, I_ExecSendMessage exec)
   {
      parse(oid, xmlFile);
   }

   /**
    * With a topic, publishes the document under the given handle: to the user named topic
    * when ptp, else to the topic. Without, hands a received document on: a reply to stopRTPC,
    * any other to the client.
    */
   public SaxParser(String oid, String handle, I_ExecSendMessage exec, String topic, boolean ptp)
   {
      this.handle = handle;
      if (!parse(oid, !oid.startsWith("<")))
         return;
      if (topic.compareTo("") != 0)
      {
         String key = "<key oid='" + (ptp ? "" : topic) + "' contentMime='text/xml'></key>";
         String qos = ptp ? "<qos><destination>" + topic + "</destination></qos>" : "<qos></qos>";
         exec.ExecSendMessage(key, new MessageUnit(key, xml.toString().getBytes(), qos));
      }
      else if (rootReply != null)
         exec.stopRTPC(rootReply, true, oid);
      else
         exec.clupdate(oid, "0", rootHandle == null ? "" : rootHandle);
   }

   /** @return 0 when the last parse succeeded, 1 when it failed */
   public static int GetStatus()
   {
      return status;
   }

   private boolean parse(String oid, boolean xmlFile)
   {
      try
      {
         InputSource in = xmlFile ? new InputSource(new File(oid).toURI().toString()) : new InputSource(new StringReader(oid));
         SAXParserFactory.newInstance().newSAXParser().parse(in, this);
         status = 0;
      }
      catch (Exception e)
      {
         Log.error(ME, "The xml document does not parse: " + e.toString());
         status = 1;
      }
      return status == 0;
   }

   /** Writes the element back out, the root with the attribute Handle set to the handle. */
   public void startElement(String uri, String localName, String qName, Attributes attrs)
   {
      boolean root = depth++ == 0;
      boolean setHandle = root && handle.compareTo("") != 0;
      if (root)
      {
         rootHandle = attrs.getValue("Handle");
         rootReply = attrs.getValue("Reply");
      }
      xml.append("<" + qName);
      for (int i = 0; i < attrs.getLength(); i++)
         if (!setHandle || attrs.getQName(i).compareTo("Handle") != 0)
            xml.append(" " + attrs.getQName(i) + "=\"" + escape(attrs.getValue(i)) + "\"");
      if (setHandle)
         xml.append(" Handle=\"" + escape(handle) + "\"");
      xml.append(">");
   }

   public void endElement(String uri, String localName, String qName)
   {
      depth--;
      xml.append("</" + qName + ">");
   }

   public void characters(char[] ch, int start, int length)
   {
      xml.append(escape(new String(ch, start, length)));
   }

   private static String escape(String text)
   {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }
}
