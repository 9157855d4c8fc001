/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. */
package org.xmlBlaster.client;

/** The key of a get for one oid. */
public class GetKeyWrapper
{
   private String oid;

   public GetKeyWrapper(String oid)
   {
      this.oid = oid;
   }

   public String toXml()
   {
      return "<key oid='" + oid + "' queryType='EXACT'></key>";
   }
}
