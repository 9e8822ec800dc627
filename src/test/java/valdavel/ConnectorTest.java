/*
 * Tests Connector against a ServerSocket on a free loopback port. Each test connects a recording
 * Handler, accepts the peer with blocking socket calls, and checks the exact order of event
 * strings that the handler, and sometimes a Listener, records. setUp makes a new server and a
 * Connector that is not yet started, so each test calls start itself, and tearDown stops it if it
 * is still started. Every expected event is polled with a five-second limit, so a missing event
 * fails the test instead of hanging it.
 */
package valdavel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectorTest
{
   /** Records every event it hears, and writes toWrite when asked to. */
   static class Handler extends ProtocolHandler<Handler, Listener>
   {
      /**
       * A blocking queue because events are added on the select thread while the test thread polls
       * them.
       */
      final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
      /**
       * Volatile because the test thread sets it and doWrite reads it on the select thread; the
       * empty default writes nothing.
       */
      volatile String toWrite = "";

      protected Handler getThis() { return this; }
      public void connectionEstablished() { super.connectionEstablished(); events.add("established"); }
      public void connected() { super.connected(); events.add("connected"); }
      public void connectionFailed(Exception e) { super.connectionFailed(e); events.add("failed:" + e.getClass().getSimpleName()); }
      /**
       * decode consumes the buffer, so each read is recorded once with its full text.
       */
      public void doRead(ByteBuffer input) { events.add("read:" + StandardCharsets.UTF_8.decode(input)); }
      public void doWrite(ByteBuffer output) { events.add("write"); output.put(toWrite.getBytes(StandardCharsets.UTF_8)); }
      public void writeComplete() { events.add("writeComplete"); }
      public void timedOut() { events.add("timedOut"); }
      public void closed() { super.closed(); events.add("closed"); }
   }

   static class Listener implements ProtocolHandlerListener<Handler, Listener>
   {
      final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

      public void protocolHandlerClosed(Handler h) { events.add("closed"); }
      public void protocolHandlerConnected(Handler h) { events.add("connected"); }
      public void protocolHandlerConnectionEstablished(Handler h) { events.add("established"); }
      public void protocolHandlerConnectionFailed(Handler h, Exception e) { events.add("failed"); }
   }

   private Connector connector;
   private ServerSocket server;
   private InetSocketAddress address;

   @BeforeEach
   void setUp() throws IOException
   {
      // Port 0 picks a free port; the accept timeout makes a connection that never arrives throw
      // instead of blocking the test.
      server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
      server.setSoTimeout(5000);
      address = new InetSocketAddress(server.getInetAddress(), server.getLocalPort());
      connector = new Connector(1);
   }

   @AfterEach
   void tearDown() throws IOException
   {
      // Bounded, so a stop() that hangs fails the test instead of the whole run.
      if (connector.getCurrentState() == Connector.State.STARTED)
         assertTimeoutPreemptively(Duration.ofSeconds(5), connector::stop);
      server.close();
   }

   private static void expect(BlockingQueue<String> events, String... expected) throws InterruptedException
   {
      // poll returns null after five seconds, so a missing event fails as a mismatch against null;
      // later events stay queued for the next check.
      for (String e : expected)
         assertEquals(e, events.poll(5, TimeUnit.SECONDS));
   }

   /** Connects handler with the given idle timeout, and has the server send "x" so it reads once. */
   private Socket connectAndRead(Handler handler, int idleTimeoutMillis) throws Exception
   {
      connector.connect(address, handler, idleTimeoutMillis);
      Socket peer = server.accept();
      peer.setSoTimeout(5000);
      // The byte guarantees one read, so the handler has recorded established, connected and
      // read:x before the socket is returned.
      peer.getOutputStream().write('x');
      expect(handler.events, "established", "connected", "read:x");
      return peer;
   }

   @Test
   void lifecycle() throws Exception
   {
      // A count of zero is rejected, connect before start throws, and a second start while started
      // throws.
      assertThrows(IllegalArgumentException.class, () -> new Connector(0));
      connector = new Connector(2);
      assertThrows(IllegalStateException.class, () -> connector.connect(address, new Handler(), 0));
      connector.start();
      assertEquals(Connector.State.STARTED, connector.getCurrentState());
      assertThrows(IllegalStateException.class, connector::start);
      for (int i = 0; i < 3; i++)
      {
         Handler handler = new Handler();
         connector.connect(address, handler, 0);
         // The peer closes at once; only "established" is checked for each of the three
         // connections.
         server.accept().close();
         expect(handler.events, "established");
      }
      connector.stop();
      assertEquals(Connector.State.STOPPED, connector.getCurrentState());
      // A stopped connector can be started again.
      connector.start();
      assertEquals(Connector.State.STARTED, connector.getCurrentState());

      // A select loop that died from a handler's exception does not keep stop() waiting.
      Thread[] selectThread = new Thread[1];
      // Records the select thread, then throws from the callback on that thread.
      Handler failing = new Handler()
      {
         public void connectionEstablished() { selectThread[0] = Thread.currentThread(); super.connectionEstablished(); throw new IllegalStateException(); }
      };
      connector.connect(address, failing, 0);
      server.accept().close();
      expect(failing.events, "established");
      // Waits up to five seconds for that thread to end before stop is timed.
      selectThread[0].join(5000);
      assertTimeoutPreemptively(Duration.ofSeconds(5), connector::stop);
   }

   @Test
   void connectAndRead() throws Exception
   {
      connector.start();
      connectAndRead(new Handler(), 0).close();

      // A byte sent just before the peer closes is still read, and the close still heard.
      Handler handler = new Handler();
      connector.connect(address, handler, 0);
      Socket peer = server.accept();
      // The byte is written just before the peer closes, so the read and the close arrive close
      // together.
      peer.getOutputStream().write('y');
      peer.close();
      expect(handler.events, "established", "connected", "read:y", "closed");
   }

   @Test
   void write() throws Exception
   {
      connector.start();
      Handler handler = new Handler();
      handler.toWrite = "ping";
      connector.connect(address, handler, 0);
      Socket peer = server.accept();
      // The short timeout lets the read below show that nothing follows "ping", so one
      // requestWrite produced one write.
      peer.setSoTimeout(300);
      expect(handler.events, "established");
      // The write is requested from the test thread after the connection is established.
      handler.getConnection().requestWrite();
      expect(handler.events, "connected", "write", "writeComplete");
      assertEquals("ping", new String(peer.getInputStream().readNBytes(4), StandardCharsets.UTF_8));
      assertThrows(java.net.SocketTimeoutException.class, () -> peer.getInputStream().read());
      peer.close();
   }

   @Test
   void closeByEitherSide() throws Exception
   {
      connector.start();
      Handler handler = new Handler();
      Listener listener = new Listener();
      handler.addListener(listener);
      Socket peer = connectAndRead(handler, 0);
      // Closed from the local side; the listener must still have heard all three events, and the
      // peer sees end of stream.
      handler.getConnection().close();
      expect(handler.events, "closed");
      expect(listener.events, "established", "connected", "closed");
      assertEquals(-1, peer.getInputStream().read());

      handler = new Handler();
      // Closed from the peer side this time.
      connectAndRead(handler, 0).close();
      expect(handler.events, "closed");
   }

   @Test
   void closeDuringPendingWriteClosesAfterTheWrite() throws Exception
   {
      connector.start();
      // Asked on the select thread, so the writer cannot run before close().
      Handler handler = new Handler()
      {
         public void doRead(ByteBuffer input)
         {
            super.doRead(input);
            getConnection().requestWrite();
            getConnection().close();
         }
      };
      handler.toWrite = "bye";
      Socket peer = connectAndRead(handler, 0);
      assertEquals("bye", new String(peer.getInputStream().readNBytes(3), StandardCharsets.UTF_8));
      assertEquals(-1, peer.getInputStream().read());
      // The order shows the pending write and its completion come before the close.
      expect(handler.events, "write", "writeComplete", "closed");
   }

   @Test
   void connectToClosedPortFails() throws Exception
   {
      // Closing the server first leaves no listener on the port, so the connect fails with
      // ConnectException.
      server.close();
      connector.start();
      Handler handler = new Handler();
      connector.connect(address, handler, 0);
      expect(handler.events, "failed:ConnectException");
   }

   @Test
   void unresolvedHostFailsOnceAndReactorServesZeroIdleTimeout() throws Exception
   {
      connector.start();
      Handler unresolved = new Handler();
      connector.connect(InetSocketAddress.createUnresolved("no.such.host.invalid", 80), unresolved, 1000);
      expect(unresolved.events, "failed:UnresolvedAddressException");
      // The first failure was already polled, so none left after the wait means the failure was
      // reported once.
      Thread.sleep(500);
      assertEquals(0, unresolved.events.stream().filter(e -> e.startsWith("failed")).count());

      Handler handler = new Handler();
      connectAndRead(handler, 0);
      // With an idle timeout of zero no timedOut or other event arrives within 1.5 seconds after
      // the read.
      assertNull(handler.events.poll(1500, TimeUnit.MILLISECONDS));
   }

   @Test
   void listenerAddedTwiceHearsOnceAndRemovedHearsNoMore() throws Exception
   {
      connector.start();
      Handler handler = new Handler();
      Listener twice = new Listener();
      Listener removed = new Listener();
      handler.addListener(twice);
      // Added twice, it must still hear each event once.
      handler.addListener(twice);
      handler.addListener(removed);
      connector.connect(address, handler, 0);
      Socket peer = server.accept();
      expect(handler.events, "established");
      // Removed after "established", so that is the only event it keeps.
      handler.removeListener(removed);
      peer.getOutputStream().write('x');
      expect(handler.events, "connected", "read:x");
      handler.getConnection().close();
      expect(twice.events, "established", "connected", "closed");
      // An empty queue prints as "[]", proving no duplicates or later events.
      assertEquals("[]", twice.events.toString());
      expect(removed.events, "established");
      assertEquals("[]", removed.events.toString());
      peer.close();
   }

   @Test
   void idleConnectionTimesOut() throws Exception
   {
      connector.start();
      Handler handler = new Handler();
      // With 500 ms of idle time after the read, the handler must record timedOut followed by
      // closed, and the peer sees end of stream.
      Socket peer = connectAndRead(handler, 500);
      expect(handler.events, "timedOut", "closed");
      assertEquals(-1, peer.getInputStream().read());
   }

   @Test
   void shortIdleTimeoutDoesNotWaitBehindLongOne() throws Exception
   {
      connector.start();
      Handler longTimeout = new Handler();
      Handler shortTimeout = new Handler();
      // The 60 s and 500 ms timeouts are set in that order; the short one must still fire within
      // the five-second poll.
      Socket longPeer = connectAndRead(longTimeout, 60000);
      Socket shortPeer = connectAndRead(shortTimeout, 500);
      expect(shortTimeout.events, "timedOut", "closed");
      // connectAndRead already consumed the long handler's three events, so an empty queue means
      // it neither timed out nor closed.
      assertEquals("[]", longTimeout.events.toString());
      longPeer.close();
      shortPeer.close();
   }
}
