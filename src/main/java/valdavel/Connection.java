/*
 * Runs one non-blocking socket connection as a small state machine: handshaking, open, shutting
 * down, preparing to close, closing and closed. A Reactor runs the reader and writer tasks when
 * the channel is selected. The reader hands received bytes to the ProtocolHandler. The writer
 * first flushes bytes left from an earlier partial write, then, if a write was requested, has the
 * handler fill a fresh buffer and writes it. The flags and state changes are guarded by a private
 * lock, and the reading and writing flags keep each task from running twice at once. A normal
 * close waits for pending writes, while closeImmediate does not; the last-use time feeds the
 * Delayed ordering used for idle timeouts.
 */
package valdavel;

import flex.messaging.log.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A non-blocking socket connection with its own reader and 
 * writer tasks. Connections are ordered by the time left before 
 * their idle timeout so idle ones can be timed out.
 */
public class Connection implements Delayed
{    
    /**
     * These values double as indexes into STATE_DISPLAY_NAMES, so they must stay 0 to 5 in this
     * order.
     */
    protected static final int HANDSHAKING_STATE = 0;
    protected static final int OPEN_STATE = 1;
    protected static final int SHUTTING_DOWN_STATE = 2;
    protected static final int PREPARING_TO_CLOSE_STATE = 3;
    protected static final int CLOSING_STATE = 4;
    protected static final int CLOSED_STATE = 5;
    
    /**
     * Looked up by state value in setState's debug log and in the tasks' error messages, so every
     * state needs an entry here.
     */
    protected static final String[] STATE_DISPLAY_NAMES = 
    {
        "Handshaking",
        "Open",
        "Shutting down",
        "Preparing to close",
        "Closing",
        "Closed"
    };
    
    protected final Reactor reactor;
    protected final SocketChannel socketChannel;
    /**
     * The key whose OP_READ and OP_WRITE bits the schedule and unschedule methods set and clear.
     */
    protected final SelectionKey key;
    protected final ProtocolHandler<?,?> protocolHandler;
    /**
     * Idle time after which getDelay reaches zero or below.
     */
    protected final long idleTimeoutMillis;
    /**
     * Capacity of the fresh buffer allocated for each read.
     */
    protected final int readBufferSize;
    /**
     * Capacity of the buffer given to protocolHandler.doWrite for each requested write.
     */
    protected final int writeBufferSize;
    
    /**
     * Inner-class tasks created once per connection; they share this connection's lock, flags and
     * state.
     */
    protected final ConnectionReader reader;
    protected final ConnectionWriter writer;
    protected ConnectionRequest connectionRequest;
    
    public Connection(Reactor reactor, 
                       SocketChannel socketChannel, 
                       SelectionKey key,
                       ProtocolHandler<?,?> protocolHandler, 
                       long idleTimeoutMillis,
                       int readBufferSize, int writeBufferSize)
    {
        // Identity hash codes are not guaranteed unique, so two connections may log the same id.
        this.id = "" + System.identityHashCode(this);
        
        this.reactor = reactor;
        this.socketChannel = socketChannel;
        this.key = key;
        this.protocolHandler = protocolHandler;
        this.idleTimeoutMillis = idleTimeoutMillis;
        this.readBufferSize = readBufferSize;
        this.writeBufferSize = writeBufferSize;
        
        reader = new ConnectionReader();
        writer = new ConnectionWriter();

        // Starts the idle clock at construction, so getDelay begins at the full idle timeout.
        updateLastUse();       
    }
    
    // The lock object is used to synchronize access to the state and flag variables
    private final Object lock = new Object();
    
    // State and flag variables
    private boolean closeRequested;
    private boolean reading;
    /**
     * Starts true, so read interest is treated as already set on the key, and scheduleRead does
     * nothing until unscheduleRead clears this flag.
     */
    private boolean readScheduled = true;
    /**
     * True while the writer task is inside its pass. requestWrite checks it to decide whether to
     * schedule now or leave the reschedule to the writer.
     */
    private boolean writing;
    /**
     * True while OP_WRITE interest has been set through scheduleWrite and not yet removed by
     * unscheduleWrite.
     */
    private boolean writeScheduled;
    /**
     * Set by requestWrite and cleared by the writer when it takes the request. While it is set,
     * further requests return at once.
     */
    private boolean writeRequested;
    /**
     * Guarded by this object's monitor through the synchronized accessors, not by lock.
     */
    private long lastUse;
    protected final String id;
    /**
     * Volatile because close, timeout, scheduleRead, scheduleWrite and the tasks' switches read it
     * without the lock. Writes go through setState under lock.
     */
    private volatile int state;
    
    /**
     * Returns the time in milliseconds of the last use of the connection.
     */
    public synchronized long getLastUse()
    {
        return lastUse;
    }
    
    /**
     * Updates the lastUse time to the current time.
     */
    public synchronized void updateLastUse()
    {
        lastUse = System.currentTimeMillis();
    }
    
    /**
     * Returns the reader task, which the Reactor runs when the channel is readable.
     */
    public Runnable getConnectionReader()
    {
        return reader;
    }
    
    /**
     * Returns the writer task, which the Reactor runs when the channel is writable.
     */
    public Runnable getConnectionWriter()
    {
        return writer;
    }
    
    public long getDelay(TimeUnit unit)
    {
        // Example: with a 30000 ms timeout and a last use 12000 ms ago, the delay is 30000 - 12000
        // = 18000. It turns negative once the timeout has passed.
        long delay = this.idleTimeoutMillis - (System.currentTimeMillis() - this.getLastUse());
        // Other units are converted from milliseconds, which truncates: 18500 ms becomes 18
        // seconds.
        return (unit == TimeUnit.MILLISECONDS) ? delay : unit.convert(delay, TimeUnit.MILLISECONDS);
    }
    
    public int compareTo(Delayed other)
    {
        // Both delays are computed from the clock at the moment of comparison, so the order
        // depends on when each connection was last used.
        long delay = this.getDelay(TimeUnit.MILLISECONDS);
        long otherDelay = other.getDelay(TimeUnit.MILLISECONDS);
        
        // Orders by time left before the idle timeout, soonest first, as a DelayQueue needs.
        return (delay > otherDelay) ? 1 : (delay < otherDelay) ? -1 : 0;
    }
    
    public String getId()
    {
        return id;
    }
    
    /**
     * Sets the state to the specified state.
     */
    protected void setState(int state)
    {
        synchronized (lock)
        {
            // Repeated writes of the same state are skipped, so the debug log records only real
            // transitions.
            if (this.state != state)
            {
                this.state = state;
                
                if (Log.isDebug())
                {
                    Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " Connection '" + id + "' has changed state to: " + STATE_DISPLAY_NAMES[state]);
                }
            }
        }
    }
    
    /**
     * Close the connection. If the connection is writing or has a write 
     * pending, the close operation will not occur until flushing 
     * the connection finishes.
     */
    public void close()
    {
        synchronized (lock)
        {
            // Once closing or closed, a further close does nothing.
            if (state == CLOSING_STATE ||
                state == CLOSED_STATE)
            {
                return;
            }
            else if (writing || writeRequested || writeScheduled)
            {
                // The writer reads this flag at the end of its pass and moves to SHUTTING_DOWN
                // itself, which finishes the close after the data is flushed.
                closeRequested = true;
                
                if (Log.isDebug())
                {
                    Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " requested that Connection '" + id + "' be closed as soon as the current write operation completes.");
                }
                
                return;
            }
        }
        
        // This check runs outside the lock, after the deferred-write check has released it.
        if (state != SHUTTING_DOWN_STATE)
            setState(SHUTTING_DOWN_STATE);
        
        try
        {
            // shutdown only moves SHUTTING_DOWN to PREPARING_TO_CLOSE. If another thread has
            // already changed the state, it does nothing.
            shutdown();
        }
        catch (IOException ex)
        {
            if (Log.isDebug())
            {
                Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " generated an exception shutting down Connection '" + id + "'. Continuing with close.", ex);
            }
            // After a forced close the state is CLOSED, so the check below skips a second
            // closeImmediate.
            closeImmediate();
        }
        
        // Shutting down can set the state to preparing to close.
        // In that case close the connection immediately.
        if (state == PREPARING_TO_CLOSE_STATE)
            closeImmediate();
    }
    
    /**
     * Closes the connection immediately, without waiting for pending writes.
     */
    public void closeImmediate()
    {
        // Only the first caller gets past this block. Later and concurrent callers return, so the
        // channel is closed and the Reactor and handler are told only once. setState takes lock
        // again, which works because Java monitors are reentrant.
        synchronized (lock)
        {
            if (state == CLOSING_STATE ||
                state == CLOSED_STATE)
            {
                return;
            }
            else if (state != CLOSING_STATE)
            {
                setState(CLOSING_STATE);
            }
        }
        
        try
        {
            // Input, output and channel are each closed in their own try, so a failure in one step
            // still lets the later steps run and the notifications go out.
            socketChannel.socket().shutdownInput();
        }
        catch (IOException ex)
        {
            if (Log.isDebug())
            {
                Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " generated an exception shutting down socket input for Connection '" + id + "'.", ex);
            }
        }
        
        try
        {
            socketChannel.socket().shutdownOutput();
        }
        catch (IOException ex)
        {
            if (Log.isDebug())
            {
                Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " generated an exception shutting down socket output for Connection '" + id + "'.", ex);
            }
        }
        
        try
        {
            // Closing a selectable channel also cancels its registration keys.
            socketChannel.close();
        }
        catch (IOException ex)
        {
            if (Log.isDebug())
            {
                Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " generated an exception closing the SocketChannel for Connection '" + id + "'.", ex);
            }
        }
        
        // The Reactor is told first, the state then becomes CLOSED, and protocolHandler.closed
        // runs last.
        reactor.connectionClosed(this);
        setState(CLOSED_STATE);
        
        protocolHandler.closed();
    }
    
    /**
     * Tell the connection that there is data to write. This results in the 
     * write operation being scheduled with the Reactor as soon as the connection 
     * is not already writing.
     */
    public void requestWrite()
    {
    	boolean scheduleNow = false;
    	
        synchronized (lock) {
        	// A request already pending covers this one, so the method returns at once.
        	if (writeRequested)
        		return;
            writeRequested = true;
            // While the writer is running, it rechecks writeRequested at the end of its pass and
            // reschedules itself, so nothing is scheduled here.
            scheduleNow = !writing;
        }
        
        if (scheduleNow) {
	        try
	        {
	            // scheduleWrite throws IllegalStateException once the state is CLOSED, and that
	            // case is swallowed here.
	            scheduleWrite();
	        }
	        catch (IllegalStateException ex)
	        {
	            // do nothing
	        }
        }
    }
    
    /**
     * Override to perform custom timeout processing. The default implementation
     * closes the connection.
     */
    public void timeout()
    {
        // Only an open connection times out, so handshaking and closing connections ignore it. The
        // handler is told first. If it requests a write, close waits for that write.
        if (state == OPEN_STATE)
        {
            protocolHandler.timedOut();
            close();
        }
    }
    
    protected ReadResult doRead() throws IOException
    {
        // A new buffer for every read. The ReadResult owns it, and nothing carries over between
        // reads.
        ByteBuffer readBuffer = ByteBuffer.allocate(readBufferSize);
        
        // A non-blocking read returns 0 when nothing is available and -1 at end of stream.
        int bytesRead = socketChannel.read(readBuffer);
        
        // A very small read is followed by one more read attempt. An end of stream found there is
        // left for the next read, so the bytes already read are kept.
        if (0 < bytesRead &&
            bytesRead < 10)
        {
            // Example: the first read gets 4 bytes. If the second returns -1, max keeps the total
            // at 4. If the second returns 6, the total is 10.
            bytesRead += Math.max(0, socketChannel.read(readBuffer));
        }
        
        // Only real bytes count as use. Empty reads and end of stream do not push back the idle
        // timeout.
        if (bytesRead > 0)
            updateLastUse();
        
        return new ReadResult(bytesRead, readBuffer);
    }
    
    protected int doWrite(ByteBuffer writeBuffer) throws IOException
    {
        // A non-blocking write may send fewer bytes than remain. The buffer position moves by the
        // amount sent, and flushWriteBuffer checks that with hasRemaining.
        int bytesWritten = socketChannel.write(writeBuffer);
        
        if (bytesWritten > 0)
            updateLastUse();
        
        return bytesWritten;
    }
    
    /**
     * Invoked when a connection is first established.
     */
    protected void handshake() throws IOException
    {
        synchronized (lock)
        {
            // Both tasks call this. Only the first to find HANDSHAKING moves to OPEN, so connected
            // fires once.
            if (state != HANDSHAKING_STATE)
                return;
            
            setState(OPEN_STATE);
        }
                    
        // The handler runs after the lock is released.
        protocolHandler.connected();
    }
    
    protected void scheduleRead()
    {
        // The state is checked before taking the lock, so calls on a closed connection throw
        // instead of touching the key.
        if (state == CLOSED_STATE)
            throw new IllegalStateException("Connection is closed.");
        
        SelectionKey key = null;
        
        synchronized (lock)
        {
            // If interest is already registered, there is nothing to do.
            if (readScheduled)
                return;
            
            key = this.key;
            // The key's interest and readScheduled change together under lock. signalSelector is
            // called only after the lock is released.
            reactor.updateConnectionInterest(key, SelectionKey.OP_READ, false);
            readScheduled = true;
        }
        
        if (key != null)
            reactor.signalSelector();
    }
    
    protected void scheduleWrite()
    {
        if (state == CLOSED_STATE)
            throw new IllegalStateException("Connection is closed.");
        
        SelectionKey key = null;
        
        synchronized (lock)
        {
            // If write interest is already registered, there is nothing to do.
            if (writeScheduled)
                return;
            
            key = this.key;
            // The key's interest and writeScheduled change together under lock. signalSelector is
            // called only after the lock is released.
            reactor.updateConnectionInterest(key, SelectionKey.OP_WRITE, false);
            writeScheduled = true;
        }
        
        if (key != null)
            reactor.signalSelector();
    }
    
    protected void shutdown() throws IOException
    {
        synchronized (lock)
        {
            // Outside SHUTTING_DOWN this returns without effect. Its caller checks for
            // PREPARING_TO_CLOSE afterwards to decide whether to finish the close.
            if (state != SHUTTING_DOWN_STATE)
                return;
            
            setState(PREPARING_TO_CLOSE_STATE);
        }
    }
    
    /**
     * Removes read interest from the selection key so the 
     * SocketChannel is no longer selected for reading.
     * 
     * Moral of the story: don't call this method unless you 
     * know what you're doing.
     */
    protected void unscheduleRead()
    {
        synchronized (lock)
        {
            if (!readScheduled)
                return;
         
            // Clears only the read bit and keeps the rest. Example: READ|WRITE is 1|4 = 5, and 5 &
            // ~1 = 4.
            key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
            readScheduled = false;
        }
    }
    
    /**
     * Removes write interest from the selection key so the 
     * SocketChannel is no longer selected for writing.
     * 
     * Moral of the story: don't call this method unless you 
     * know what you're doing.
     */
    protected void unscheduleWrite()
    {
        synchronized (lock)
        {
            if (!writeScheduled)
                return;
         
            // Clears only the write bit. Example: READ|WRITE is 5, and 5 & ~4 = 1.
            key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
            writeScheduled = false;
        }
    }
    
    /**
     * Reader task. One pass handles at most one read, then re-registers read interest unless the
     * connection has ended.
     */
    class ConnectionReader implements Runnable
    {
        public void run() 
        {  
            int bytesRead = -1;
            ByteBuffer readBuffer = null;
            
            synchronized (lock)
            {
                // A run that overlaps an active one returns at once.
                if (reading)
                    return;
                
                reading = true;
            }
            
            try
            {
                switch (state)
                {
                    case HANDSHAKING_STATE:
                                
                        // When the handshake leaves the state OPEN, control falls through and
                        // reads in the same pass.
                        handshake(); // Transitions to OPEN_STATE
                        
                        // Another thread may have closed the connection meanwhile, in which case
                        // the read is skipped.
                        if (state != OPEN_STATE)
                            break;
                                
                    case OPEN_STATE:
                        // Read data from the network.
                        try
                        {
                            ReadResult result = doRead();
                            bytesRead = result.bytesRead;
                            readBuffer = result.readBuffer;
                            
                            if (bytesRead == -1 &&
                                Log.isDebug())
                            {
                                Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " read EOF and will close Connection '" + id + "'");
                            }
                        }
                        catch (IOException ex)
                        {
                            // A failed read leaves bytesRead at its initial -1, so it is handled
                            // like end of stream and closes through close.
                            if (Log.isDebug())
                            {
                                Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " failed to read Connection '" + id + "'; connection will close.", ex);
                            }
                        }
    
                        // Pass data off to the protocol handler
                        if (bytesRead > 0)
                        {
                            // flip sets the limit to the bytes received and the position to 0, so
                            // the handler sees only received data.
                            readBuffer.flip();
                            protocolHandler.doRead(readBuffer);
                        }
                        else if (bytesRead == -1) // EOF
                        {
                            close();
                            // Returning here leaves reading set, so any later run of this reader
                            // is turned away.
                            return; // Terminate the reader -- we're done.
                        }
                        
                        // A read of zero bytes passes nothing on and just re-registers interest
                        // below.
                        break;
                        
                    case SHUTTING_DOWN_STATE:
                                
                        // After shutdown the state is normally PREPARING_TO_CLOSE, so the reader
                        // breaks and goes on below. It returns only if another thread reached
                        // CLOSING meanwhile.
                        shutdown(); // Transitions to PREPARING_TO_CLOSE_STATE
                        
                        if (state != CLOSING_STATE)
                            break;
                                
                        return;
                        
                    // In the closing states the reader returns with reading still set, so it stops
                    // for good.
                    case PREPARING_TO_CLOSE_STATE:
                    
                        return;
                        
                    case CLOSING_STATE:
                    
                        return;
                    
                    case CLOSED_STATE:
                      
                        return;
                        
                    default:
                        throw new IllegalStateException("Invalid state in reader: " + STATE_DISPLAY_NAMES[state]);
                }
                
                synchronized (lock)
                {
                    // reading is cleared before scheduleRead so the next selected run is let in.
                    reading = false;
                }
                
                // If the state becomes CLOSED between the check and the call, scheduleRead throws.
                // The catch then calls closeImmediate, which returns because the connection is
                // already closed.
                if (state != CLOSED_STATE)
                    scheduleRead();
            }
            catch (Exception ex) 
            {
                // Any exception, including one from the handler, forces an immediate close without
                // waiting for writes.
                if (Log.isError())
                {
                    Log.getLogger(Connector.LOG_CATEGORY).error(Thread.currentThread() + " failed to read Connection '" + id + "' or process the data; Connection is in the '" + STATE_DISPLAY_NAMES[state] + "' state and will be forced closed.", ex);
                }

                closeImmediate();
            }
            finally
            {
                readBuffer = null;
                
                if (Log.isDebug())
                {
                    // For the last case the logged count is -1 after end of stream, a failed read,
                    // or a state that skipped the read.
                    if (state == HANDSHAKING_STATE)
                        Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " Connection '" + id + "' finished a read. Handshaking.");
                    else if (state == SHUTTING_DOWN_STATE)
                        Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " Connection '" + id + "' finished a read. Shutting down.");
                    else
                        Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " Connection '" + id + "' finished a read. " + bytesRead + " bytes were read.");
                }
            }
        }
    }
    
    /**
     * Writer task. Its writeBuffer holds unsent bytes between runs, and it is guarded by the
     * writer's own monitor.
     */
    class ConnectionWriter implements Runnable
    {
        private ByteBuffer writeBuffer;
        
        public void run()
        {
            synchronized (lock)
            {
                // A run that overlaps an active one returns at once.
                if (writing)
                	return;
                
                writing = true;
            }
            
            if (Log.isDebug())
            {
            	Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " Connection '" + id + "' starting a write.");
            }
           
            WriteResult result;
            int totalBytesWritten = 0;
            
            // Write data to the network
            try
            {
                switch (state)
                {
                    case HANDSHAKING_STATE:
                        
                        // Falls through into the OPEN case, so the first write happens in the same
                        // pass.
                        handshake(); // Transitions to OPEN_STATE
                        
                    case OPEN_STATE:
                        
                        // First write any contents left in the buffer if it's not null.
                        // Holding this writer's monitor keeps writeBuffer from being replaced
                        // while leftover bytes from an earlier partial write are flushed.
                        // Leftovers always go out before any new data.
                        synchronized (this) 
                        {
                            result = flushWriteBuffer();
                        }
                        
                        totalBytesWritten += result.bytesWritten;

                        // flushWriteBuffer has already cleared writing and called scheduleWrite,
                        // so the pass ends here and any new request waits for the next run.
                        if (result.writeRescheduled) 
                        {
                            return;
                        }
                    
                        // Now check for a request to write data from a client
                        boolean doCallback = false;
                        synchronized (lock)
                        {
                            // The request is taken and cleared under lock. A requestWrite that
                            // comes later sets the flag again and is seen at the end of this pass.
                            if (writeRequested)
                            {
                                doCallback = true;
                                writeRequested = false;
                            }
                        }
                         
                        if (doCallback)
                        {
                            synchronized (this) 
                            {
                                // Example: the handler puts 300 bytes into an 8192-byte buffer.
                                // flip gives position 0 and limit 300, and flushWriteBuffer sends
                                // up to those 300 bytes.
                                writeBuffer = ByteBuffer.allocate(writeBufferSize);

                                protocolHandler.doWrite(writeBuffer);
                                writeBuffer.flip();

                                result = flushWriteBuffer();
                            }
                            
                            totalBytesWritten += result.bytesWritten;
                            
                            if (result.writeRescheduled) 
                            {
                                return;
                            }
                        }

                        // Reached only when every byte handed over has been written. A partial
                        // write returns earlier.
                        protocolHandler.writeComplete();

                        boolean attemptToClose = false;
                        boolean rescheduleWrite = false;
                        // writing is cleared and both flags are read in one locked step. A
                        // requestWrite or close that comes after this sees writing false and acts
                        // on its own.
                        synchronized (lock)
                        {
                            writing = false;
                            rescheduleWrite = writeRequested;
                            attemptToClose = closeRequested;
                        }
                        
                        if (rescheduleWrite)
                        {
                            // A new request takes priority. A pending close waits for a pass that
                            // ends with no new request.
                            scheduleWrite();
                            break;
                        }
                        else if (attemptToClose)
                        {
                            // Falls through into the SHUTTING_DOWN case to finish the close in the
                            // same pass.
                            setState(SHUTTING_DOWN_STATE);
                        }
                        else 
                        {
                            break;
                        }

                    case SHUTTING_DOWN_STATE:
                    
                        shutdown(); // Transitions to PREPARING_TO_CLOSE_STATE
                        
                        // If shutdown moved the state to PREPARING_TO_CLOSE, control falls through
                        // to closeImmediate. Otherwise the writer breaks.
                        if (state != PREPARING_TO_CLOSE_STATE)
                            break;
                                
                    case PREPARING_TO_CLOSE_STATE:
                    case CLOSING_STATE:
                    
                        // The close here ignores writeScheduled, because the writer is the one
                        // finishing the flush.
                        closeImmediate(); // Transitions to CLOSED_STATE
                        return;
                        
                    case CLOSED_STATE:
                      
                        return;
                        
                    default:
                        throw new IllegalStateException("Invalid state in writer: " + STATE_DISPLAY_NAMES[state]);
                }
                
                synchronized (lock)
                {
                    // Reached after a break. After the end-of-pass step above, writing is already
                    // false.
                    writing = false;
                }
            } 
            catch (Exception ex) 
            {
                if (Log.isError())
                {
                    Log.getLogger(Connector.LOG_CATEGORY).error(Thread.currentThread() + " failed to write to Connection '" + id + "'; Connection is in the '" + STATE_DISPLAY_NAMES[state] + "' state and will be forced closed.", ex);
                }
                // Any exception, including one from the handler, forces an immediate close.
                closeImmediate();
            }
            finally
            {
                if (Log.isDebug())
                {
                    if (state == HANDSHAKING_STATE)
                        Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " Connection '" + id + "' finished a write. Handshaking.");
                    else if (state == SHUTTING_DOWN_STATE)
                        Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " Connection '" + id + "' finished a write. Shutting down.");
                    else
                        Log.getLogger(Connector.LOG_CATEGORY).debug(Thread.currentThread() + " Connection '" + id + "' finished a write. " + totalBytesWritten + " bytes were written.");
                }
            }
        }
       
        /**
         * Called with the writer's monitor held. Example: 300 bytes are pending and the channel
         * takes 120. Then 180 remain, writing is cleared, a write is scheduled, and (120, true) is
         * returned; the next run sends the 180 first.
         */
        private WriteResult flushWriteBuffer() throws IOException
        {
            if (writeBuffer != null)
            {
                int bytesWritten = doWrite(writeBuffer);
                
                if (writeBuffer.hasRemaining())
                {
                    synchronized (lock)
                    {
                        // writing is cleared before scheduleWrite so the rescheduled run is let
                        // in.
                        writing = false;
                    }
                    
                    scheduleWrite();
                    return new WriteResult(bytesWritten, true);
                }
                else 
                {
                    // Once fully sent, the buffer is dropped, so the next pass flushes nothing and
                    // waits for a request.
                    writeBuffer = null;
                    return new WriteResult(bytesWritten, false);
                }
            }
            else
            {
                // No leftover bytes: nothing is written and nothing is rescheduled.
                return new WriteResult(0, false);
            }
        }
    }
    
    /**
     * Settings for opening a connection to an address. connectAttempts is the only mutable field,
     * and nothing in this class changes it.
     */
    public static class ConnectionRequest
    {
        public final InetSocketAddress address;
        public final ProtocolHandler<?,?> protocolHandler;
        public final int idleTimeoutMillis;
        public final int readBufferSize;
        public final int writeBufferSize;
        public int connectAttempts;
        
        public ConnectionRequest(InetSocketAddress address, ProtocolHandler<?,?> protocolHandler, int idleTimeoutMillis,int readBufferSize, int writeBufferSize)
        {
            this.address = address;
            this.protocolHandler = protocolHandler;
            this.idleTimeoutMillis = idleTimeoutMillis;
            this.readBufferSize = readBufferSize;
            this.writeBufferSize = writeBufferSize;
        }
    }
    
    /**
     * bytesRead may be 0 or -1. The buffer is returned before flip, with its position at the end
     * of the read data.
     */
    public static class ReadResult
    {
        public final int bytesRead;
        public final ByteBuffer readBuffer;
        
        public ReadResult(int bytesRead, ByteBuffer readBuffer)
        {
            this.bytesRead = bytesRead;
            this.readBuffer = readBuffer;
        }
    }
    
    /**
     * writeRescheduled true means bytes remained and scheduleWrite was already called, so the
     * caller must end its pass.
     */
    public static class WriteResult
    {
        public final int bytesWritten;
        public final boolean writeRescheduled;
        
        public WriteResult(int bytesWritten, boolean writeRescheduled)
        {
            this.bytesWritten = bytesWritten;
            this.writeRescheduled = writeRescheduled;
        }
    }
}
