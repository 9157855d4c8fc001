package CCOM.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits, on a thread of its own, at most timeout milliseconds for the reply
 * to the message published under handle.
 */
public class CallBackSend extends Thread
{
   private String handle;
   private int timeout;
   private I_removeCallBack remove;
   private CountDownLatch reply = new CountDownLatch(1);
   private int status = 1;

   public CallBackSend(String handle, int timeout, I_removeCallBack remove)
   {
      this.handle = handle;
      this.timeout = timeout;
      this.remove = remove;
      start();
   }

   public void run()
   {
      try
      {
         status = reply.await(timeout, TimeUnit.MILLISECONDS) ? 0 : 1;
      }
      catch (InterruptedException e)
      {}
      if (status == 1)
         remove.RemoveCallBackList(handle);
   }

   public String GetHandle()
   {
      return handle;
   }

   /** The reply came: ends the wait. */
   public void setWaitFalse()
   {
      reply.countDown();
   }

   /**
    * Waits for the callback to end.
    * @return 0 the reply came in time, 1 it did not
    */
   public int GetStatus()
   {
      try
      {
         join();
      }
      catch (InterruptedException e)
      {}
      return status;
   }
}
