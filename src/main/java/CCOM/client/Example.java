package CCOM.client;

/**
 * Two clients, ann and bob, on the xmlBlaster stand-in of this JVM: bob answers each
 * message he receives, ann publishes to a topic and sends bob a message that waits for
 * his reply.
 */
public class Example implements I_update
{
   private String name;
   private CCOM_2 client;

   private Example(String name)
   {
      this.name = name;
      client = new CCOM_2(this);
      client.Connect(name, "", "");
   }

   /** Prints what arrives; bob answers each message received. */
   public void ReceiveMessage(String xml, String state, String id)
   {
      System.out.println(name + " receives state " + state + ", id " + id + ": " + xml);
      if (name.compareTo("bob") == 0 && state.compareTo("0") == 0)
         client.ReplySendMessage("ann", "<answer Reply='" + id + "'>Yes</answer>", false);
   }

   public static void main(String[] args)
   {
      Example ann = new Example("ann");
      Example bob = new Example("bob");
      System.out.println("Users: " + String.join(", ", ann.client.getUserList()));
      bob.client.Subscribe("news");
      ann.client.PublishMessage("<news>Hello</news>", "news", false);
      System.out.println("SendMessage: " + ann.client.SendMessage(new String[] {"bob"}, "<ask>Are you there?</ask>", 2000, false));
      ann.client.Disconnect();
      bob.client.Disconnect();
   }
}
