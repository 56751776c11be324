/*
 * Walks Redis keys through the parent scan cursor. For each key it also fetches the stored value
 * with a blocking GET, and returns the pair as a model named redisKeyValues with key and value
 * properties.
 */
package io.toro.gloop.redis.cursor;

import io.lettuce.core.KeyScanCursor;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.builder.GloopObjectBuilder;
import io.toro.gloop.object.builder.GloopObjectObjectBuilder;

public class RedisInputCursor extends RedisKeyScanCursor {
	private RedisCommands redisCommands;
	
	public RedisInputCursor(StatefulRedisConnection statefulRedisConnection, KeyScanCursor keyScanCursor, GloopExecutionContext context) {
		super(statefulRedisConnection, keyScanCursor, context);
		
		this.redisCommands = statefulRedisConnection.sync();
	}
	
	@Override
	public Object getValue() {
		Object key = super.getValue();
		// Each getValue call sends a new GET, so reading one record twice queries Redis twice. A
		// key deleted after it was scanned gives a null value.
		Object value = redisCommands.get(key);
		
		return GloopModelBuilder.New("redisKeyValues")
				.properties(new GloopObjectBuilder[] {
						GloopObjectObjectBuilder.New("key").value(key),
						GloopObjectObjectBuilder.New("value").value(value)
						})
				.build();
	}
}
