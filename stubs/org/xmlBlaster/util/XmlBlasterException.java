/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. */
package org.xmlBlaster.util;

/** An error reported by the xmlBlaster server or its connection. */
public class XmlBlasterException extends Exception
{
   public String reason;

   public XmlBlasterException(String id, String reason)
   {
      super(id + ": " + reason);
      this.reason = reason;
   }
}
