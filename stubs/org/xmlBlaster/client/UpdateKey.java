/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. */
package org.xmlBlaster.client;

/** The key of a delivered message. */
public class UpdateKey
{
   public String xmlKey;

   public UpdateKey(String xmlKey)
   {
      this.xmlKey = xmlKey;
   }
}
