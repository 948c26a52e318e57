/*
 * Plugs a custom loader into Glide so that images addressed by GlideUrl are downloaded with the
 * app's own HttpRequest class. Glide asks the registered factory for a loader, the loader wraps
 * each URL in a fetcher, and the fetcher opens the request in loadData and closes it in cleanup.
 * Responses outside 2xx and requests cancelled before the status arrived become IOExceptions,
 * which Glide treats as a failed load.
 */
package fi.taltavel.discord;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;

import fi.taltavel.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;

public class DiscofiGlideModule implements com.bumptech.glide.module.GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
	}

	@Override
	public void registerComponents(Context context, Glide registry) {
		// Registers the factory below for GlideUrl models read as InputStream.
		registry.register(com.bumptech.glide.load.model.GlideUrl.class,
			java.io.InputStream.class, new UrlModelLoaderFactory());
	}


	private static class UrlModelLoaderFactory implements com.bumptech.glide.load.model.ModelLoaderFactory<com.bumptech.glide.load.model.GlideUrl, InputStream> {
		@Override
		public void teardown() {
		}

		@Override
		public com.bumptech.glide.load.model.ModelLoader<com.bumptech.glide.load.model.GlideUrl, InputStream> build(Context context,
				com.bumptech.glide.load.model.GenericLoaderFactory multiFactory) {
			return new UrlModelLoader();
		}
	}

	private static class UrlModelLoader implements com.bumptech.glide.load.model.ModelLoader<com.bumptech.glide.load.model.GlideUrl, InputStream> {
		@Override
		public com.bumptech.glide.load.data.DataFetcher<InputStream> getResourceFetcher(com.bumptech.glide.load.model.GlideUrl model, int width, int height) {
			// Width and height are ignored; the full image is fetched from the URL string.
			return new HttpImageFetcher(model.toStringUrl());
		}
	}

	private static class HttpImageFetcher implements com.bumptech.glide.load.data.DataFetcher<InputStream> {
		private final String url;
		private HttpRequest request;
		/**
		 * Written by cancel and read by loadStream, possibly on different threads, hence volatile.
		 */
		private volatile boolean cancelled;

		HttpImageFetcher(String url) {
			this.url = url;
		}

		@Override
		public InputStream loadData(Priority priority) throws Exception {
			return loadStream(priority);
		}

		@Override
		public void cleanup() {
			// The field is cleared before closing, so a second cleanup finds null and does
			// nothing.
			final HttpRequest r = request;
			request = null;
			if (r != null) r.close();
		}

		public InputStream loadStream(Priority priority) throws Exception {
			HttpRequest r = HttpRequest.open("GET", url);
			// Stored before any check can throw, so cleanup can still close it when the status
			// check below fails.
			request = r;

			int status = r.getStatusCode();
			// The flag is checked only once the status has arrived; a cancel during the request
			// still waits for the response, then fails here.
			if (cancelled) throw new IOException("Cancelled");

			// Only 200 to 299 succeed; a 404 becomes "Image request failed with HTTP 404: "
			// followed by the URL.
			if (status < 200 || status >= 300) {
				throw new IOException(
					"Image request failed with HTTP " + status + ": " + url);
			}

			return r.getStream();
		}

		@Override
		public void cancel() {
			cancelled = true;
		}

		@Override
		public String getId() {
			// The URL is Glide's cache key, so one URL is fetched once for every view that shows
			// it.
			return url;
		}
	}
}
