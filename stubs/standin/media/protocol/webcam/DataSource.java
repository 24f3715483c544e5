/*
 * Stand-in webcam: there is no camera here and JMF 2.1.1e has no Linux capture
 * driver. A JMF capture DataSource, reached through the MediaLocator
 * "webcam://0" (protocol prefix "standin"), that pushes synthetic YUV 4:2:0
 * frames (a dot circling on a dark sky, so successive frames differ) at the
 * size and frame rate set through its FormatControl. Its controls: the
 * FormatControl, a preview MonitorControl, a VideoSourceControl and a
 * DirectAviRecorderControl (see the classes beside this one).
 */
package standin.media.protocol.webcam;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class DataSource extends PushBufferDataSource implements CaptureDevice, Runnable {

	public static final String NAME = "Stand-in webcam";
	public static final String LOCATOR = "webcam://0";
	public static final float DEFAULT_RATE = 15;
	/** The sizes the camera offers, the first is the default. */
	public static final Format[] FORMATS = { yuv(320, 240, DEFAULT_RATE), yuv(640, 480, DEFAULT_RATE), yuv(160, 120, DEFAULT_RATE) };

	private volatile YUVFormat format = (YUVFormat) FORMATS[0];
	private final Stream stream = new Stream();
	private final FormatControl formatControl = new Formats();
	private final PreviewMonitor monitor = new PreviewMonitor();
	private final SourceDialogControl sourceControl = new SourceDialogControl(this);
	private final AviRecorderControl aviControl = new AviRecorderControl();
	private final Object[] controls = { formatControl, monitor, sourceControl, aviControl };

	private volatile Thread thread;
	private volatile boolean started;
	/** Stream time of the frames, counted only while started. */
	private long startNanos, pausedNanos;

	public static YUVFormat yuv(int w, int h, float rate) {
		return new YUVFormat(new Dimension(w, h), w * h * 3 / 2, Format.byteArray, rate, YUVFormat.YUV_420,
				w, w / 2, 0, w * h, w * h + w * h / 4);
	}

	public static float frameRate(Format f) {
		float rate = ((VideoFormat) f).getFrameRate();
		return rate > 0 ? rate : DEFAULT_RATE;
	}

	public YUVFormat getFormat() {
		return format;
	}

	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	public synchronized void connect() throws IOException {
		if (thread == null) {
			thread = new Thread(this, NAME);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void disconnect() {
		Thread t;
		synchronized (this) {
			started = false;
			t = thread;
			thread = null;
		}
		monitor.setEnabled(false);
		if (t != null && t != Thread.currentThread())
			try { t.join(1000); } catch (InterruptedException e) { }
	}

	public synchronized void start() throws IOException {
		connect();
		if (!started) {
			startNanos = System.nanoTime() - pausedNanos;
			started = true;
		}
	}

	public synchronized void stop() throws IOException {
		if (started) {
			pausedNanos = System.nanoTime() - startNanos;
			started = false;
		}
	}

	public PushBufferStream[] getStreams() {
		return new PushBufferStream[] { stream };
	}

	public CaptureDeviceInfo getCaptureDeviceInfo() {
		return new CaptureDeviceInfo(NAME, getLocator(), FORMATS);
	}

	public FormatControl[] getFormatControls() {
		return new FormatControl[] { formatControl };
	}

	public Object[] getControls() {
		return controls.clone();
	}

	public Object getControl(String type) {
		try {
			Class<?> wanted = Class.forName(type);
			for (Object c : controls)
				if (wanted.isInstance(c))
					return c;
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	public Time getDuration() {
		return DURATION_UNKNOWN;
	}

	/** Makes frames at the frame rate while connected; pushes them while started. */
	public void run() {
		long next = System.nanoTime();
		for (long n = 0; thread == Thread.currentThread(); n++) {
			YUVFormat f = format;
			Dimension size = f.getSize();
			int[] rgb = drawFrame(size.width, size.height, n);
			monitor.show(rgb, size.width, size.height);
			aviControl.add(rgb, size.width, size.height, frameRate(f));
			BufferTransferHandler handler = null;
			synchronized (this) {
				if (started) {
					stream.put(toYuv(rgb, f), f, System.nanoTime() - startNanos, n);
					handler = stream.handler;
				}
			}
			if (handler != null)
				handler.transferData(stream);
			next += (long) (1e9 / frameRate(f));
			long wait = (next - System.nanoTime()) / 1000000;
			if (wait > 0)
				try { Thread.sleep(wait); } catch (InterruptedException e) { }
			else
				next = System.nanoTime();
		}
	}

	/** A dot circling once in 60 frames on a dark sky. */
	static int[] drawFrame(int w, int h, long n) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 40), 0, h, new Color(60, 60, 110)));
		g.fillRect(0, 0, w, h);
		double a = n * 2 * Math.PI / 60;
		int r = Math.max(2, h / 10);
		int x = (int) (w / 2 + w / 3 * Math.cos(a)), y = (int) (h / 2 + h / 3 * Math.sin(a));
		g.setColor(new Color(255, 240, 160));
		g.fillOval(x - r, y - r, 2 * r, 2 * r);
		g.dispose();
		return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
	}

	/** RGB to planar YUV 4:2:0 as laid out by yuv(). */
	static byte[] toYuv(int[] rgb, YUVFormat f) {
		int w = f.getSize().width, h = f.getSize().height;
		byte[] out = new byte[f.getMaxDataLength()];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int p = rgb[y * w + x], r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
				out[f.getOffsetY() + y * f.getStrideY() + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
				if ((x & 1) == 0 && (y & 1) == 0) {
					int uv = y / 2 * f.getStrideUV() + x / 2;
					out[f.getOffsetU() + uv] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
					out[f.getOffsetV() + uv] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
				}
			}
		return out;
	}

	/** The camera's only stream. */
	class Stream implements PushBufferStream {
		BufferTransferHandler handler;
		private byte[] data;
		private Format dataFormat;
		private long timeStamp, sequence;

		synchronized void put(byte[] data, Format f, long timeStamp, long sequence) {
			this.data = data;
			this.dataFormat = f;
			this.timeStamp = timeStamp;
			this.sequence = sequence;
		}

		public Format getFormat() {
			return format;
		}

		public synchronized void read(Buffer buffer) throws IOException {
			if (data == null) {
				buffer.setDiscard(true);
				return;
			}
			buffer.setData(data);
			buffer.setOffset(0);
			buffer.setLength(data.length);
			buffer.setFormat(dataFormat);
			buffer.setTimeStamp(timeStamp);
			buffer.setSequenceNumber(sequence);
			buffer.setFlags(Buffer.FLAG_KEY_FRAME | Buffer.FLAG_LIVE_DATA);
			buffer.setDiscard(false);
			buffer.setEOM(false);
			data = null;
		}

		public void setTransferHandler(BufferTransferHandler handler) {
			synchronized (DataSource.this) {
				this.handler = handler;
			}
		}

		public ContentDescriptor getContentDescriptor() {
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream() {
			return false;
		}

		public Object[] getControls() {
			return new Object[0];
		}

		public Object getControl(String type) {
			return null;
		}
	}

	/** Chooses one of FORMATS by size; the frame rate is taken as asked. */
	class Formats implements FormatControl {
		public Format getFormat() {
			return format;
		}

		public Format setFormat(Format f) {
			if (!(f instanceof VideoFormat))
				return null;
			for (Format offered : FORMATS) {
				YUVFormat y = (YUVFormat) offered;
				if (y.getSize().equals(((VideoFormat) f).getSize()) && (f.getEncoding() == null || offered.matches(f.relax()))) {
					format = yuv(y.getSize().width, y.getSize().height, frameRate(f));
					return format;
				}
			}
			return null;
		}

		public Format[] getSupportedFormats() {
			return FORMATS.clone();
		}

		public boolean isEnabled() {
			return true;
		}

		public void setEnabled(boolean enabled) {
		}

		public java.awt.Component getControlComponent() {
			return null;
		}
	}
}
