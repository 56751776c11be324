/*
 * Writes records to Redis as SET commands, in batches, over an asynchronous connection whose
 * automatic flushing is turned off. The caller sets a model with setValue and then calls append.
 * append reads the model's redisKey and redisValue and queues a SET. Once more than batchSize
 * commands are queued, it flushes them and waits up to flushTimeout seconds for every reply. close
 * flushes whatever remains and waits the same way; the constructor registers it with the execution
 * context. The cursor is write-only: hasNext always returns false and iterator throws.
 */
package io.toro.gloop.redis.cursor;

import io.lettuce.core.LettuceFutures;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RedisOutputCursor implements GloopCursor {
	private RedisAsyncCommands<String,String> redisCommands;
    private List<RedisFuture<?>> futures = new ArrayList<RedisFuture<?>>();
    private boolean stopped = false;
    private GloopModel value;
    private int batchSize;
    /**
     * counter holds the commands queued since the last flush; size counts every appended record
     * and is never reset.
     */
    private int counter = 0;
    private long size = 0;
    private int flushTimeout;
    private StatefulRedisConnection<String,String> redisConnection;
    
    public RedisOutputCursor(StatefulRedisConnection<String,String> redisConnection, int batchSize, int flushTimeout, GloopExecutionContext context) {   	
    	this.redisConnection = redisConnection;
    	this.redisCommands = redisConnection.async();
    	// With auto-flush off, queued commands are not sent until flushCommands runs, so their
    	// futures cannot complete before a flush.
    	redisCommands.setAutoFlushCommands(false);
    	
    	this.batchSize = batchSize;
    	this.flushTimeout = flushTimeout;
    	
    	if (context != null) {
    		context.addCloseable(this);
    	}
    }

    public boolean hasNext() {
        return false;
    }

    public void nextRecord() {
    }

    @Override
    public GloopModel getValue() {
        return value;
    }

	public void setValue(Object value) {
		this.value = (GloopModel) value;
	}
	
	public void append() {
		Object o = value.get("redisValue");
		// The key must be a String or this cast throws; a null key is rejected just below.
		String key = (String) value.get("redisKey");
		
		if (key == null) {
			throw new RuntimeException("RedisOutputCursor has no key value");
		}
		
		// Unwrap nested object wrappers down to the innermost value
		while (o instanceof GloopObjectObject && ((GloopObjectObject)o).getValue() != o) {
			o = ((GloopObjectObject)o).getValue();
		
		}
			
		// Models are stored as compact JSON, other Gloop objects as the string of their value, and
		// any other object through toString.
		if (o instanceof GloopModel) {
			futures.add(redisCommands.set(value.get("redisKey").toString(), ((GloopModel)o).asJson(false, false)));
		} else if (o instanceof GloopObject) {
			if (((GloopObject)o).getValue() != null) {
				futures.add(redisCommands.set(value.get("redisKey").toString(), ((GloopObject)o).getValue().toString()));
			} else  {
				futures.add(redisCommands.set(value.get("redisKey").toString(), null));
			}
		} else if (o == null) {
			futures.add(redisCommands.set(value.get("redisKey").toString(), null));
		} else {
			futures.add(redisCommands.set(value.get("redisKey").toString(), o.toString()));
		}
						
		counter++;
		size++;
		
		// The flush happens only when counter exceeds batchSize, so each batch holds batchSize + 1
		// commands; with batchSize 100, the 101st append flushes.
		if (counter > batchSize) {
	    	redisCommands.flushCommands();

	    	// On timeout this throws before clearing, so the futures and counter are left as they
	    	// were and close later waits on those futures again.
	    	if (!LettuceFutures.awaitAll(flushTimeout, TimeUnit.SECONDS, futures.toArray(new RedisFuture[futures.size()]))) {
	    		throw new RuntimeException("RedisOutputCursor timeout while flushing outstanding commands");
	    	}
	    	futures.clear();
	    	counter = 0;
		}
	}
	
	public long size() {
		return size;
	}
	
	@Override
	public void close() {
		// Flushes only when commands are pending and close has not run before.
		if (counter > 0 && !stopped) {
	    	redisCommands.flushCommands();
	    }
	    
		stopped = true;
		
	    // Waits even after an earlier close, so futures left over from a timed-out wait are
	    // awaited again.
	    if (!futures.isEmpty()) {
	    	if (!LettuceFutures.awaitAll(flushTimeout, TimeUnit.SECONDS, futures.toArray(new RedisFuture[futures.size()]))) {
	    		throw new RuntimeException("RedisOutputCursor timeout while flushing outstanding commands");
	    	}
	    	futures.clear();
	    }
	}
	
	public Iterator iterator() {
		throw new IllegalArgumentException("Cannot iterate over an output cursor");
	}
}
