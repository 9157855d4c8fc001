package CCOM.client;

import java.io.FileWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlBlaster.client.GetKeyWrapper;
import org.xmlBlaster.client.I_Callback;
import org.xmlBlaster.client.I_ConnectionProblems;
import org.xmlBlaster.client.UpdateKey;
import org.xmlBlaster.client.UpdateQos;
import org.xmlBlaster.client.protocol.XmlBlasterConnection;
import org.xmlBlaster.engine.helper.MessageUnit;
import org.xmlBlaster.util.ConnectQos;
import org.xmlBlaster.util.Global;
import org.xmlBlaster.util.Log;
import org.xmlBlaster.util.XmlBlasterException;

/**
 * Ccom client access to xmlBlaster when the client send and receive
 * data by xml document only.
 * <p />
 * Get a xmlBlaster instance, connect to it, subscribe, publish and get messages
 */
public class CCOM_2 implements I_Callback, I_ConnectionProblems, I_ExecSendMessage, I_removeCallBack
{
   /** The connection to the xmlBlaster server */
   private XmlBlasterConnection xmlBlasterConnection = null;

   /** name of the client instance */
   private static String ME = "";
   private static String passwd = "some";
   private static String qos = "<qos></qos>";
   private String publishOid = "javaclients.chat.SimpleChat";
   private String xmlKey = null;
   private String logFileName = null;
   private I_update updateClient = null;

   public static Vector CallBackList;
   String ArgS[];
   public SaxParser saxParser;
   public int Handle;

   /**
    * Constructs the CCOM_2 object.
    * @param update client notified of received messages
    */
   public CCOM_2(I_update update)
   {
      ArgS = new String[6];
      this.updateClient = update;
      Handle = 0;
      // CallBackList is static, so each new instance discards the pending callbacks registered by
      // earlier instances.
      CallBackList = new Vector();
   }
   /**
    * Method Publish to bring the Xml document to SAXPARSER and
    * ExecSendMessage Publish the Xml document to the Xmlblaster
    * @param xmlKey XML key representation
    * @param msgUnit the message
    */
   public void ExecSendMessage(String xmlKey, MessageUnit msgUnit)
   {
      Log.trace(ME, "Publishing ...");
      try
      {
         // A failed publish is only logged, and the caller is not told.
         xmlBlasterConnection.publish(msgUnit);
      }
      catch (XmlBlasterException e)
      {
         Log.warn(ME, "XmlBlasterException: " + e.reason);
      }
      Log.trace(ME, "Publishing done");
   }

   /** Parses the xml and publishes it to the given destination under the current handle. */
   protected void publishMessage(String oid, String topic)
   {
      saxParser = new SaxParser(oid, Handle + "", this, topic,true);
   }

   /**
    * Method getUserList.
    * <p />
    * Get the list of users known to xmlBlaster
    * @return String[] list of users
    */
   public String[] getUserList()
   {
      int nb = 0;
      String xmlKey=null;
      String[] StrMessageContent = new String[1]; /*to catch result of get method */
      char [] CharMessageContent = new char[1]; /*to convert string from get method to char []*/
      // The single entry is "", and the array is returned as is when get yields no response.
      String[] UserListArray = {""}; /*new array of only Id Not all the Xml doc (but force need 1 as a result)*/

      // Without a login, callers still get a one-element array holding "" rather than null.
      if (xmlBlasterConnection==null)
      {
            Log.error(ME, "Please log in first");
            String invalide[]=new String[1];
            invalide[0]="";
            return invalide;
      }
      try
      {
         GetKeyWrapper getKey = new GetKeyWrapper("__sys__UserList");
         xmlKey = getKey.toXml();
         MessageUnit[] response = xmlBlasterConnection.get(xmlKey, "<qos></qos>");
         if (response != null)
         {
            StrMessageContent = new String[response.length]; /*size of result array is the same of result array*/
            for (int i = 0; i < response.length; i++)
            {
		   StrMessageContent[i]=new String(response[i].content);
		   CharMessageContent=new char [StrMessageContent[i].length()];
		   StrMessageContent[i].getChars(0,StrMessageContent[i].length(),CharMessageContent,0);
		   for (int j=0;j<CharMessageContent.length;j++)
			 switch (CharMessageContent[j])
			  {
			   case '\n':
			     nb++;
			   break;
			   default:
			}
	     // The array gets one entry per '\n' in this response, one more for a last line with no
	     // '\n', and at least one; nb is then reused as the index of the entry being filled. For
	     // example, "ann\nbob\n" and "ann\nbob" both give {"ann","bob"}.
	     if (nb == 0 || StrMessageContent[i].substring(StrMessageContent[i].lastIndexOf('\n') + 1).trim().length() > 0)
	        nb++;
	     UserListArray= new String[nb];
	     // Each response rebuilds UserListArray from scratch, so only the entries of the last
	     // response are returned.
	     nb= 0;
	     UserListArray[nb]="";
	     for (int j=0;j<CharMessageContent.length;j++)
		/*
		Cette boucle sert pour separer les UserID de la liste des utilisateurs
		des differentes infos de la requete
		*/
	     switch (CharMessageContent[j])
		{
		// Tabs, spaces, carriage returns and double quotes are dropped from user ids, and a '\n'
		// moves on to the next entry.
		case '\t':
		case ' ':
		case '\r':
		case '"':
		break;
		case '\n':
		   nb++;
		break;
		default:
		   // An entry stays null until its first kept character, and appending to null in Java
		   // would yield text starting with "null".
		   if (UserListArray[nb]==null)
            	     UserListArray[nb]="" ;
		   UserListArray[nb]+=CharMessageContent[j];
            }
	    for (int j=0;j<UserListArray.length;j++)   System.out.println("Getuserlist : "+UserListArray[j]+"\n" );
            }
         }
         else /*if (response != null)*/
         {
	   return UserListArray;
         }
      }/* try */
      catch (XmlBlasterException e)
      {
            Log.error(ME, "error when getting the list of users");
      }/* catch */
   return UserListArray;
   }

   /**
    * Method update
    * <p />
    * Is called on an update
    * @param sessionId session id
    * @param updateKey XML key representation
    * @param content internal message body
    * @param updateQos internal metadata
    */
   public String update(String sessionId, UpdateKey updateKey, byte[] content, UpdateQos updateQos)
   {
      // The content bytes are decoded with the platform default charset.
      String oid = new String(content);
      Log.info(ME, "CallBack : " + updateQos.getSender() + "<<>><<>>" + oid + "\n");
      saxParser = new SaxParser(oid, "", this, "",false);
      return "";
   }

   public void stopRTPC(String ID, boolean All, String xml)
   {
      int found=1;
      if (All)
      {
         Log.info(ME, "stopRTPC : " + ID + "\n");
         Enumeration e = CallBackList.elements();
         while (e.hasMoreElements())
         {
            CallBackSend tmp = (CallBackSend) e.nextElement();
            // Handles are kept as strings, built with Handle + "".
            if (ID.compareTo(tmp.GetHandle()) == 0)
            {
               tmp.setWaitFalse();
               String txt = "CallBack thread is stopped by this Handle " + ID + "\n";
               txt += "Xml : " + xml + " Date : " + new Date() + "\n\n";
               try
               {
                  // Opened in append mode, so every stop adds to RTPC.log. Write failures are
                  // ignored.
                  FileWriter RTPCLog = new FileWriter("RTPC.log", true);
                  RTPCLog.write(txt, 0, txt.length());
                  RTPCLog.close();
               }
               catch (Exception Ei)
               {}
		 // State "2" tells the client that this callback was stopped by its handle.
		 clupdate(xml,"2",ID);
		 CallBackList.remove(tmp);
		 found=0;
            }
         }
      // Only reached when All is true; with All false the method does nothing. No pending callback
      // matched this handle, so the client is told state "3".
      if (found==1)
      {
		 String txt = "The CallBack is too late Handle : " + ID + "\n";
		 txt += "Xml : " + xml + " Date : " + new Date() + "\n\n";
		 try
		 {
		    FileWriter RTPCLog = new FileWriter("RTPC.log", true);
		    RTPCLog.write(txt, 0, txt.length());
		    RTPCLog.close();
		  }
		 catch (Exception Ei)
		 {}
		 clupdate(xml,"3",ID);
      }
    }
   }


   /**
    * Called when the connection to xmlBlaster is lost; only logs a warning.
    */
   public void lostConnection()
   {
      // TODO:   do a callback under GUI
      Log.warn(ME, "I_ConnectionProblems: Lost connection to xmlBlaster");
   }


   /**
    * Method Reconnection.
    */
   public void reConnected()
   {
      try
      {
         // Messages queued while the connection was down are sent on reconnection. If the flush
         // fails they are not retried.
         if (xmlBlasterConnection.queueSize()>0)
         {
            Log.info(ME, "We were lucky, reconnected to xmlBlaster, sending backup " + xmlBlasterConnection.queueSize() + " messages ...");
            xmlBlasterConnection.flushQueue();
         }
         else
            Log.info(ME, "We were lucky, reconnected to xmlBlaster, no backup messages to flush");
      }
      catch (XmlBlasterException e)
      {
         Log.error(ME, "Sorry, flushing of backup messages failed, they are lost: " + e.toString());
      }
   }

   public int resultsend = 2;
   public Vector TopicList = new Vector();
   /**
    * Method ReplySendMessage
    * <p />
    * Parses the xml message and, if it is valid, publishes it to the given destination
    *
    * @param topic Where the client have to send xml message
    * @param oid Xml document or file name
    * @param xmlFile boolean Xml document
    * @return 4 if the parse failed, 0 otherwise
    */
   public int ReplySendMessage(String topic, String oid, boolean xmlFile)
   {
      saxParser = new SaxParser(oid, xmlFile, this);
      // The first parse only validates the document, and its result is read through the static
      // SaxParser.GetStatus(). Status 1 means the parse failed, and no publish is done.
      System.out.println("SaxParser.GetStatus() = " + SaxParser.GetStatus());
      if (SaxParser.GetStatus() == 1)
      {
         return 4;
      }
      // This second parse publishes the document to the topic.
      saxParser = new SaxParser(oid, "", this, topic,true);
      //the publish will be parse again
      return 0;
   }



   /**
    * Method SendMessage
    * <p />
    * Accept from the client to receive multicast callback from xmlBlaster and
    * send through RTPC multicast to every subscriber with a blocking callback timeout
    * @param topic Where the client have to send xml message
    * @param oid Xml document or file name
    * @param timeout callback timeout, 0 or less for no callback
    * @param xmlFile boolean Xml document
    * @return  int Status of the send
    */
   public int SendMessage(String topic[], String oid, int timeout, boolean xmlFile)
   {
	String UserListArray[] ;
	// This is called before the login check; without a connection it logs an error and returns a
	// single empty id.
	UserListArray=getUserList();
	boolean found=false;

	if (xmlBlasterConnection ==null)
  	{
       Log.error(ME, "Please log in first");
       return 2;
 	}
      saxParser = new SaxParser(oid, xmlFile, this);
      System.out.println("SaxParser.GetStatus() = " + SaxParser.GetStatus());
      if (SaxParser.GetStatus() == 1)
      {
            return 4;
      }
      if (timeout > 0)
      {
         for (int i=0;i< UserListArray.length;i++)
         {
            for (int j=0;j<topic.length;j++)/*0 .. pos*/
            {
               // 3 is returned here only when no destination is a known user; each destination is
               // looked up again on its own before it is published.
               if (topic[j].compareTo(UserListArray[i])==0)
                  found=true;
            }
          }
            if (!found)
               return 3;  /*1 or more users aren't in the list*/

            // Callbacks are only set up for a single destination. Several destinations are each
            // published without a callback, and the result is 0.
            if (topic.length != 1)
            {
               Log.info(ME, "Message has been sent with no callbacks");
                 for (int i=0;i < topic.length;i++)/*each dest*/
                 {
                     // Each destination takes its own handle number.
                     Handle++;
                     found=false;
		       for (int j=0;j<UserListArray.length;j++)
		       {
			   if (topic[i].compareTo(UserListArray[j])==0)
	       			   found=true;
		       }
                     if (!found)
                         return 3;  /*1 or more users aren't in the list*/
                    publishMessage(oid, topic[i]);
                 }
		    resultsend = 0;
		    return resultsend;
            }
            else
            {
		    // The handle is incremented before publishing so that the published message and the
		    // CallBackSend below share it. stopRTPC and RemoveCallBackList find the callback by
		    // this handle.
		    Handle++;
		    publishMessage(oid, topic[0]);
		    CallBackSend Cb = new CallBackSend(Handle + "", timeout, this);
		    Log.info(ME, "Message has been sent with callbacks");
		    CallBackList.add(Cb);
		    // For any status other than 0 or 1, resultsend keeps the value left by an earlier
		    // call, or its initial 2.
		    if (Cb.GetStatus() == 0)
		       resultsend = 0;
		    if (Cb.GetStatus() == 1)
		       resultsend = 1;
            }
      }
      else
      {
          for (int i=0;i < topic.length;i++)/*each dest*/
          {
              Handle++;
              found=false;
              for (int j=0;j<UserListArray.length;j++)
              {
		if (topic[i].compareTo(UserListArray[j])==0)
	       		   found=true;
              }
                if (!found)
                    return 3;  /*1 or more users aren't in the list*/
                publishMessage(oid, topic[i]);

          }//for
          Log.info(ME, "Message has been sent with no callbacks");
          resultsend = 0;
      }
      return resultsend;
   }


   /**
    * Method Connect
    * <p />
    * Accept from the client to connect to xmlblaster as soon as the parameter are good
    * Logs in to the xmlBlaster, pass user password
    * @param ClientID user Id that identify the user during the connection
    * @param Host Ior host of xmlblaster
    * @param Port Ior port of xmlBlaster
    * @return  int Status of connection
    */

   public int Connect(String ClientID,
                      String Host,
                      String Port)
   {
      int Status;

      // Client ids longer than 30 characters are refused with status 1 before anything is changed.
      if (ClientID.length() > 30)
         return 1;

      Status=1;

      // ME and passwd are static, so this changes the log name and password for every instance.
      ME = ClientID;
      passwd = "";
      // Build the bootstrap arguments from the parameters ...
      if (Host.compareTo("")!=0 &&
         Port.compareTo("")!=0)
      {
         ArgS[0] = "-name";
         ArgS[1] = ClientID;
         ArgS[2] = "-iorHost";
         ArgS[3] = Host;
         ArgS[4] = "-iorPort";
         ArgS[5] = Port;
      }
      try
      {
         Log.trace(ME, "connection..." + ArgS[3] + ":" +ArgS[5]);
         Global glob = new Global(ArgS);
         // Create a connection
         xmlBlasterConnection = new XmlBlasterConnection(glob);

         ConnectQos connectQos = new ConnectQos(glob);

         // Login to xmlBlaster
         xmlBlasterConnection.login(ME, passwd, null, this);
         // Registers this object to receive lostConnection and reConnected.
         xmlBlasterConnection.initFailSave(this);

         Status=0;
      }
      catch (Exception e)
      {
         Log.error(ME, e.toString());
         e.printStackTrace();
         Status=1;
      }
   return Status;
   }


   /**
    * Method PublishMessage.
    * <p />
    * Accept from the client to send message to xmlBlaster and
    * to every CCOMCALLBACK subscriber
    * @param Xml Xml Document
    * @param FileId where the client have to send xml message
    * @param FileOrNoFile boolean Xml document or not
    * @return int Status, Result of the parse
    */
   public int PublishMessage(String Xml, String FileId, boolean FileOrNoFile)

   {
      int Status=0;
      // Rejected before Handle is incremented, so an overlong FileId uses no handle number.
      if (FileId.length() > 30)
         return 1;
      // The handle is consumed even if the parse below then fails.
      Handle++;
      saxParser = new SaxParser(Xml, FileOrNoFile, this);
      System.out.println("SaxParser.GetStatus() = " + SaxParser.GetStatus());
      if (SaxParser.GetStatus() == 1)
      {
         return 4;
      }
      saxParser = new SaxParser(Xml, Handle + "", this, FileId,false);
      /*the messag will be parsed again */


      return Status;
   }

   /**
    * Method Subscribe.
    * <p />
    * Subscribe to the specify Topic
    * @param TopicID topic name
    * @return int Status
    */
   public int Subscribe(String TopicID)
   {
      int Status=1;

      try
      {
            Log.trace(ME, "Subscribing using the exact oid ...");
            String xmlKey = "<key oid='" + TopicID + "' queryType='EXACT'>\n" + "</key>";
            xmlBlasterConnection.subscribe(xmlKey, qos);
            Log.trace(ME, "Subscribed to '" + TopicID + "' ...");
            Status=0;
            // The topic is recorded only after the subscribe succeeded, so Disconnect unsubscribes
            // only topics that were really subscribed.
            TopicList.add(TopicID);
      }
      catch (XmlBlasterException e)
      {
         Log.warn(ME, "XmlBlasterException subcribe: " + e.reason);
      }
      return Status;
   }

   /**
    * Method UnSubscribe.
    * <p />
    * UnSubscribe from a specified topic
    * @param TopicID topic name
    * @return int Status
    */
   public int UnSubscribe(String TopicID)
   {
      int Status=1;

      try
      {
         Log.trace(ME, "UnSubscribing using the exact oid ...");
         String xmlKey = "<?xml version='1.0' encoding='ISO-8859-1' ?>\n" + "<key oid='" + TopicID + "' contentMime='text/plain'>\n" + "</key>";
         xmlBlasterConnection.unSubscribe(xmlKey, qos);
         Log.trace(ME, "UnSubscribed to '" + TopicID + "' ...");
         Status=0;
         // Vector.remove(Object) drops only the first matching entry, so a topic subscribed twice
         // stays listed once.
         TopicList.remove(TopicID);

      }
      catch (XmlBlasterException e)
      {
         Log.warn(ME, "XmlBlasterException UnSubscribe: " + e.reason);
      }
      return Status;
   }
   /**
    * Method Disconnect
    * <p />
    * Disconnect from the xmlBlaster
    * @return int Status
    */
   public int Disconnect()
   {
      int Status=1;
      if (xmlBlasterConnection ==null)
      {
         Log.info(ME, "xmlBlasterConnection == null");
         return Status;
      }
      if (TopicList !=null)
      {
         for (int i=0; i < TopicList.size();i++)
         {
            // Empty topic names are skipped and remain in the list.
            if (TopicList.get(i).toString().compareTo("")!=0)
            {
               xmlKey = "<?xml version='1.0' encoding='ISO-8859-1' ?>\n" + "<key oid='" + TopicList.get(i) + "' contentMime='text/plain'>\n" + "</key>";
               Log.trace(ME, "Unsubscribe ...");
               try
               {
                  xmlBlasterConnection.unSubscribe(xmlKey, qos);
                  // remove(i) shifts the later topics down one place, so i is stepped back to
                  // examine the same index again.
                  TopicList.remove(i);
                  i--;
               }
               catch (XmlBlasterException e)
               {
                  Log.warn(ME, "XmlBlasterException: " + e.reason);
                  // The first failed unsubscribe ends the method with status 1 before logout,
                  // leaving the remaining topics listed.
                  return Status;
               }
               Log.info(ME, "Unsubscribe done");
            }
         } /*end for*/
      }/*end if*/
     Log.trace(ME, "Logout ...");
     Status=0;
     xmlBlasterConnection.logout();
    return Status;
}

   public void RemoveCallBackList(String Id)
   {
      Enumeration e = CallBackList.elements();
      while (e.hasMoreElements())
      {
         CallBackSend tmp = (CallBackSend) e.nextElement();
         if (Id.compareTo(tmp.GetHandle())==0)
         {
            System.out.println("Remove Handle from List : "+Id+" Capacity of List :" + CallBackList.capacity());
            CallBackList.remove(tmp);
         }
      }
   }

   public void clupdate(String xml, String state, String id)
   {
      updateClient.ReceiveMessage(xml,state, id);
   }

}
