/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. */
package org.xmlBlaster.client;

/** Told when the server is lost and when it is back. */
public interface I_ConnectionProblems
{
   void lostConnection();

   void reConnected();
}
