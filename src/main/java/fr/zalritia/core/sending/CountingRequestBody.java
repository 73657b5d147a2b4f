/*
 * Wraps another OkHttp request body and passes through its type and length. writeTo routes the
 * bytes through a forwarding sink that counts them and reports the running total and the length to
 * the listener after each write.
 */
package fr.zalritia.core.sending;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Corps de requête qui signale l'avancée de son envoi (octets écrits sur le total).
 */
public class CountingRequestBody extends RequestBody {

	public interface Listener {
		void onRequestProgress(long byteWritten, long totalSize);
	}

	private final RequestBody delegate;
	private final Listener listener;

	public CountingRequestBody(RequestBody delegate, Listener listener) {
		this.delegate = delegate;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return delegate.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return delegate.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		// contentLength() can be -1 when the length is unknown; the listener then receives -1 as
		// the total.
		final long total = contentLength();
		BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
			private long written = 0;

			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				written += byteCount;
				if (listener != null) {
					listener.onRequestProgress(written, total);
				}
			}
		});
		delegate.writeTo(counting);
		// The flush pushes out bytes still held in the wrapping buffer; without it they would
		// never reach the sink or be counted.
		counting.flush();
	}
}
