/*
 * Exposes one camera output stream to JavaScript. initBuffer builds an ImageReader or a preview
 * surface and publishes it in the surface field. Reader images arrive on a background
 * HandlerThread and, when pairing is on, wait in mImages until a CaptureResult with the same
 * sensor timestamp arrives. Ready frames queue in mPairedImages, go to every processor and the
 * image callback, and JavaScript takes them with getNextFrame or getLatestFrame. All list work
 * happens under the stream's lock. A latch sized by mUsedCount lets await block until each
 * expected frame is processed.
 */
package com.sec.factory.cameralyzer.module;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.sec.factory.cameralyzer.Log;
import com.sec.factory.cameralyzer.view.AutoFitTextureView;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Stream extends Module {
	public static final String FORMAT_JPEG = "jpg";
	public static final String FORMAT_RAW = "raw";
	public static final String FORMAT_DEPTH = "depth";
	public static final String FORMAT_YUV = "yuv";
	public static final String FORMAT_RECORDER = "rec";
	public static final String FORMAT_PREVIEW = "preview";
	public static final String FORMAT_GL_SURFACE = "gl";
	/**
	 * Sent as the callback data so JavaScript can tell which stream fired.
	 */
	public int mStreamNo = 0;
	public static final int STREAM_OPTION_PREVIEW = 0x01;
	public static final int STREAM_OPTION_PICTURE = 0x02;
	public Size size;
	public Surface surface;
	JsCallback mCallback;
	protected String mFormat = "";
	protected Handler mBackgroundHandler = null;
	protected HandlerThread mBackgroundThread = null;
	/**
	 * Frames still waiting for their capture result; used only while pairing is on.
	 */
	ArrayList<Frame> mImages = new ArrayList<>();
	/**
	 * Frames ready for JavaScript, oldest first.
	 */
	ArrayList<Frame> mPairedImages = new ArrayList<>();
	int mStreamOption = 0x02;
	/**
	 * Capture results still waiting for their frame, oldest first.
	 */
	ArrayList<CaptureResult> mResultList = new ArrayList<>();
	/**
	 * Expected frame count; it sizes the latch and the await timeout.
	 */
	int mUsedCount = 0;
	// changed from JavaScript while the background thread walks it
	CopyOnWriteArrayList<Processor> mProcessors = new CopyOnWriteArrayList<Processor>();
	boolean mAutoRemove = false;
	private String TAG = "CZR/Stream";
	private AutoFitTextureView mPreview = null;
	private ImageReader imageReader = null;
	private MediaRecorder mediaRecorder = null;
	private CameraCharacteristics mCC = null;
	private JsCallback mOnCaptured = null;
	private JsCallback mOnResult = null;
	private boolean mNeedPairing = false;
	private CountDownLatch mLatch;

	/**
	 * The thread starts here so the handler exists before initBuffer registers the reader
	 * listener; mStreamOption is still 0x02, so the thread is named "ImageReader_2".
	 */
	public Stream(Context context, String additionalName) {
		super(context, additionalName);
		startBackgroundThread();
	}

	@JavascriptInterface
	public void getMeta() {
	}
	
	@JavascriptInterface
	public void enablePairing(boolean pairing) {
		mNeedPairing = pairing;
	}

	@JavascriptInterface
	public void addProcessor(Processor processor) {
		Log.d(TAG, "addProcessor: ");
		mProcessors.add(processor);
	}


	@JavascriptInterface
	public void removeProcessor(Processor processor) {
		mProcessors.remove(processor);
	}

	/**
	 * The result callback fires for every result, even with pairing off; results are only queued
	 * when pairing is on.
	 */
	public void addResult(CaptureResult result) {
		if (mOnResult != null) {
			mOnResult.data = "" + mStreamNo;
			postCallback(mOnResult);
		}
		if (!mNeedPairing) return;
		// Locks the stream, as the image listener and the frame getters do, so result pairing,
		// frame pairing and JavaScript never touch the lists at the same time.
		synchronized (this) {
			if (pairing(result)) {
				processCapturedImage();
			}
		}
	}

	@JavascriptInterface
	public void setAutoRemove(boolean autoRemove) {
		mAutoRemove = autoRemove;
	}

	public void startLatch() {
		Log.d(TAG, "setLatch:");
		// Create this before frames arrive: each processed frame counts down once, so mUsedCount
		// frames release await.
		mLatch = new CountDownLatch(mUsedCount);
	}

	public void await() {
		Log.d(TAG, "await: ");
		try {
			if (mUsedCount > 0) {
				// The timeout is 3 seconds per expected frame plus 1; with 2 uses that is 7
				// seconds. The return value is ignored, so a timeout looks the same as success. If
				// mUsedCount is above zero, startLatch must have run first.
				mLatch.await(mUsedCount * 3 + 1, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Cleared so later frames no longer count down.
		mLatch = null;
	}

	@JavascriptInterface
	public void setCallback(String function) {
		mCallback = makeCallback(function);
	}

	@JavascriptInterface
	public String getFormat() {
		return mFormat;
	}

	@JavascriptInterface
	public int getStreamOption() {
		return mStreamOption;
	}

	@JavascriptInterface
	public boolean isPairingEnabled() {
		return mNeedPairing;
	}

	@JavascriptInterface
	public void setStreamOption(int option) {
		mStreamOption = option;
	}

	@JavascriptInterface
	public void initBuffer(String format, int width, int height) {
		Log.d(TAG, "initBuffer: ");
		// Small buffers get 30 images and larger ones 5: 640x480 is 307200 pixels and gets 30,
		// while 1920x1080 gets 5.
		int maxImages = 5;
		if (width * height <= 640 * 480) {
			maxImages = 30;
		}

		mFormat = format;
		// Formats other than these five, such as rec or gl, only set mFormat and create no
		// surface.
		switch (format) {
			case FORMAT_YUV:
			case FORMAT_JPEG:
			case FORMAT_DEPTH:
			case FORMAT_RAW:
				configureImageReader(width, height, format, maxImages);
				break;
			case FORMAT_PREVIEW:
				configurePreview(width, height, mCC);
				configurePreview(width, height, mCC);
				// A preview stream is a preview surface, not a picture output.
				mStreamOption = STREAM_OPTION_PREVIEW;
				break;
		}
	}

	public void setCamera(Camera camera) {
		// Read by configurePreview for the sensor orientation and by pairing for frame metadata,
		// so call it before initBuffer.
		mCC = camera.getCharacteristics();
	}

	@Override
	public void release() {
		if (imageReader != null) {
			imageReader.close();
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}
		// The thread stops last, after the reader that posts to it is closed.
		stopBackgroundThread();
	}

	@JavascriptInterface
	public void setImageCallback(String function) {
		mOnCaptured = makeCallback(function);
	}

	@JavascriptInterface
	public void setResultCallback(String function) {
		mOnResult = makeCallback(function);
	}

	public void setPreview(AutoFitTextureView view) {
		mPreview = view;
	}

	public void increaseUsedCount() {
		// Preview frames never pass through the reader and never count down, so they are not
		// counted.
		if (!FORMAT_PREVIEW.equals(mFormat)) {
			mUsedCount++;
		}
	}

	public void resetUsedCount() {
		mUsedCount = 0;
	}

	public void setStreamNo(int streamNo) {
		mStreamNo = streamNo;
	}

	@JavascriptInterface
	public synchronized boolean hasNextFrame() {
		return mPairedImages.size() > 0;
	}

	@JavascriptInterface
	public synchronized Frame getLatestFrame() {
		// Closes every queued frame but the newest; with 3 queued, 2 are closed and the third is
		// returned. An empty queue gives null.
		for (int j = 0, m = mPairedImages.size(); j < m - 1; j++) {
			mPairedImages.remove(0).close();
		}
		if (mPairedImages.size() > 0) {
			return mPairedImages.remove(0);
		} else {
			return null;
		}
	}

	@JavascriptInterface
	public synchronized Frame getNextFrame() {
		// Takes the oldest frame; on an empty queue remove(0) throws, so check hasNextFrame first.
		Frame img = mPairedImages.remove(0);
		Log.i(TAG, "getNextImage: " + img.getImage().getWidth() + " x " + img.getImage().getHeight
				());
		return img;
	}

	public void startBackgroundThread() {
		// Quits any earlier thread so only one looper serves this stream.
		if (mBackgroundThread != null) {
			mBackgroundThread.quit();
		}
		Log.d(TAG, "startBackgroundThread: EEE");

		mBackgroundThread = new HandlerThread("ImageReader_" + mStreamOption);
		mBackgroundThread.setPriority(Thread.MAX_PRIORITY);

		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
		Log.d(TAG, "startBackgroundThread: XXX");
	}


	public void stopBackgroundThread() {
		if (mBackgroundThread == null) return;
		Log.d(TAG, "stopBackgroundThread: E");

		try {
			mBackgroundThread.quitSafely();
			// Waits at most 50 ms; the fields are cleared only if join is not interrupted.
			mBackgroundThread.join(50);
			mBackgroundThread = null;
			mBackgroundHandler = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "e : " + e.getMessage());
		}
		Log.d(TAG, "stopBackgroundThread: X");

	}

	private void configureImageReader(int width, int height, String format, int maxImages) {
		Log.i(TAG, "configureImageReader: E");

		imageReader = ImageReader.newInstance(width, height,
				toFormatNumber(format), maxImages);
		imageReader.setOnImageAvailableListener(reader -> {
			Log.d(TAG, "onImageAvailable: ");
			// The image is taken before locking, so the reader's buffer is freed from the queue at
			// once.
			Image img = reader.acquireNextImage();
			synchronized (Stream.this) {
				Frame frame = new Frame("Frame" + mStreamNo, img);
				frame.setFormat(mFormat);
				// Drop frames before the reader runs out of buffers
				if (mImages.size() + mPairedImages.size() >= reader.getMaxImages() - 1) {
					Log.w(TAG, "onImageAvailable: MAX IMAGE REACHED!!!");
					if (mPairedImages.size() > 2) {
						mPairedImages.remove(mPairedImages.size() - 1).close();
						mPairedImages.remove(mPairedImages.size() - 1).close();
					} else {
						mImages.remove(mImages.size() - 1).close();
						mImages.remove(mImages.size() - 1).close();
					}
				}
				// With pairing on, a frame is processed only once a matching result is found;
				// otherwise it is ready at once.
				if (mNeedPairing) {
					if (pairing(frame)) {
						processCapturedImage();
					}
				} else {
					Log.d(TAG, "configureImageReader: add to paired");
					mPairedImages.add(frame);
					processCapturedImage();
				}

			}
		}, mBackgroundHandler);

		// Published for whatever configures the capture session to target.
		surface = imageReader.getSurface();
		Log.i(TAG, "configureImageReader: X" + surface);
	}

	private void configurePreview(final int width, final int height, final CameraCharacteristics cc) {
		final CountDownLatch latch = new CountDownLatch(1);
		// The view is changed on its own thread; this thread waits up to 2 seconds, and on timeout
		// surface may still be unset.
		mPreview.post(new Runnable() {
			@Override
			public void run() {
				WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				// The rotation is in quarter turns (Surface.ROTATION_0..ROTATION_270); the sensor
				// orientation defaults to 90 when no characteristics are set.
				int rotation = wm.getDefaultDisplay().getRotation();
				int sensorOrientation = 90;
				if (cc != null) {
					sensorOrientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
				}
				Log.e(TAG, "Display rotation is " + rotation + " " + sensorOrientation + " " + width + " " + height);

				mPreview.setPreviewSize(new Size(width, height));
				mPreview.configureTransform(width, height, rotation);
				SurfaceTexture surfaceTexture = mPreview.getSurfaceTexture();
				// Makes the texture's buffers match the requested stream size.
				surfaceTexture.setDefaultBufferSize(width, height);
				surface = new Surface(surfaceTexture);
				latch.countDown();
			}
		});
		try {
			latch.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "setUpPreview: X");

	}

	private boolean pairing(Frame frame) {
		mImages.add(frame);
		return pairing();
	}

	// Matches frames to capture results by sensor timestamp
	private boolean pairing() {
		if (mImages.size() == 0 || mResultList.size() == 0) return false;
		for(Frame image : mImages) {
			while (mResultList.size() > 0) {
				CaptureResult result = mResultList.get(0);
				if (result.get(CaptureResult.SENSOR_TIMESTAMP) < image.mImage.getTimestamp()) {
					mResultList.remove(result);
				} else if (result.get(CaptureResult.SENSOR_TIMESTAMP) == image.mImage.getTimestamp()) {
					mResultList.remove(result);
					image.setMeta(result, mCC);
					Log.d(TAG, "pairing: add to paired");
					// Removing inside the for-each is fine only because the method returns right
					// after.
					mImages.remove(image);
					mPairedImages.add(image);
					return true;
				} else {
					Log.e(TAG, "pairing: something wring while image-meta pairing");
					break;
				}
			}
		}
		return false;
	}

	private boolean pairing(CaptureResult result) {
		mResultList.add(result);
		return pairing();
	}

	private void processCapturedImage() {
		// The newest paired frame, the one just added, is handed to processors and callbacks; with
		// a callback set the frames stay queued for JavaScript to take.
		Frame frame = mPairedImages.get(mPairedImages.size() - 1);
		// The get above throws on an empty list, so this check only skips a null entry.
		if (frame == null) return;
		for (Processor processor : mProcessors) {
			Log.d(TAG, "processCapturedImage: processing");
			processor.onFrameReceived(frame);
		}

		if (mOnCaptured != null) {
			Log.d(TAG, "processCapturedImage: callback");
			mOnCaptured.data = "" + mStreamNo;
			// The object id tells JavaScript which stream to read frames from.
			postCallback(mOnCaptured, "" + mObjectId);
		} else {
			Log.d(TAG, "processCapturedImage: remove");
			// With no image callback, auto-remove releases the oldest queued frame.
			if (mAutoRemove)
				mPairedImages.remove(0).release();
		}

		if (mLatch != null) {
			Log.d(TAG, "onImageAvailable: countDown");
			mLatch.countDown();
		}
	}

	private int toFormatNumber(String format) {
		// A format not listed stays -1.
		int formatNo = -1;
		switch (format) {
			case FORMAT_JPEG:
				formatNo = ImageFormat.JPEG;                // 256
				break;
			case FORMAT_RAW:
				formatNo = ImageFormat.RAW_SENSOR;            // 32
				break;
			case FORMAT_DEPTH:
				formatNo = ImageFormat.DEPTH16;            // 1144402265
				break;
			case FORMAT_YUV:
			case FORMAT_PREVIEW:
			case FORMAT_RECORDER:
			case FORMAT_GL_SURFACE:
				formatNo = ImageFormat.YUV_420_888;        // 35
				break;
		}
		return formatNo;
	}

}
