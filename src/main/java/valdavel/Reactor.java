package valdavel;

import flex.messaging.log.Log;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>The <code>Reactor</code> class is responsible for processing connects, reads and writes
 * on a set of connections. It contains a single <code>Selector</code> and a select thread
 * that runs the readers and writers of connections whose sockets become readable/writable.</p> 
 */
class Reactor
{
   /**
    * Each unfinished finishConnect() adds one attempt. After 5 such results, the sixth unfinished
    * result reports connectionFailed.
    */
   static final int MAX_CONNECT_FINISH_ATTEMPTS = 5;
   
   public Reactor(Connector connector, String id)
   {
      this.connector = connector;
      this.id = id;
      connectionReadTasks = new LinkedBlockingQueue<Runnable>();
   }

   enum State {STOPPED, STARTING, STARTED, STOPPING};

   private volatile State currentState = State.STOPPED;

   private final Connector connector;

   /**
    * The queue into which new connection requests to this <code>Reactor</code>
    * are enqueued.
    */
   private final ConcurrentLinkedQueue<Connection.ConnectionRequest> connectionRequests =
           new ConcurrentLinkedQueue<Connection.ConnectionRequest>();

   /**
    * Any thread may enqueue closed connections, but only the select thread cancels their keys.
    */
   private final ConcurrentLinkedQueue<Connection> closedConnections =
           new ConcurrentLinkedQueue<Connection>();

   /**
    * poll() returns only connections whose delay has expired. They are rechecked against their
    * last use before timing out.
    */
   private final DelayQueue<Connection> timeoutQueue =
           new DelayQueue<Connection>();

   /**
    * A <code>Queue</code> into which connection interest operation updates are placed that
    * will be processed by the selector thread before its next select.
    */
   private final ConcurrentLinkedQueue<InterestOpUpdate> interestOpUpdates =
           new ConcurrentLinkedQueue<InterestOpUpdate>();

   /**
    * A <code>Queue</code> of write tasks.
    */
   private final LinkedBlockingQueue<Runnable> connectionWriteTasks =
           new LinkedBlockingQueue<Runnable>();

   /**
    * A <code>Queue</code> of read tasks.
    */
   private final LinkedBlockingQueue<Runnable> connectionReadTasks;

   private final String id;

   private final Object lock = new Object();

   private Selector selector;
   private ReactorSelector selectorHandler;
   private Thread selectThread;

   public void start()
   {
      if (currentState != State.STOPPED) throw new IllegalStateException();
      currentState = State.STARTING;

      synchronized (lock)
      {
         try
         {
            // Opened before the select thread starts, because run() uses it immediately.
            selector = Selector.open();
         } catch (IOException e)
         {
            throw new RuntimeException(e);
         }

         // CountDownLatch is used to abort if anything goes wrong during startup
         CountDownLatch startSignal = new CountDownLatch(1);
         selectorHandler = new ReactorSelector(startSignal);
         selectThread = new Thread(selectorHandler, id + "-SelectThread");
         selectThread.start();

         try
         {
            // run() counts down as its first step, so this returns as soon as the thread is
            // running. startupError is non-null here only if it was already set by then.
            startSignal.await();
            if (selectorHandler.startupError != null)
               throw new RuntimeException(selectorHandler.startupError);
         } catch (InterruptedException e)
         {
            throw new RuntimeException(e);
         }

      }

      currentState = State.STARTED;
   }

   public void stop()
   {
      if (currentState != State.STARTED) throw new IllegalStateException();
      currentState = State.STOPPING;

      synchronized(lock)
      {
         // Blocks until the select loop has exited, so the selector is closed only after nothing
         // selects on it.
         selectorHandler.shutdown();

         try
         {
            selector.close();
         }
         catch (IOException ignore) {}
      }

      currentState = State.STOPPED;
   }

   public void signalSelector()
   {
      // Wakes a blocked select so queued work is handled without waiting out the 1000 ms timeout.
      selector.wakeup();
   }

   /**
    * Invoked by a <code>Connection</code> when it has been closed.
    */
   public void connectionClosed(Connection connection)
   {
      closedConnections.offer(connection);
   }

   /**
    * <p>Submits a connection request.</p>
    */
   public void submitConnectionRequest(Connection.ConnectionRequest connectionRequest)
   {
      connectionRequests.offer(connectionRequest);
      // Wakes the selector so the request is opened on this pass instead of after the select
      // timeout.
      selector.wakeup();
   }

   /**
    * Requests an update of the interest ops for a connection.
    */
   public void updateConnectionInterest(SelectionKey key, int ops, boolean overwrite)
   {
      // The selector is not woken here. The update is applied before the next select, up to about
      // 1000 ms later unless something else wakes it.
      interestOpUpdates.add(new InterestOpUpdate(key, ops, overwrite));
   }

   /**
    * <p>The purpose of this class is to manage instances of interest ops updates.
    */
   static class InterestOpUpdate
   {
      public final SelectionKey key;
      public final int ops;
      /**
       * true replaces the interest set; false ORs ops in. For example, OP_READ (1) with OP_WRITE
       * (4) gives 5.
       */
      public final boolean overwrite;

      public InterestOpUpdate(SelectionKey key, int ops, boolean overwrite)
      {
         this.key = key;
         this.ops = ops;
         this.overwrite = overwrite;
      }
   }

   class ReactorSelector implements Runnable
   {
      private final CountDownLatch startSignal;
      private volatile CountDownLatch stopSignal;

      public volatile Throwable startupError;

      public ReactorSelector(CountDownLatch startSignal)
      {
         this.startSignal = startSignal;
      }

      public void run()
      {
         // Signal that thread has started early on so that if the loop goes wrong because of an error,
        // it can signal that it has been shutdown.
         // We could handle that in the catch block but if that code is the cause of the failure...
         try
         {
            // Signal that thread has started
            startSignal.countDown();
            // Set by shutdown(). The loop checks it once per pass, after select returns.
            while (stopSignal == null)
            {
               // Process new connection requests into new connections ready to be connected.
               Connection.ConnectionRequest connectionRequest = null;
               while ((connectionRequest = connectionRequests.poll()) != null)
               {
                  Connection conn = null;
                  try
                  {
                     SocketChannel socketChannel = SocketChannel.open();
                     socketChannel.configureBlocking(false);
                     // Disables Nagle's algorithm so small writes are sent without coalescing
                     // delay.
                     socketChannel.socket().setTcpNoDelay(true);

                     // Registered and attached before connect(), so a selected connect event
                     // always carries its Connection.
                     SelectionKey key = socketChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
                     conn = new Connection(Reactor.this, socketChannel, key,
                                           connectionRequest.protocolHandler,
                                           connectionRequest.idleTimeoutMillis,
                                           connectionRequest.readBufferSize,
                                           connectionRequest.writeBufferSize);
                     conn.connectionRequest = connectionRequest;
                     connectionRequest.protocolHandler.setConnection(conn);
                     key.attach(conn);
                     socketChannel.connect(connectionRequest.address);
                  }
                  catch(IllegalArgumentException e)
                  {
                     // Covers unresolved and unsupported addresses, which SocketChannel.connect
                     // reports as IllegalArgumentException subclasses.
                     connectionRequest.protocolHandler.connectionFailed(e);
                     // Closing the channel cancels its key, so it is never selected again.
                     conn.closeImmediate();
                  }
                  catch(IOException e)
                  {
                     connectionRequest.protocolHandler.connectionFailed(e);
                  }
               }

               // Process connections that have timed out since the last selection.
               Connection conn = null;
               while ((conn = timeoutQueue.poll()) != null)
               {
                  // It's possible the timeout element is not actually timed out (might have been used since added).
                  // The time is read after the poll, so an element the poll found expired is not put back.
                  if (System.currentTimeMillis() - conn.getLastUse() >= conn.idleTimeoutMillis)
                     conn.timeout();
                  else
                     timeoutQueue.put(conn);
               }

               // Process connections that have closed since the last selection.
               while ((conn = closedConnections.poll()) != null)
                  conn.key.cancel();

               // Process changes to the set of interest operations for keys
               InterestOpUpdate update = null;
               while ((update = interestOpUpdates.poll()) != null)
               {
                  // Connection may be closed by the time the update is processed
                  if (update.key != null && update.key.isValid())
                  {
                     try
                     {
                        if (update.overwrite)
                           update.key.interestOps(update.ops);
                        else
                           update.key.interestOps(update.key.interestOps() | update.ops);
                     }
                     catch (CancelledKeyException ignore){}
                  }
               }

               // Blocking select...
               int keyCount = 0;
               try
               {
                  // The 1000 ms bound caps how long queued requests and updates wait when nobody
                  // wakes the selector. If CancelledKeyException is thrown, keyCount stays 0.
                  keyCount = selector.select(1000);
               }
               catch (CancelledKeyException ignore)
               {
                  // Skip to the next iteration of the event loop.
               }

               // Was anything selected? No, jump to next iteration of event loop...
               if (keyCount > 0)
               {
                   // Iterate over selected keys
                  for (SelectionKey key : selector.selectedKeys())
                  {
                     try
                     {
                        // Connect is checked first. A key is handled for only one of connect, read
                        // or write per selection.
                        if (key.isConnectable())
                        {
                           conn = (Connection)key.attachment();
                           try
                           {
                              if (conn.socketChannel.finishConnect())
                              {
                                 // Overwrites the interest set with read only, dropping
                                 // OP_CONNECT. This takes effect on the next pass.
                                 updateConnectionInterest(key, SelectionKey.OP_READ, true);
                                 
                                 // Add connection to timeout queue if it can timeout.
                                 if (conn.idleTimeoutMillis > 0)
                                 {
                                    // Only a positive idle timeout enters the queue; 0 or less
                                    // never times out.
                                    timeoutQueue.put(conn);
                                 }
                                 
                                 conn.protocolHandler.connectionEstablished();
                              }
                              else if (conn.connectionRequest.connectAttempts < MAX_CONNECT_FINISH_ATTEMPTS)
                              {
                                 // OP_CONNECT stays set, so the key is selected again and retried.
                                 conn.connectionRequest.connectAttempts++;
                              }
                              else
                              {
                                 conn.protocolHandler.connectionFailed(
                                    new IOException("Connection failed to finish connecting within allowed limit.")
                                 );
                              }
                           }
                           catch(NoConnectionPendingException e)
                           {
                              IOException ioe = new IOException(
                                    "NIOConnection failed to finish connecting because connect() was not invoked.");
                              ioe.initCause(e);
                              conn.protocolHandler.connectionFailed(ioe);
                           }
                           catch(IOException e)
                           {
                              conn.protocolHandler.connectionFailed(e);
                           }
                        }
                        else if (key.isReadable())
                        {
                           conn = (Connection)key.attachment();
                           if (conn != null)
                           {
                              // The reader runs on the select thread, so a slow read delays every
                              // connection of this reactor.
                              conn.unscheduleRead();
                              try
                              {
                                 // Run reader in current thread
                                 conn.reader.run();
                              }
                              catch (Throwable t)
                              {
                                 if (Log.isDebug())
                                 {
                                    Log.getLogger(Connector.LOG_CATEGORY)
                                       .debug("Reactor '" + id + "' for Connector '" + connector.getId() + "' failed to read connection.", t);
                                 }
                              }
                           }
                        }
                        else if (key.isWritable())
                        {
                           conn = (Connection)key.attachment();
                           if (conn != null)
                           {
                              // The writer also runs on the select thread.
                              conn.unscheduleWrite();
                              try
                              {
                                 // Run writer in current thread
                                 conn.writer.run();
                              }
                              catch (Throwable t)
                              {
                                 if (Log.isDebug())
                                 {
                                    Log.getLogger(Connector.LOG_CATEGORY)
                                       .debug("Reactor '" + id + "' for Connector '" + connector.getId() + "' failed to read connection.", t);
                                 }
                              }
                           }
                        }
                        else
                        {
                           if (Log.isDebug())
                           {
                              Log.getLogger(Connector.LOG_CATEGORY)
                                 .debug("Reactor '" + id + "' for Connector '" + connector.getId() + "' selected an invalid key that will be ignored: " + key);
                           }
                        }
                     }
                     catch (CancelledKeyException ignore) {}
                  }

                  // The selector never removes handled keys itself. Without clearing, they would
                  // be processed again after the next select.
                  selector.selectedKeys().clear();
               }
            }

            // Signal thread has shutdown
            stopSignal.countDown();
         }
         catch (Throwable t)
         {
            // Covers failures both at startup and later in the loop. Counting down startSignal
            // again has no effect once it is zero.
            t.printStackTrace();
            startupError = t;
            startSignal.countDown();
            // Signal thread has shutdown (due to error)
            if (stopSignal != null)
               stopSignal.countDown();
         }
      }

      /**
       * Shuts this select thread down.
       */
      public void shutdown()
      {
         // The latch is created before the wakeup, so the woken loop sees it non-null and exits.
         stopSignal = new CountDownLatch(1);
         selector.wakeup();
         try
         {
            // A loop that already died of an error counted down no latch, so there is none to wait for.
            if (startupError == null)
               stopSignal.await();
         }
         catch (InterruptedException e)
         {
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * <p>Runs queued write tasks.</p>
    */
   class ReactorWriter implements Runnable
   {
      private volatile CountDownLatch stopSignal;

      public void run()
      {
         while (stopSignal == null)
         {
            try
            {
               Runnable task = null;
               // take() blocks and never returns null, so the loop ends only once stopSignal is
               // set and a task wakes it.
               while ((task = connectionWriteTasks.take()) != null && stopSignal == null)
                  task.run();
            }
            catch (Throwable t)
            {
               if (Log.isError())
               {
                  Log.getLogger(Connector.LOG_CATEGORY)
                     .debug("ReactorWriter for Reactor '" + id +
                            "' for Connector '" + connector.getId() + "' failed to execute a write task.", t);
               }
            }
         }
         // Releases shutdown() after the loop has exited.
         stopSignal.countDown();
      }

      public void shutdown()
      {
         stopSignal = new CountDownLatch(1);
         // Empty task wakes the blocked take()
         connectionWriteTasks.offer(new Runnable() {public void run() {}});
         try
         {
            stopSignal.await();
         }
         catch (InterruptedException e)
         {
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * <p>Runs queued read tasks.</p>
    */
   class ReactorReader implements Runnable
   {
      private CountDownLatch stopSignal;

      /**
       * Same protocol as ReactorWriter, but draining connectionReadTasks.
       */
      public void run()
      {
         while (stopSignal == null)
         {
            try
            {
               Runnable task = null;
               while ((task = connectionReadTasks.take()) != null && stopSignal == null)
                  task.run();
            }
            catch (Throwable t)
            {
               if (Log.isError())
               {
                  Log.getLogger(Connector.LOG_CATEGORY)
                     .debug("ReactorWriter for Reactor '" + id +
                            "' for Connector '" + connector.getId() + "' failed to execute a read task.", t);
               }
            }
         }
         stopSignal.countDown();
      }

      public void shutdown()
      {
         stopSignal = new CountDownLatch(1);
         // Empty task wakes the blocked take()
         connectionReadTasks.offer(new Runnable() {public void run() {}});
         try
         {
            stopSignal.await();
         }
         catch (InterruptedException e)
         {
            throw new RuntimeException(e);
         }
      }
   }
}
