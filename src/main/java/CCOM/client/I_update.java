package CCOM.client;

/**
 * The client's callback, handed to CCOM_2 by its caller.
 */
public interface I_update
{
   /**
    * Is called when a message arrives
    * @param xml the xml document
    * @param state "0" a message received, "2" the reply to a pending callback came in time,
    *              "3" a reply came when no callback waited for it
    * @param id Handle of the message, or ""
    */
   void ReceiveMessage(String xml, String state, String id);
}
