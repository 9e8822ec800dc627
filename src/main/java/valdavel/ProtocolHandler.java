package valdavel;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>The <code>ProtocolHandler</code> abstract class reads bytes from the {@link Connection} when
 * a <code>Connection</code> is readable and writes bytes to the <code>Connection</code> when
 * a <code>Connection</code> is writable.</p>
 *
 */
public abstract class ProtocolHandler<S extends ProtocolHandler<S,O>, O extends ProtocolHandlerListener<S,O>>
{
   /**
    * Volatile because the reactor's select thread sets it and other threads may read it.
    */
   protected volatile Connection connection;
   /**
    * The <code>Connection</code> between this <code>ProtocolHandler</code> and its socket
    * channel.
    */
   public Connection getConnection()
   {
      return connection;
   }
   public void setConnection(Connection value)
   {
      connection = value;
   }

   /**
    * Copy-on-write, so each event loop walks a snapshot. Adding or removing a listener during
    * dispatch does not affect the loop in progress.
    */
   protected final CopyOnWriteArrayList<O> listeners = new CopyOnWriteArrayList<O>();
   /**
    * Adds a <code>ProtocolHandlerListener</code> to this <code>ProtocolHandler</code>.
    */
   public void addListener(O listener)
   {
      // A duplicate add is ignored, so each listener is notified once per event.
      listeners.addIfAbsent(listener);
   }
   /**
    * Removes a <code>ProtocolHandlerListener</code> from this <code>ProtocolHandler</code>.
    */
   public void removeListener(O listener)
   {
      listeners.remove(listener);
   }

   /////////////////////////////////////////////////////////////////////////////
   //
   //  Event methods, invoked when certain connection events occur.
   //
   /////////////////////////////////////////////////////////////////////////////

   public void closed()
   {
      // Listeners run in registration order on the caller's thread. An exception from one stops
      // the rest from being notified.
      for (O listener : listeners)
      {
         listener.protocolHandlerClosed(getThis());
      }
   }

   public void connected()
   {
      for (O listener : listeners)
      {
         listener.protocolHandlerConnected(getThis());
      }
   }
   
   public void connectionEstablished()
   {
      for (O listener : listeners)
      {
         listener.protocolHandlerConnectionEstablished(getThis());
      }
   }
   
   /**
    * Called from the select thread when opening, registering, connecting or finishing the connect
    * fails.
    */
   public void connectionFailed(Exception e)
   {
      for (O listener : listeners)
      {
         listener.protocolHandlerConnectionFailed(getThis(), e);
      }
   }

   // Read some data available on the stream.
   public void doRead(ByteBuffer input)
   {

   }

   // Write some data on the stream.
   public void doWrite(ByteBuffer output)
   {

   }

   // No data has been read or written over the stream within the idleTimeout.
   public void timedOut()
   {
   }

   // The last bytes of the last outstanding buffer have been sent over the stream.
   public void writeComplete()
   {
   }

   /**
    * Returns the concrete subtype, so listeners receive S without casting. Implementations return
    * this.
    */
   protected abstract S getThis();
}
