package CCOM.client;

/**
 * Drops a pending callback whose time ran out.
 */
public interface I_removeCallBack
{
   void RemoveCallBackList(String Id);
}
