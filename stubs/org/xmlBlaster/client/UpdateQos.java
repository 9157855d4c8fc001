/* Stand-in for the xmlBlaster client API: no registry serves xmlBlaster. */
package org.xmlBlaster.client;

/** The qos of a delivered message. */
public class UpdateQos
{
   private String sender;

   public UpdateQos(String sender)
   {
      this.sender = sender;
   }

   /** @return login name of the publisher */
   public String getSender()
   {
      return sender;
   }
}
