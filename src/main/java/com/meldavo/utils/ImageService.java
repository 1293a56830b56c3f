/*
 * Loads bitmaps for URLs on a thread pool and reports each result to its listener on the main
 * thread. addImageRequest submits an ImageRequest and stores its Future under the URL.
 * cancelImageRequest drops that entry, and a finished run notifies only while its URL is still in
 * the map. That map is the state shared between callers and worker threads, and every access locks
 * on it. Clients reach the instance through the ServiceBinder returned by onBind.
 */
package com.meldavo.utils;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.meldavo.imagesmanager.ImageServiceListener;
import com.meldavo.service.LoadImageManager;

import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageService extends Service {
	private ServiceBinder binder;
	private ThreadPoolExecutor threadPool;
	private HashMap<String, Future<?>> requests;
	private ImageListenerHandler handler;
	
	@Override
	public void onCreate() {
		super.onCreate();
		binder = new ServiceBinder();
		LinkedBlockingLIFOQueue<Runnable> queue = new LinkedBlockingLIFOQueue<Runnable>();
		// One core thread and at most six; extra idle threads end after 100 ms, and tasks waiting
		// for a thread sit in the given queue.
		threadPool = new ThreadPoolExecutor(1, 6, 100, TimeUnit.MILLISECONDS,
				queue);
		requests = new HashMap<String, Future<?>>();
		// onCreate runs on the main thread, so this handler delivers its messages on the main
		// looper and listeners are called there.
		handler = new ImageListenerHandler();
	}

	@Override
	public void onDestroy() {
		// Interrupts loads that are running and discards queued ones.
		threadPool.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public void addImageRequest(String url, ImageServiceListener listener) {
		try {
			ImageRequest req = new ImageRequest(url, listener);
			// Submitting and setting future under the lock means run, which reads future under the
			// same lock, cannot see it still unset. A second request for the same URL replaces the
			// map entry.
			synchronized (requests) {
				Future<?> request = threadPool.submit(req);
				requests.put(url, request);
				req.future = request;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelImageRequest(String url) {
		synchronized (requests) {
		final Future<?> request = requests.get(url);
		if (request != null) {
			// Passing false lets a load that is already running finish; its result is then dropped
			// because the key is gone. purge removes the cancelled task from the queue if it had
			// not started.
			request.cancel(false);
			requests.remove(url);
			try {
				threadPool.purge();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		}
	}
	
	public class ServiceBinder extends Binder {
		public ImageService getService() {
			return ImageService.this;
		}
	}

	private class ImageRequest implements Runnable {
		private String url;
		private ImageServiceListener listener;
		private Bitmap bitmap;
		private Future<?> future;

		ImageRequest(String url, ImageServiceListener listener) {
			super();
			this.url = url;
			this.listener = listener;
		}

		public ImageServiceListener getListener() {
			return listener;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public void run() {
			try {
				bitmap = LoadImageManager.loadImage(ImageService.this, getUrl(),
						null, 0, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only notify the listener if the request was not cancelled meanwhile. The key is removed
			// only by the request it holds, so a later request for the same URL still notifies.
			synchronized (requests) {
			if (requests.containsKey(url)) {
				if (requests.get(url) == future) {
					requests.remove(url);
				}
				if (bitmap != null) {
					handler.sendMessage(handler.obtainMessage(0, this));
				}
			}
			}
		}
	}

	private static class ImageListenerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (msg.obj != null) {
					final ImageRequest loader = (ImageRequest) msg.obj;
					loader.getListener().onImageDownloaded(loader.getUrl(),
							loader.getBitmap());
				}
			}
		}
	}

}
