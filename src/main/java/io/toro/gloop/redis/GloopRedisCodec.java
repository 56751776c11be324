/*
 * Converts Redis keys to and from UTF-8 strings and values to and from Gloop models stored as
 * compact JSON, so a Lettuce connection built with this codec reads and writes models directly.
 */
package io.toro.gloop.redis;

import io.lettuce.core.codec.RedisCodec;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class GloopRedisCodec implements RedisCodec<String, GloopModel> {
	private Charset charset = Charset.forName("UTF-8");

	@Override
	public String decodeKey(ByteBuffer bytes) {
		return charset.decode(bytes).toString();
	}

	@Override
	public GloopModel decodeValue(ByteBuffer bytes) {
		// Copies exactly the remaining bytes, which moves the buffer's position to its limit, then
		// parses them as JSON; the cast throws if the parsed object is not a model.
		byte[] array = new byte[bytes.remaining()];
		bytes.get(array);
		
		return (GloopModel) GloopObject.fromJson(new ByteArrayInputStream(array));
	}

	@Override
	public ByteBuffer encodeKey(String key) {
		return charset.encode(key);
	}

	@Override
	public ByteBuffer encodeValue(GloopModel model) {
		return charset.encode(model.asJson(false, false));
	}
}
