/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. */
package org.xmlBlaster.client;

/** Receives the messages delivered to a connection. */
public interface I_Callback
{
   String update(String sessionId, UpdateKey updateKey, byte[] content, UpdateQos updateQos);
}
