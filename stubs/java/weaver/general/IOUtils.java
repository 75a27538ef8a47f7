/* Stand-in for the host platform's stream helper: reads a stream to its end. */
package weaver.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.google.common.io.ByteStreams;

public class IOUtils {

	public static byte[] toBytes(InputStream in) {
		try {
			return ByteStreams.toByteArray(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
