/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. */
package org.xmlBlaster.engine.helper;

/** A message: its key, its content and its qos. */
public class MessageUnit
{
   public String xmlKey;
   public byte[] content;
   public String qos;

   public MessageUnit(String xmlKey, byte[] content, String qos)
   {
      this.xmlKey = xmlKey;
      this.content = content;
      this.qos = qos;
   }
}
