/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. */
package org.xmlBlaster.util;

/** The login settings; the stand-in needs none of them. */
public class ConnectQos
{
   public ConnectQos(Global glob)
   {
   }
}
