/*
 * Writes one object with Java serialization into an in-memory buffer that is returned to the
 * caller.
 */
package com.BrinoRia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Java对象序列化
 */
public class ObjectSerializer {
	public static ByteArrayOutputStream serialize(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(obj);
		// Closing flushes the remaining buffered data into bos before it is returned.
		out.close();
		return bos;
	}
}
