package valdavel;

/**
 * <p>The <code>ProtocolHandlerListener</code> interface defines methods that are invoked
 * in response to events in the lifecycle of its <code>ProtocolHandler</code>.</p>
 *
 */
public interface ProtocolHandlerListener<S extends ProtocolHandler<S,O>, O extends ProtocolHandlerListener<S,O>>
{
   /**
    * <p>The <code>protocolHandlerClosed()</code> method is invoked when its
    * <code>ProtocolHandler</code> is closed.</p>
    *
    * @param protocolHandler The <code>ProtocolHandler</code> that has been closed.
    */
   public void protocolHandlerClosed(S protocolHandler);

   /**
    * <p>The <code>protocolHandlerConnected()</code> method is invoked when its
    * <code>ProtocolHandler</code> is connected.
    *
    * @param protocolHandler The <code>ProtocolHandler</code> that is connected.
    */
   public void protocolHandlerConnected(S protocolHandler);
   
   /**
    * Reached through ProtocolHandler.connectionEstablished(), which the select thread calls once
    * finishConnect() succeeds.
    */
   public void protocolHandlerConnectionEstablished(S protocolHandler);
   
   /**
    * e is the exception that ended the attempt. It may be an IOException created by the reactor
    * when the connect did not finish within the allowed attempts.
    */
   public void protocolHandlerConnectionFailed(S protocolHandler, Exception e);
}
