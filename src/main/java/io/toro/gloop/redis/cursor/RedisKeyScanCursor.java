/*
 * Turns a Lettuce key scan into a Gloop cursor that yields one key at a time. hasNext takes the
 * next key from the current page and fetches further SCAN pages synchronously when the page runs
 * dry; getValue returns that key. The hasNext answer is cached until nextRecord clears it, so
 * callers must alternate hasNext and nextRecord to advance.
 */
package io.toro.gloop.redis.cursor;

import io.lettuce.core.KeyScanCursor;
import io.lettuce.core.api.StatefulRedisConnection;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.AbstractGloopCursor;

public class RedisKeyScanCursor extends AbstractGloopCursor {
	private StatefulRedisConnection statefulRedisConnection;
	private KeyScanCursor keyScanCursor;
	private Object keyObject = null;
	private Boolean hasNext = null;
	
	public RedisKeyScanCursor(StatefulRedisConnection statefulRedisConnection, KeyScanCursor keyScanCursor, GloopExecutionContext context) {
		super(context);
		
		this.statefulRedisConnection = statefulRedisConnection;
		this.keyScanCursor = keyScanCursor;
	}
	
	public boolean hasNext() {
		// Without this cache, a second hasNext call before nextRecord would remove and skip
		// another key.
		if (hasNext == null) {
			hasNext = hasNextInner();
		}
		
		return hasNext;
	}
	
	public boolean hasNextInner() {
		if (!keyScanCursor.getKeys().isEmpty()) {
			// Removing the key from the page's own list means consumed keys are never seen again.
			keyObject = keyScanCursor.getKeys().remove(0);
			
			return true;
		}
		
		if (!keyScanCursor.isFinished()) {
			// Keep scanning until a page with keys arrives or the scan completes
			while (!keyScanCursor.isFinished() && keyScanCursor.getKeys().isEmpty()) {
				keyScanCursor = statefulRedisConnection.sync().scan(keyScanCursor);
			}
			
			// After the loop, either the new page has keys or the scan is finished, in which case
			// the recursive call returns false.
			return hasNextInner();
		}
		
		if (keyScanCursor.isFinished()) {
	    	return false;
	    }
		
		return keyObject != null;
	}
	
	@Override
	public void nextRecord() {
		super.nextRecord();
		hasNext = null;
	}
	
	public Object getValue() {
		return keyObject;
	}
}
