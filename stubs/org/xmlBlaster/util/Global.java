/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. */
package org.xmlBlaster.util;

/** The client's settings, from its command line arguments; the stand-in needs none of them. */
public class Global
{
   public Global(String[] args)
   {
   }
}
