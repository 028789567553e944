/*
 * Encodes GL frames as JPEG on background threads and hands each frame to an EncoderCallback2 sink
 * as a key frame. captureFrame runs where GL calls are valid: it reads the framebuffer into an
 * idle Worker's direct buffer and wakes that worker. The worker flips, compresses and writes the
 * frame, unless a newer frame was already delivered. Workers share the size, quality, capturing
 * and running fields; lastTimestamp is guarded by the encoder's monitor. Frames are produced only
 * after startCapture, and shutdown lets worker loops exit.
 */
package jpeg.capture;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.opengl.GLES20;

import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.debug.DebugInfo;
import gl.GlUtil;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.stream.EncoderCallback2;

public class JpegEncoder {

	/**
	 * The ready flag is the handoff: true means idle with a fillable buffer, captureFrame sets it
	 * false and notifies, and the worker encodes and then sets it true again.
	 */
	private class Worker implements Runnable {

		private Bitmap bitmap;

		public ByteBuffer pixels = null;
		public volatile boolean ready = false;
		public long timestamp;

		/**
		 * ready stays false until the thread has allocated its buffer and bitmap, so captureFrame
		 * skips the worker until then.
		 */
		public Worker() {
			new Thread(this).start();
		}

		private void encodeFrame() {

			try {
				DebugInfo.countJpegFrame(1);

				// Rewinding after the copy positions the buffer for the next glReadPixels.
				bitmap.copyPixelsFromBuffer(pixels);
				((Buffer) pixels).rewind();

				// glReadPixels delivers rows bottom-up, so flip vertically.
				Matrix matrix = new Matrix();
				matrix.postScale(1.0f, -1.0f, width, height);
				Bitmap rotatedBitmap = Bitmap
						.createBitmap(bitmap, 0, 0, width, height, matrix, false);

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				// Dividing by 1000 into the microsecond field means timestamps are expected in
				// nanoseconds.
				bufferInfo.presentationTimeUs = timestamp / 1000;
				bufferInfo.size = stream.toByteArray().length;
				bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;

				// Drop frames older than the last one delivered.
				synchronized (JpegEncoder.this) {
					// Only strictly older frames are dropped; an equal timestamp still goes to the
					// sink.
					if (timestamp < lastTimestamp) {
						return;
					}
					lastTimestamp = timestamp;
				}

				sink.write(ByteBuffer.wrap(stream.toByteArray()), bufferInfo);
			} catch (Exception ex) {
				// Errors are logged, and the worker still returns to idle.
				AppLogger.error("JpegEncoder", "~encode", ex);
			}
		}

		@Override
		public void run() {

			// Four bytes per pixel match RGBA/UNSIGNED_BYTE reads and the ARGB_8888 bitmap.
			pixels = ByteBuffer.allocateDirect(width * height * 4);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			ready = true;

			try {
				while (running) {

					synchronized (this) {
						// Waits only while idle; the 1 s timeout lets the loop recheck running.
						if (ready) {
							wait(1000);
						}
					}

					if (!ready) {

						// A frame whose capture stopped before encoding is discarded, but the
						// worker still becomes idle.
						if (capturing) {
							encodeFrame();
						}

						ready = true;
					}
				}
			} catch (Exception ex) {
				AppLogger.error("JpegEncoder", "~run", ex);
			}
		}

	}

	private EncoderCallback2 sink;
	private volatile boolean capturing = false;
	private volatile boolean running = true;
	private Worker[] workers;
	private int width;
	private int height;
	private int quality;
	private long lastTimestamp;

	public JpegEncoder(EncoderCallback2 sink, CameraOptions cameraOptions) {
		this.sink = sink;
		this.width = cameraOptions.getPreviewWidth();
		this.height = cameraOptions.getPreviewHeightRotated();
		this.quality = CameraOptions.getEncoderJpegQuality();

		// Sends width and height divided by 8, each cast to a byte; for example, 640x480 gives
		// {80, 60}.
		sink.setFormat(
				null,
				new byte[][] { new byte[] { (byte) (width / 8), (byte) (height / 8) } });

		// Worker slots are one fewer than the processor count, and at least one. Further workers
		// start lazily in captureFrame.
		int tn = Runtime.getRuntime().availableProcessors();

		if (tn <= 0) {
			tn = 1;
		}

		// Four processors give 3 slots; one or two processors give 1.
		workers = new Worker[Math.max(1, tn - 1)];

		workers[0] = new Worker();
	}

	public void captureFrame(long timestamp) {

		if (!capturing) {
			return;
		}

		// Hand the frame to the first idle worker; a frame that starts a new worker is skipped.
		for (int i = 0; i < workers.length; i++) {
			if (workers[i] == null) {
				workers[i] = new Worker();
				return;
			}
			Worker w = workers[i];
			// Busy workers are passed over, and when no slot is idle or empty the frame is
			// dropped.
			if (w.ready) {
				try {
					GLES20.glReadPixels(
							0,
							0,
							width,
							height,
							GLES20.GL_RGBA,
							GLES20.GL_UNSIGNED_BYTE,
							w.pixels);

					GlUtil.checkGlError("glReadPixels");

					w.timestamp = timestamp;
				} catch (Exception ex) {
					AppLogger.error("JpegEncoder", "~capture", ex);
				}
				// notify requires the worker's monitor; clearing ready first makes the worker's
				// !ready check pass once it wakes.
				synchronized (workers[i]) {
					w.ready = false;
					w.notify();
					return;
				}
			}
		}

	}

	public void shutdown() {
		// Threads are neither interrupted nor joined; each exits after its current wait or frame.
		running = false;
	}

	public boolean isCapturing() {
		return capturing;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void startCapture() {
		this.capturing = true;
	}

	public void stopCapture() {
		this.capturing = false;
	}
}
