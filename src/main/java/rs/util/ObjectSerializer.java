package rs.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Java standard object streaming
 */
public class ObjectSerializer {
	public final void writeObject(OutputStream out, Object obj) throws IOException {
		out.write( serialize(obj) );
		out.flush();
	}
	
	public final Object readObject(InputStream in) throws IOException, ClassNotFoundException {
		return new ObjectInputStream(in).readObject();
	}
	
	public final byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream objStream = new ObjectOutputStream(out); 
		objStream.writeObject(obj);
		objStream.flush();
		return out.toByteArray();
	}
	
	public final Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		return new ObjectInputStream(in).readObject();
	}
}
