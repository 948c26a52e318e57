package fi.taltavel.discord;

import android.content.Context;

import com.bumptech.glide.e_2;
import com.bumptech.glide.f_2;
import com.bumptech.glide.g_2;

import fi.taltavel.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;

public class DiscofiGlideModule implements com.bumptech.glide.e.a_2 {
	@Override
	public void a(Context context, f_2 builder) {
	}

	@Override
	public void a(Context context, e_2 registry) {
		registry.a(com.bumptech.glide.load.c.d.class,
			java.io.InputStream.class, new UrlModelLoaderFactory());
	}


	private static class UrlModelLoaderFactory implements com.bumptech.glide.load.c.m<com.bumptech.glide.load.c.d, InputStream> {
		@Override
		public void a() {
		}

		@Override
		public com.bumptech.glide.load.c.l<com.bumptech.glide.load.c.d, InputStream> a(Context context,
				com.bumptech.glide.load.c.c_2 multiFactory) {
			return new UrlModelLoader();
		}
	}

	private static class UrlModelLoader implements com.bumptech.glide.load.c.l<com.bumptech.glide.load.c.d, InputStream> {
		@Override
		public com.bumptech.glide.load.a.d<InputStream> a(com.bumptech.glide.load.c.d model, int width, int height) {
			return new HttpImageFetcher(model.b());
		}
	}

	private static class HttpImageFetcher implements com.bumptech.glide.load.a.d<InputStream> {
		private final String url;
		private HttpRequest request;
		private volatile boolean cancelled;

		HttpImageFetcher(String url) {
			this.url = url;
		}

		@Override
		public InputStream a(g_2 priority) throws Exception {
			return loadStream(priority);
		}

		@Override
		public void a() {
			final HttpRequest r = request;
			request = null;
			if (r != null) r.close();
		}

		public InputStream loadStream(g_2 priority) throws Exception {
			HttpRequest r = HttpRequest.open("GET", url);
			request = r;

			int status = r.getStatusCode();
			if (cancelled) throw new IOException("Cancelled");

			if (status < 200 || status >= 300) {
				throw new IOException(
					"Image request failed with HTTP " + status + ": " + url);
			}

			return r.getStream();
		}

		@Override
		public void c() {
			cancelled = true;
		}

		@Override
		public String b() {
			return url;
		}
	}
}
