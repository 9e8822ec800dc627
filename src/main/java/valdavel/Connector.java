package valdavel;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>The <code>Connector</code> class manages connections through a set of <code>Reactors</code>.</p>
 */
public class Connector
{
   public static final String LOG_CATEGORY = "valdavel.Connector";

   /**
    * <p>The default size in bytes of the read buffer of a connection.</p>
    */
   public static final int DEFAULT_READ_BUFFER_SIZE = 8196;
   
   /**
    * <p>The default size in bytes of the write buffer of a connection.</p>
    */
   public static final int DEFAULT_WRITE_BUFFER_SIZE = 8196;

   /**
    * Shared by every Connector in the JVM, so each instance gets a distinct id; the first one is
    * "Connector-1".
    */
   private static final AtomicInteger instanceCounter = new AtomicInteger();

   /**
    * <p>Constructs a new <code>Connector</code> with a number of <code>Reactors</code>
    * equal to the current number of cores.</p>
    *
    * @see Runtime#getRuntime()
    * @see Runtime#availableProcessors()
    */
   public Connector()
   {
      // For example, 8 cores give 8 reactors. availableProcessors() is never below 1, so the check
      // in the other constructor always passes.
      this(Runtime.getRuntime().availableProcessors());
   }

   /**
    * <p>Constructs a new <code>Connector</code>.</p>
    * @param reactorCount The number of <code>Reactors</code> to manage connections.
    */
   public Connector(int reactorCount)
   {
      if (reactorCount < 1) throw new IllegalArgumentException("Reactor count must be 1 or greater.");
      this.reactorCount = reactorCount;
      this.id = "Connector-" + instanceCounter.incrementAndGet();
   }

   enum State {STOPPED, STARTING, STARTED, STOPPING};

   private final Object lock = new Object();

   private final int reactorCount;
   private Reactor[] reactors;
   private int nextReactor;
   private final String id;

   /**
    * The unique name of this <code>Connector</code>.
    */
   public String getId()
   {
      return id;
   }

   private volatile State currentState = State.STOPPED;
   /**
    * The current state of this <code>Connector</code>.
    */
   public State getCurrentState()
   {
      return currentState;
   }
   protected void setCurrentState(State value)
   {
      currentState = value;
   }

   public void connect(InetSocketAddress address, ProtocolHandler<?,?> protocolHandler, int idleTimeoutMillis)
   {
      connect(address, protocolHandler, idleTimeoutMillis, DEFAULT_READ_BUFFER_SIZE, DEFAULT_WRITE_BUFFER_SIZE);
   }

   public void connect(InetSocketAddress address, ProtocolHandler<?,?> protocolHandler, int idleTimeoutMillis,
                       int readBufferSize, int writeBufferSize)
   {
      // The reactors array exists only between start() and stop(), so requests are accepted only
      // in STARTED.
      if (currentState != State.STARTED) throw new IllegalStateException();

      Connection.ConnectionRequest request =
              new Connection.ConnectionRequest(address, protocolHandler, idleTimeoutMillis, readBufferSize, writeBufferSize);

      // Hand requests to the reactors in round-robin order
      synchronized(lock)
      {
         // stop() may have dropped the reactors since the state check above.
         if (reactors == null) throw new IllegalStateException();
         // The index wraps before use, so it ranges 0..length. With 3 reactors, requests go to 0,
         // 1, 2, 0, 1, and so on.
         if (nextReactor == reactors.length) nextReactor = 0;
         reactors[nextReactor++].submitConnectionRequest(request);
      }
   }

   public void start()
   {
      if (currentState != State.STOPPED) throw new IllegalStateException();
      setCurrentState(State.STARTING);

      synchronized(lock)
      {
         reactors = new Reactor[reactorCount];
         for (int i = 0; i < reactorCount; i++)
         {
            // Reactor ids build on the connector id, for example "Connector-1-Reactor-2".
            Reactor reactor = new Reactor(this, id + "-Reactor-" + (i + 1));
            reactors[i] = reactor;
            reactor.start();
         }
      }

      // This is reached only after every reactor's start() has returned. If one throws, the state
      // stays STARTING.
      setCurrentState(State.STARTED);
   }

   public void stop()
   {
      if (currentState != State.STARTED) throw new IllegalStateException();
      setCurrentState(State.STOPPING);

      synchronized(lock)
      {
         for (int i = 0; i < reactorCount; i++)
         {
            reactors[i].stop();
         }
         // Dropped after all reactors have stopped; start() builds a new set.
         reactors = null;
      }

      setCurrentState(State.STOPPED);
   }

}
