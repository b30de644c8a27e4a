/*
 * Loads images from URLs without blocking the caller. A lookup first checks a process-wide memory
 * cache keyed by URL; on a miss it downloads and decodes the image on a shared three-thread pool,
 * caches it, and delivers it on the main thread. showImageAsyn adds ImageView handling on top of
 * loadImageAsyn, using the view's tag so a recycled view only shows the image it last asked for.
 * The cache, pool and handler are static, so all instances share them.
 */
package wsdl.mimi.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载网络图片：后台线程下载，内存缓存，主线程回调
 */
public class AsynImageLoader {

	/**
	 * The budget is one eighth of the maximum heap, measured in bytes through sizeOf. With a 64 MB
	 * heap it holds about 8 MB of bitmaps and evicts the least recently used ones beyond that.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Size in bytes is row bytes times height. For example, a 100x100 ARGB_8888 bitmap has
			// 400 row bytes, so it counts as 40000 bytes.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	/**
	 * At most three downloads run at once across all loaders; further tasks wait in the pool's
	 * queue.
	 */
	private static final ExecutorService pool = Executors.newFixedThreadPool(3);
	private static final Handler handler = new Handler(Looper.getMainLooper());

	// 图片缩小的倍数，小于等于1时不缩小
	private int inSampleSize = 1;

	public AsynImageLoader(Context context) {
	}

	public void setInSampleSize(int inSampleSize) {
		this.inSampleSize = inSampleSize;
	}

	/**
	 * 先显示默认图片，加载完成后显示网络图片。view以url为tag，列表复用时不会显示错位的图片
	 */
	public void showImageAsyn(final ImageView imageView, final String url, int resId) {
		// The tag is set before the cache lookup, so even a cache hit replaces any older pending
		// URL on this view.
		imageView.setTag(url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// The placeholder shows until the download finishes; if it fails, the placeholder stays
		// because no callback comes.
		imageView.setImageResource(resId);
		loadImageAsyn(url, new ImageCallback() {
			@Override
			public void loadImage(String path, Bitmap bitmap) {
				// Runs on the main thread. If the view has since been tagged with another URL,
				// this result is dropped.
				if (path.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * 缓存中有图片时直接回调；加载失败时不回调
	 */
	public void loadImageAsyn(final String url, final ImageCallback callback) {
		// The key is the URL only, so the same URL requested with different sample sizes shares
		// one cached bitmap. On a hit, the callback runs at once on the calling thread.
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			callback.loadImage(url, bitmap);
			return;
		}
		// Copied at submit time, so a later setInSampleSize call does not change a task that is
		// already queued.
		final int sampleSize = inSampleSize;
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url, sampleSize);
				// A failed download leaves the cache untouched and never calls back, so callers
				// get no failure signal.
				if (bitmap == null) {
					return;
				}
				// Cached from the worker thread; LruCache synchronises its own operations.
				cache.put(url, bitmap);
				// The result is posted to the main looper so the callback can touch views.
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.loadImage(url, bitmap);
					}
				});
			}
		});
	}

	private static Bitmap download(String url, int sampleSize) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200, such as a redirect or 404, is treated as failure and
			// returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Values of 0 or below become 1, meaning full size; 2 halves each dimension, so a
			// 1000x800 image decodes to 500x400.
			options.inSampleSize = Math.max(sampleSize, 1);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Disconnects on every path, including the early return and the exception path.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public interface ImageCallback {
		void loadImage(String path, Bitmap bitmap);
	}
}
