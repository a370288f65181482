/*
 * Declares reporting a pending error as an IOException and discarding buffered data.
 */
package unnamed;

import java.io.IOException;

public interface Releasable
{
	void maybeThrowError() throws IOException;

	void discardBuffer();
}
