/*
 * Drives CCOM_2 against the in-process broker of XmlBlasterConnection, whose static state every
 * test shares, and checks the codes returned and the "state id xml" lines each Client records.
 * Every Client goes into clients so tearDown can bring the server up and disconnect them all.
 * Arrivals come on the broker's delivery threads, so tests wait for them with next rather than
 * reading them at once.
 */
package CCOM.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.xmlBlaster.client.protocol.XmlBlasterConnection;

/** CCOM_2 run against the xmlBlaster stand-in of stubs/. */
public class CCOM_2Test
{
   /**
    * 31 characters; the tests expect both Connect and PublishMessage to refuse it with 1.
    */
   private static final String LONG_ID = "abcdefghijklmnopqrstuvwxyz01234";
   private Vector<Client> clients = new Vector<Client>();

   /** A caller of CCOM_2: keeps "state id xml" of each arrival, and answers ann when asked to. */
   private class Client implements I_update
   {
      CCOM_2 ccom = new CCOM_2(this);
      LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
      boolean answer = false;

      public void ReceiveMessage(String xml, String state, String id)
      {
         // Runs on a delivery thread, hence the blocking queue; the line keeps state first so
         // assertions pin the state, the handle and the re-serialized xml together.
         received.add(state + " " + id + " " + xml);
         if (answer && state.equals("0"))
            ccom.ReplySendMessage("ann", "<answer Reply='" + id + "'/>", false);
      }

      String next(int millis) throws InterruptedException
      {
         // Gives null once millis pass with nothing queued, which assertNull uses to prove no
         // delivery.
         return received.poll(millis, TimeUnit.MILLISECONDS);
      }
   }

   private Client client()
   {
      Client c = new Client();
      clients.add(c);
      return c;
   }

   private Client connect(String name)
   {
      Client c = client();
      assertEquals(0, c.ccom.Connect(name, "", ""));
      return c;
   }

   @After
   public void tearDown()
   {
      // Comes before Disconnect so tests that left the server down still log out, and the shared
      // broker starts the next test with no users logged in.
      XmlBlasterConnection.serverUp();
      for (int i = 0; i < clients.size(); i++)
         clients.get(i).ccom.Disconnect();
   }

   @Test
   public void connect()
   {
      connect("ann");
      assertEquals(1, client().ccom.Connect(LONG_ID, "", ""));
      XmlBlasterConnection.serverDown();
      assertEquals(1, client().ccom.Connect("bob", "", ""));
   }

   @Test
   public void getUserList()
   {
      // A client that never connected gets a single empty name.
      assertArrayEquals(new String[] {""}, client().ccom.getUserList());
      Client ann = connect("ann");
      connect("bob");
      assertArrayEquals(new String[] {"ann", "bob"}, ann.ccom.getUserList());
   }

   @Test
   public void subscribeAndPublish() throws Exception
   {
      Client ann = connect("ann");
      Client bob = connect("bob");
      // Malformed xml is refused with 4 before anything is sent.
      assertEquals(4, ann.ccom.PublishMessage("<news>", "news", false));
      assertEquals(1, ann.ccom.PublishMessage("<news/>", LONG_ID, false));
      assertEquals(0, bob.ccom.Subscribe("news"));
      assertEquals(0, ann.ccom.PublishMessage("<news>a &amp; b</news>", "news", false));
      // The content is written back with double quotes, the Handle attribute added and the
      // ampersand still escaped.
      assertEquals("0 2 <news Handle=\"2\">a &amp; b</news>", bob.next(2000));
      assertEquals(0, bob.ccom.UnSubscribe("news"));
      ann.ccom.PublishMessage("<news>late</news>", "news", false);
      ann.ccom.SendMessage(new String[] {"bob"}, "<ask/>", 0, false);
      // Had the news published after UnSubscribe reached bob, next would have returned it before
      // this ask.
      assertEquals("0 4 <ask Handle=\"4\"></ask>", bob.next(2000));
   }

   @Test
   public void sendMessageWithoutCallback() throws Exception
   {
      // Sending before Connect gives 2.
      assertEquals(2, client().ccom.SendMessage(new String[] {"bob"}, "<ask/>", 0, false));
      Client ann = connect("ann");
      Client bob = connect("bob");
      Client carl = connect("carl");
      assertEquals(4, ann.ccom.SendMessage(new String[] {"bob"}, "<ask>", 0, false));
      File file = File.createTempFile("ask", ".xml");
      file.deleteOnExit();
      Files.write(file.toPath(), "<ask>hi</ask>".getBytes());
      // True means the path names a file; each recipient gets its own handle, 1 and 2.
      assertEquals(0, ann.ccom.SendMessage(new String[] {"bob", "carl"}, file.getPath(), 0, true));
      assertEquals("0 1 <ask Handle=\"1\">hi</ask>", bob.next(2000));
      assertEquals("0 2 <ask Handle=\"2\">hi</ask>", carl.next(2000));
      // One unknown recipient gives 3 even though bob exists, with or without a timeout.
      assertEquals(3, ann.ccom.SendMessage(new String[] {"bob", "nobody"}, "<ask/>", 0, false));
      assertEquals(3, ann.ccom.SendMessage(new String[] {"bob", "nobody"}, "<ask/>", 300, false));
      XmlBlasterConnection.serverDown();
      assertEquals(3, ann.ccom.SendMessage(new String[] {"bob"}, "<ask/>", 0, false));
   }

   @Test
   public void sendMessageWithCallback() throws Exception
   {
      Client ann = connect("ann");
      Client bob = connect("bob");
      bob.answer = true;
      assertEquals(0, ann.ccom.SendMessage(new String[] {"bob"}, "<ask/>", 2000, false));
      assertEquals("2 1 <answer Reply=\"1\"></answer>", ann.next(2000));
      bob.answer = false;
      File log = new File("RTPC.log");
      long logSize = log.length();
      long start = System.currentTimeMillis();
      assertEquals(1, ann.ccom.SendMessage(new String[] {"bob"}, "<ask/>", 300, false));
      // With no answer, SendMessage blocks for the whole timeout before returning 1.
      assertTrue(System.currentTimeMillis() - start >= 300);
      // Drains the first ask, handle 1, that bob answered earlier.
      bob.next(2000);
      assertEquals("0 2 <ask Handle=\"2\"></ask>", bob.next(2000));
      assertEquals(0, bob.ccom.ReplySendMessage("ann", "<answer Reply='2'/>", false));
      // State 3: the reply came after its callback had timed out and been dropped.
      assertEquals("3 2 <answer Reply=\"2\"></answer>", ann.next(2000));
      assertTrue(log.length() > logSize);
   }

   @Test
   public void replySendMessageOfMalformedXml()
   {
      assertEquals(4, connect("bob").ccom.ReplySendMessage("ann", "<answer>", false));
   }

   @Test
   public void disconnect() throws Exception
   {
      // Disconnect without Connect gives 1.
      assertEquals(1, client().ccom.Disconnect());
      Client ann = connect("ann");
      Client bob = connect("bob");
      bob.ccom.Subscribe("news");
      bob.ccom.Subscribe("sport");
      assertEquals(0, bob.ccom.Disconnect());
      assertEquals(0, bob.ccom.TopicList.size());
      assertArrayEquals(new String[] {"ann"}, ann.ccom.getUserList());
      ann.ccom.PublishMessage("<news/>", "news", false);
      assertNull(bob.next(300));
   }

   @Test
   public void lostConnection() throws Exception
   {
      Client ann = connect("ann");
      Client bob = connect("bob");
      bob.ccom.Subscribe("news");
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // serverDown calls lostConnection on the caller's thread, so its printout lands in this
      // buffer; finally restores System.out even if that call throws.
      System.setOut(new PrintStream(printed, true));
      try
      {
         XmlBlasterConnection.serverDown();
      }
      finally
      {
         System.setOut(out);
      }
      assertTrue(printed.toString().contains("Lost connection"));
      // The publish is queued while the server is down, so it still returns 0 and bob gets nothing
      // yet.
      assertEquals(0, ann.ccom.PublishMessage("<news/>", "news", false));
      assertNull(bob.next(300));
      XmlBlasterConnection.serverUp();
      // After serverUp the queued news must arrive, with handle 1.
      assertEquals("0 1 <news Handle=\"1\"></news>", bob.next(2000));
   }
}
