package com.galvotec.epos.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue (and image loader) for the whole app, bound to the application context.
 */
public class RequestQueueSingleton {

	private static RequestQueueSingleton mInstance;
	private final Context mContext;
	private final RequestQueue mRequestQueue;
	private final ImageLoader mImageLoader;

	private RequestQueueSingleton(Context context) {
		mContext = context;
		mRequestQueue = Volley.newRequestQueue(context);
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			// Keeps the 20 most recently used bitmaps in memory.
			private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return mCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mCache.put(url, bitmap);
			}
		});
	}

	public static synchronized RequestQueueSingleton getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// A new application object (a new process, or a test) gets a fresh queue.
		if (mInstance == null || mInstance.mContext != appContext) {
			if (mInstance != null) {
				mInstance.mRequestQueue.stop();
			}
			mInstance = new RequestQueueSingleton(appContext);
		}
		return mInstance;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		mRequestQueue.add(req);
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
