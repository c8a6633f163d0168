package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static helpers that render views to bitmaps and return them as Base64 text of a JPEG at quality
 * 60. View work runs directly on the main thread, or else through TouchTestHelper.runOnUiThread,
 * and the result holder is read as soon as that call returns.
 */
public abstract class TTAbstractScreenShot {
	/**
	 * A window layer drawn over the root view: its bitmap, its position and its layout params.
	 * drawWindowLayer may overwrite location in place.
	 */
	static class TTBitmapDataHolder {
		Bitmap bitmap;
		int[] location;
		WindowManager.LayoutParams layoutParams;

		public TTBitmapDataHolder(Bitmap bitmap, int[] location, WindowManager.LayoutParams lp) {
			this.bitmap = bitmap;
			this.location = location;
			this.layoutParams = lp;
		}
	}

	/**
	 *
	 * TTResultHolder holds image, string, or error when the operation fails
	 *
	 */
	public static class TTResultHolder {
		/**
		 * The fields are volatile because runnables on the UI or GL thread write them and the
		 * calling thread reads them afterwards.
		 */
		public volatile Bitmap image;
		public volatile String string;
		public volatile Exception exception;
		public volatile PointF point;
		public volatile float floatValue;

		public TTResultHolder() {
		}
	}

	/**
	 * Together with RETRY_DELAY_MS this allows up to 20 waits of 100 ms, about 2 seconds, before
	 * the capture is attempted anyway.
	 */
	private static final int MAX_RETRIES = 20;
	private static final int RETRY_DELAY_MS = 100;

	private static final int RESERVED_FLAGS = 0x1810100;

	/**
	 * Top of the visible display frame from the last cropped root capture. The cropped bitmap
	 * starts at that row, so screen y must be shifted by it, e.g. top 63 and y 200 give row 137.
	 */
	private static int visibleTop = 0;

	/**
	 * A missing getCurrentActivityRootView is fatal. Any other reflection failure is logged and
	 * yields null.
	 */
	static View findRootView() {
		View rootView = null;

		try {
			Method m = Class.forName(
					"com.dalnonex.android.touchtest.TTScreenShot").getDeclaredMethod(
					"getCurrentActivityRootView");
			rootView = (View) m.invoke(null);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new RuntimeException(
					"getCurrentActivityRootView() method must be implemented!");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rootView;
	}

	/**
	 * Page bounds are scaled by the WebView scale and shifted by scroll to get view pixels. For
	 * example, x 50, scale 2 and scrollX 30 give 70. Returns null when the locator script gives no
	 * result or the element cannot be captured.
	 */
	public static String screenshotWebView(final WebView view, final String locator) {

		final TTResultHolder result = new TTResultHolder();
		Runnable locatorRunnable = new Runnable() {
			@Override
			public void run() {
				result.string = TTAUTJavaScriptEvaluator.getInstance().execute(view,
						"javascript:window.TouchTestLocator.inspectWithLocator("
								+ JSONObject.quote(locator) + ");");
				TTLog.log("holder.string=" + result.string);
				if (result.string != null) {
					float scale = view.getScale();
					try {
						JSONObject bounds = new JSONObject(new JSONTokener(result.string));
						float x = (float) (bounds.getDouble("x") * scale) - view.getScrollX();
						float y = (float) (bounds.getDouble("y") * scale) - view.getScrollY();
						float h = (float) (bounds.getDouble("h") * scale);
						float w = (float) (scale * bounds.getDouble("w"));
						result.string = TTAbstractScreenShot.screenshotWebView(view, (int) x, (int) y,
								(int) w, (int) h);
					} catch (Exception e) {
						// the bounds are no screenshot
						result.string = null;
						TTLog.log("Caught Exception: ", e);
					}
				} else {
					TTLog.log("No result from TouchTestLocator");
				}
			}
		};

		if (Looper.myLooper() == Looper.getMainLooper()) {
			locatorRunnable.run();
		} else {
			try {
				TouchTestHelper.runOnUiThread(locatorRunnable);
			} catch (Exception e) {
				result.exception = e;
			}
		}

		if (result.exception != null) {
			TTLog.log("Caught Exception: ", result.exception);
		}

		return result.string;
	}

	/**
	 * The crop box is in WebView pixels. Both the full and the cropped bitmap are recycled once
	 * the JPEG bytes are in the stream.
	 */
	public static String screenshotWebView(final WebView webView,
			final int x, final int y, final int w, final int h) throws Exception {
		enableScreenCaptureFlag();
		Bitmap resizedBitmap = null;
		Bitmap bitmap = null;
		ByteArrayOutputStream encodedImage = new ByteArrayOutputStream();

		bitmap = TTAbstractScreenShot.drawViewToBitmap(webView); // draw
		resizedBitmap = cropBitmap(bitmap, x, y, w, h);

		resetEnabledScreenCaptureFlag();

		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, encodedImage);
		resizedBitmap.recycle();

		bitmap.recycle();

		return Base64.encodeToString(encodedImage.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * The box is in screen coordinates; y is mapped into the root capture, which was cropped at
	 * visibleTop.
	 */
	public static String screenshot(final int x, final int y, final int w, final int h)
			throws Exception {
		enableScreenCaptureFlag();
		Bitmap resizedBitmap = null;
		Bitmap bitmap = null;
		ByteArrayOutputStream encodedImage = new ByteArrayOutputStream();

		bitmap = captureRootViewBitmap();

		resizedBitmap = cropBitmap(bitmap, x, y - visibleTop, w, h);

		resetEnabledScreenCaptureFlag();

		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, encodedImage);

		bitmap.recycle();
		resizedBitmap.recycle();

		return Base64.encodeToString(encodedImage.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * TextureView content is tried first, then a GL read for GLSurfaceView, then a plain draw. If
	 * no bitmap is produced, the stream stays empty. A failure from the UI thread is rethrown
	 * here.
	 */
	public static String screenshot(final View view) throws Exception {
		enableScreenCaptureFlag();
		final ByteArrayOutputStream encodedImage = new ByteArrayOutputStream();
		final TTResultHolder holder = new TTResultHolder();
		Runnable captureViewRunnable = new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// The check is by class name through TTClassHelper rather than instanceof.
					if (TTClassHelper.isInstance(view, "android.view.TextureView")) {
						bitmap = captureTextureView(view);
					}
					if (view instanceof GLSurfaceView) {
						bitmap = captureGLSurfaceView((GLSurfaceView) view);
					}
					if (bitmap == null) {
						bitmap = TTAbstractScreenShot.drawViewToBitmap(view);
					}
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 60, encodedImage);
					}
				} catch (Exception e) {
					holder.exception = e;
				} finally {
					if (bitmap != null) {
						// Compression has already copied the pixels into the stream, so the cache
						// and bitmap can be released here.
						view.destroyDrawingCache();
						bitmap.recycle();
					}
				}
			}
		};

		if (Looper.myLooper() == Looper.getMainLooper()) {
			captureViewRunnable.run();
		} else {
			TouchTestHelper.runOnUiThread(captureViewRunnable);
		}
		if (holder.exception != null) {
			throw holder.exception;
		}

		resetEnabledScreenCaptureFlag();

		return Base64.encodeToString(encodedImage.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Reads the content of a TextureView through reflection.
	 *
	 * @param view
	 * @return the view's bitmap, or null if getBitmap is not available
	 */
	private static Bitmap captureTextureView(View view) throws IllegalAccessException,
			InvocationTargetException {
		// Looked up by reflection, so null is returned when getBitmap is not available.
		Bitmap bitmap = null;
		Method getBitmap = TTClassHelper.getDeclaredMethodOrNull("android.view.TextureView",
				"getBitmap", new Class[] {});
		if (getBitmap != null) {
			TTLog.debug("Capturing TextureView content");
			bitmap = (Bitmap) getBitmap.invoke(view, new Object[] {});
		}
		return bitmap;
	}

	/**
	 * Reads the GLSurfaceView content from the GLES2 buffer on the GL thread, or gives null when
	 * it cannot be read.
	 */
	private static Bitmap captureGLSurfaceView(final GLSurfaceView view) throws InterruptedException {
		final TTResultHolder holder = new TTResultHolder();
		TTLog.debug("Capturing GLSurfaceView content");
		final CountDownLatch latch = new CountDownLatch(1);
		Runnable reader = new Runnable() {
			@Override
			public void run() {
				try {
					TTLog.debug("Rasterize...");
					int w = view.getWidth();
					int h = view.getHeight();
					IntBuffer buffer = IntBuffer.allocate(w * h * 4);
					IntBuffer flippedBuffer = IntBuffer.allocate(w * h * 4);
					int[] pixels = buffer.array();
					int[] flipped = flippedBuffer.array();
					int colorA = 0;
					int colorB = 0;
					int x, y;
					GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
					// flip vertically and swap red and blue
					for (int i = 0; i < h; i++) {
						for (int j = 0; j < w; j++) {
							// GL returns rows bottom-up, so output row i takes source row h-1-i.
							y = h - 1 - i;
							x = j;
							colorA = pixels[y * w + x];
							// Swaps bits 0-7 with bits 16-23 and keeps alpha and green through mask
							// 0xFF00FF00. For example, 0xFF0000AA becomes 0xFFAA0000.
							colorB = ((colorA & 0xFF) << 16) | ((colorA >> 16) & 0xFF);
							flipped[i * w + j] = (colorA & 0xFF00FF00) | colorB;
						}
					}
					holder.image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					holder.image.setPixels(flipped, 0, w, 0, 0, w, h);
					TTLog.debug("Rasterize done");
				} catch (RuntimeException e) {
					// e.g. a zero-sized view; the caller then draws the view instead
					TTLog.log("Cannot read GLSurfaceView content", e);
				} finally {
					// Counted down after holder.image is set, or after a failure, so the waiting
					// caller neither misses the image nor waits forever.
					latch.countDown();
				}
			}
		};
		view.queueEvent(reader);
		latch.await();

		return holder.image;
	}

	public static void enableScreenCaptureFlag() throws Exception {
	}

	public static void resetEnabledScreenCaptureFlag() throws Exception {
	}

	public static String screenshot() throws Exception {
		ByteArrayOutputStream encodedImage = new ByteArrayOutputStream();
		Bitmap bitmap = null;

		enableScreenCaptureFlag();
		bitmap = captureRootViewBitmap();
		resetEnabledScreenCaptureFlag();

		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, encodedImage);
		bitmap.recycle();

		return Base64.encodeToString(encodedImage.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Waits for a drawable root view, then captures it cropped to the visible area and paints any
	 * dialog or popup windows reported by TTScreenShot.getTopDialog over it.
	 */
	private static Bitmap captureRootViewBitmap() throws Exception {
		final TTResultHolder holder = new TTResultHolder();
		int tries = 0;
		findRootView();
		while (true) {
			final View view = findRootView();
			// after the last retry the capture is attempted anyway
			if ((view == null || drawViewToBitmap(view) == null) && tries < MAX_RETRIES) {
				tries++;
				try {
					TTLog.log("Retry (#" + tries + ") taking screenshot, root view is "
							+ (view == null ? "null" : "not ready") + "...");
					Thread.sleep(RETRY_DELAY_MS);
				} catch (InterruptedException e) {
				}

				continue;
			}

			Runnable screenShotRunnable = new Runnable() {
				@Override
				public void run() {
					ArrayList<View> rootViewList = new ArrayList<View>();
					Stack<TTBitmapDataHolder> dataHolderStack = new Stack<TTBitmapDataHolder>();
					try {
						holder.image = captureViewBitmap(view, true);
						rootViewList.add(view);
						/*
						 * checks if a popup or dialog is active
						 */
						Class<?> clazz = Class.forName("com.dalnonex.android.touchtest.TTScreenShot");
						try {
							Method m = clazz.getDeclaredMethod("getTopDialog", rootViewList.getClass(),
									dataHolderStack.getClass());
							// getTopDialog adds extra roots to rootViewList and their bitmaps to
							// dataHolderStack. A missing method just means no layers are added.
							m.invoke(null, rootViewList, dataHolderStack);

						} catch (NoSuchMethodException e) {
						}

						/*
						 * when we catch a popup or multiple windows we should draw those because they
						 * are not a part of the activity root view bitmap.
						 */
						if (dataHolderStack.size() > 0) {
							Canvas canvas = new Canvas(holder.image);
							// A Stack iterates from the first pushed element, so later-pushed
							// layers are painted over earlier ones.
							for (TTBitmapDataHolder dataHolder : dataHolderStack) {
								if (dataHolder.bitmap != null) {
									drawWindowLayer(canvas, dataHolder);
								}
							}
							canvas.save();
						}

					} catch (Exception e) {
						holder.exception = e;
					} finally {
						// Runs even on failure. It releases drawing caches and layer bitmaps;
						// holder.image is returned to the caller, not recycled.
						Iterator<View> iterator = rootViewList.iterator();
						while (iterator.hasNext()) {
							View view = iterator.next();
							view.destroyDrawingCache();
						}
						Iterator<TTBitmapDataHolder> dataHolderIterator = dataHolderStack.iterator();
						while (dataHolderIterator.hasNext()) {
							TTBitmapDataHolder dataHolder = dataHolderIterator.next();
							if (dataHolder.bitmap != null) {
								dataHolder.bitmap.recycle();
							}
						}
					}
				}
			};

			if (Looper.myLooper() == Looper.getMainLooper()) {
				screenShotRunnable.run();
			} else {
				TouchTestHelper.runOnUiThread(screenShotRunnable);
			}
			if (holder.exception != null) {
				throw holder.exception;
			}
			return holder.image;
		}
	}

	/**
	 * Draws the view to a bitmap, optionally cropped to the visible display frame.
	 *
	 * @param view
	 * @param croppedToVisibleArea
	 * @throws IllegalArgumentException
	 *             if unsuccessful
	 */
	static Bitmap captureViewBitmap(final View view, boolean croppedToVisibleArea) {

		Bitmap bitmap = null;
		Bitmap cropped = null;
		try {
			bitmap = drawViewToBitmap(view);
			if (croppedToVisibleArea) {
				Activity activity = TouchTestCache.getInstance().getActivity();

				while (activity.getParent() != null) {
					activity = activity.getParent();
				}

				Rect frame = new Rect();
				view.getWindowVisibleDisplayFrame(frame);

				visibleTop = frame.top;
				int width = activity.getWindowManager().getDefaultDisplay().getWidth();
				int height = activity.getWindowManager().getDefaultDisplay().getHeight();

				// do not crop beyond the bitmap's height
				if (height > bitmap.getHeight()) {
					height = bitmap.getHeight();
				}

				// For example, display 1080x1920, bitmap 1776 tall and top 63 give a crop from row
				// 63 that is 1713 rows high. A crop of the whole bitmap may be the bitmap itself,
				// which is then kept.
				return cropped = cropBitmap(bitmap, 0, visibleTop, width, height - visibleTop);
			}
		} finally {
			if (croppedToVisibleArea && bitmap != null && bitmap != cropped) {
				bitmap.recycle();
			}
		}

		return bitmap;
	}

	/**
	 * Draws the view directly when running on the UI thread, otherwise collects its bitmap on
	 * the UI thread.
	 *
	 * @param view
	 * @return the view's bitmap if successful, otherwise null
	 * @throws TouchTestDriverCommonException
	 *             if the bitmap cannot be collected on the UI thread
	 */
	protected static Bitmap drawViewToBitmap(final View view) {
		Bitmap bitmap = null;

		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				bitmap = createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				view.draw(canvas);
			} catch (IllegalArgumentException e) {
				TTLog.log("Cannot get view's bitmap", e);
			}
		} else {
			// The final set lets the runnable hand its result back to this thread.
			final Set<Bitmap> bitmapSet = new HashSet<Bitmap>();
			Runnable bitmapRunnable = new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = view.getDrawingCache();
					if (bitmap != null) {
						bitmapSet.add(bitmap);
					}
				}
			};

			try {
				TouchTestHelper.runOnUiThread(bitmapRunnable);
				if (bitmapSet.size() == 1) {
					bitmap = bitmapSet.iterator().next();
				}
			} catch (TouchTestDriverCommonException e) {
				throw e;
			} catch (Exception e) {
				TTLog.log("Cannot get view's bitmap", e);
				throw new TouchTestDriverCommonException(
						TouchTestDriverCommonException.c_strCannotCaptureScreenshot, e.toString());
			}
		}

		return bitmap;
	}

	/**
	 * @param bitmap
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @return null if not successful
	 * @throws TouchTestDriverCommonException
	 *             if cropping the screenshot runs out of memory
	 */
	private static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int w, int h) {
		Bitmap newBitmap = null;
		logMemoryUsage("before");
		try {
			System.gc(); // Make sure unused screenshots are cleared from memory
			newBitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
			if (newBitmap == null) {
				TTLog.log("Unable to take screenshot, cannot create a bitmap");
			}

		} catch (OutOfMemoryError e) {
			TTLog.log("Unable to take screenshot, lacking of memory");
			throw new TouchTestDriverCommonException(
					TouchTestDriverCommonException.c_strNotEnoughMemoryAvailableForScreenshot);
		} finally {
			logMemoryUsage("after");
		}

		return newBitmap;
	}

	private static void logMemoryUsage(String where) {
		final long free = Runtime.getRuntime().freeMemory() / 1024;
		final long total = Runtime.getRuntime().totalMemory() / 1024;
		final long max = Runtime.getRuntime().maxMemory() / 1024;

		TTLog.log(where + " used: " + (total - free) + "KB free: " + free + "KB, total: " + total
				+ "KB, max: " + max + "KB");
	}

	/**
	 *
	 * @param width
	 * @param height
	 * @param config
	 * @return null of not successful
	 * @throws TouchTestDriverCommonException
	 *             if creating the screenshot runs out of memory
	 */
	private static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
		Bitmap newBitmap = null;
		logMemoryUsage("before");
		try {
			System.gc(); // Make sure unused screenshots are cleared from memory
			newBitmap = Bitmap.createBitmap(width, height, config);
			if (newBitmap == null) {
				TTLog.log("Unable to take screenshot, cannot create a bitmap");
			}

		} catch (OutOfMemoryError e) {
			TTLog.log("Unable to take screenshot, lacking of memory");
			throw new TouchTestDriverCommonException(
					TouchTestDriverCommonException.c_strNotEnoughMemoryAvailableForScreenshot);
		} finally {
			logMemoryUsage("after");
		}

		return newBitmap;
	}

	/**
	 * CENTER gravity overrides the stored location, e.g. canvas 1080 wide and bitmap 800 give x
	 * 140.
	 */
	static void drawWindowLayer(Canvas canvas, TTBitmapDataHolder dataHolder) {
		if (dataHolder.layoutParams != null) {
			if (dataHolder.layoutParams.gravity == Gravity.CENTER) {
				dataHolder.location[0] = (canvas.getWidth() - dataHolder.bitmap.getWidth()) / 2;
				dataHolder.location[1] = (canvas.getHeight() - dataHolder.bitmap.getHeight()) / 2;
			}
			/**
			 * approximate the color of background.
			 */
			if ((dataHolder.layoutParams.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				// dimAmount 0..1 becomes the alpha of a black fill over the whole canvas, e.g. 0.6
				// gives 153. It is drawn before the window bitmap so only the layers below are
				// darkened.
				float dimAmount = dataHolder.layoutParams.dimAmount * 255;
				Paint paint = new Paint();
				paint.setDither(true);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				paint.setARGB((int) dimAmount, 0, 0, 0);
				Path pt = new Path();
				pt.setFillType(Path.FillType.WINDING);
				pt.moveTo(0, 0);
				pt.lineTo(0, canvas.getHeight());
				pt.lineTo(canvas.getWidth(), canvas.getHeight());
				pt.lineTo(canvas.getWidth(), 0);
				pt.close();
				canvas.drawPath(pt, paint);
			}
		}
		canvas.drawBitmap(dataHolder.bitmap, dataHolder.location[0], dataHolder.location[1], null);
	}

}
