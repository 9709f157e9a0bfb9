// Stand-in for the handset toolkit's resource helper, which no registry serves: C(path) returns the resource's stream or null.
package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MIDPHelper {

	/** The whole resource, buffered so that every read and skip is served in full; null when missing. */
	public static InputStream C(String path) {
		InputStream in = MIDPHelper.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
		if (in == null) {
			return null;
		}
		try (InputStream stream = in) {
			return new ByteArrayInputStream(stream.readAllBytes());
		} catch (IOException e) {
			return null;
		}
	}
}
