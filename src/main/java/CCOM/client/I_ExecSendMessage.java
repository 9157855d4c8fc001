package CCOM.client;

import org.xmlBlaster.engine.helper.MessageUnit;

/**
 * What SaxParser calls back once a document is parsed.
 */
public interface I_ExecSendMessage
{
   void ExecSendMessage(String xmlKey, MessageUnit msgUnit);

   void stopRTPC(String ID, boolean All, String xml);

   void clupdate(String xml, String state, String id);
}
