/*
 * Sends the words after host and port, joined by spaces and ended with a newline, to an echo peer,
 * and prints what comes back. Once the connection is established the handler asks for one write,
 * which puts the whole message into the output buffer. Each read adds its byte count until at
 * least the message length has come back, then closes. main blocks on the latch, which a close or
 * a failed connection releases, and only then stops the connector.
 */
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import valdavel.Connector;
import valdavel.ProtocolHandler;
import valdavel.ProtocolHandlerListener;

/**
 * Example: connects to an echo peer, sends the words given after host and port, prints what comes
 * back, then closes the connection and stops the connector.
 */
public class EchoClient
{
   interface EchoListener extends ProtocolHandlerListener<EchoHandler, EchoListener> {}

   static class EchoHandler extends ProtocolHandler<EchoHandler, EchoListener>
   {
      final CountDownLatch done = new CountDownLatch(1);
      private final byte[] message;
      private int received;

      EchoHandler(String message)
      {
         this.message = message.getBytes(StandardCharsets.UTF_8);
      }

      protected EchoHandler getThis()
      {
         return this;
      }

      public void connectionEstablished()
      {
         getConnection().requestWrite();
      }

      public void doWrite(ByteBuffer output)
      {
         output.put(message);
      }

      public void doRead(ByteBuffer input)
      {
         // The count is taken before decoding because decode consumes the buffer and leaves
         // remaining at zero.
         received += input.remaining();
         System.out.print(StandardCharsets.UTF_8.decode(input));
         // Counts bytes, not characters: for "hello world\n" (12 bytes) the close comes once 12
         // bytes have arrived, however many reads they are split over.
         if (received >= message.length) getConnection().close();
      }

      public void connectionFailed(Exception e)
      {
         System.out.println("Connection failed: " + e);
         done.countDown();
      }

      public void closed()
      {
         done.countDown();
      }
   }

   public static void main(String[] args) throws InterruptedException
   {
      if (args.length < 3)
      {
         System.err.println("Usage: EchoClient host port word...");
         System.exit(2);
      }
      // For "host 7 hello world" the message is "hello world\n".
      EchoHandler handler = new EchoHandler(String.join(" ", Arrays.copyOfRange(args, 2, args.length)) + "\n");

      Connector connector = new Connector(1);
      connector.start();
      connector.connect(new InetSocketAddress(args[0], Integer.parseInt(args[1])), handler, 10000);
      handler.done.await();
      connector.stop();
   }
}
