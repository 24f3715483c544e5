/*
 * Wraps a push-buffer camera DataSource and replaces each of its streams with a MonitorStream that
 * registers itself as that camera stream's transfer handler. When the camera pushes a frame, the
 * wrapper reads it into its own buffer and shows it in the MonitorAdapter if it is the monitored
 * video stream. It then restamps the frame and passes the push on to the consumer's handler, but
 * only while started. runSource is the single place that starts or stops the camera; start, stop
 * and the monitor's setEnabled all call it, so the camera keeps running while either side needs
 * frames. startTime and startedTime together leave stopped periods out of the time stamps.
 */
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.control.MonitorControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

import com.sun.media.controls.MonitorAdapter;

/**
 * Capture DataSource which hands on the streams of the camera's DataSource
 * and shows the video frames that go through it in a monitor.<br>
 * The monitor is its "MonitorStream" control. While the monitor is enabled
 * the camera runs, so the monitor shows live frames before the consumer
 * of this DataSource (the movie Processor) starts too.
 */
public class MonitorCDS extends PushBufferDataSource implements CaptureDevice {
    /** Camera DataSource. */
    private PushBufferDataSource source;
    /**
     * One wrapper for each camera stream, in the order source.getStreams() returned them at
     * construction.
     */
    private MonitorStream[] streams;
    /**
     * Stays null when no stream has a VideoFormat; getControl then returns null for the monitor
     * names, and getControls adds nothing.
     */
    private MonitorAdapter monitor = null;
    /** True while the consumer has started this DataSource. */
    private volatile boolean started = false;
    /** Time stamps handed on count the time started only, from startTime on. */
    private volatile long startTime = 0;
    /**
     * Nanoseconds the DataSource had been started when it was last stopped. Example: started at 5
     * s and stopped at 10 s gives startedTime 5 s; restarting at 20 s sets startTime to 15 s, so a
     * frame at 21 s is stamped 6 s.
     */
    private long startedTime = 0;

    /**
     * Wrap the camera DataSource.
     * @param ds connected camera DataSource
     */
    public MonitorCDS(DataSource ds) {
        // The cast needs a PushBufferDataSource, and getCaptureDeviceInfo and getFormatControls
        // also need it to be a CaptureDevice; anything else throws ClassCastException.
        source = (PushBufferDataSource)ds;
        setLocator(source.getLocator());
        PushBufferStream[] in = source.getStreams();
        streams = new MonitorStream[in.length];
        for (int i = 0; i < in.length; i++) {
            // The MonitorStream constructor takes over the camera stream's transfer handler, so
            // from here on every camera push goes through the wrapper.
            streams[i] = new MonitorStream(in[i]);
            // The monitor == null test limits monitoring to the first video stream; later video
            // streams are only passed on.
            if (monitor == null && in[i].getFormat() instanceof VideoFormat) {
                streams[i].monitored = true;
                // Overrides setEnabled so that switching the monitor on or off also starts or
                // stops the camera through runSource.
                monitor = new MonitorAdapter(in[i].getFormat(), this) {
                    public boolean setEnabled(boolean on) {
                        boolean res = super.setEnabled(on);
                        try {
                            runSource();
                        } catch (IOException e) {
                            // A failure to start or stop the camera is printed and swallowed, and
                            // the result of super.setEnabled is returned anyway.
                            System.out.println("MonitorCDS: " + e);
                        }
                        return res;
                    }
                };
            }
        }
    }

    /** Run the camera while the consumer or the monitor needs frames. */
    private synchronized void runSource() throws IOException {
        if (started || (monitor != null && monitor.isEnabled()))
            source.start();
        else
            source.stop();
    }

    public PushBufferStream[] getStreams() {
        return streams;
    }

    public String getContentType() {
        return source.getContentType();
    }

    public void connect() throws IOException {
        source.connect();
    }

    /**
     * The monitor is disabled before started is cleared, so that after disconnect neither the
     * monitor nor the consumer receives frames.
     */
    public void disconnect() {
        if (monitor != null)
            monitor.setEnabled(false);
        started = false;
        source.disconnect();
    }

    /**
     * startTime moves only on a stopped-to-started change, so a repeated start does not shift the
     * time stamps.
     */
    public synchronized void start() throws IOException {
        if (!started)
            startTime = System.nanoTime() - startedTime;
        started = true;
        runSource();
    }

    public synchronized void stop() throws IOException {
        if (started)
            startedTime = System.nanoTime() - startTime;
        started = false;
        runSource();
    }

    /**
     * Both names give the same adapter; when monitor is null, the source is not asked for them.
     */
    public Object getControl(String type) {
        if (type.equals("MonitorStream") || type.equals(MonitorControl.class.getName()))
            return monitor;
        return source.getControl(type);
    }

    /**
     * Returns the camera's controls with the monitor appended at the end.
     */
    public Object[] getControls() {
        Object[] controls = source.getControls();
        if (monitor == null)
            return controls;
        Object[] all = new Object[controls.length + 1];
        System.arraycopy(controls, 0, all, 0, controls.length);
        all[controls.length] = monitor;
        return all;
    }

    public Time getDuration() {
        return source.getDuration();
    }

    public CaptureDeviceInfo getCaptureDeviceInfo() {
        return ((CaptureDevice)source).getCaptureDeviceInfo();
    }

    public FormatControl[] getFormatControls() {
        return ((CaptureDevice)source).getFormatControls();
    }

    /**
     * Stream which reads the camera's frames, shows them in the monitor
     * and hands them on while this DataSource is started.
     */
    class MonitorStream implements PushBufferStream, BufferTransferHandler {
        private PushBufferStream in;
        private BufferTransferHandler handler = null;
        /**
         * Buffer reused for every frame; read hands its content to the consumer.
         */
        private Buffer last = new Buffer();
        /**
         * Set when a new frame has arrived and cleared by read, so each frame is handed out at
         * most once.
         */
        private boolean ready = false;
        /**
         * Set by the outer constructor for the one stream that feeds the monitor.
         */
        boolean monitored = false;

        MonitorStream(PushBufferStream in) {
            this.in = in;
            in.setTransferHandler(this);
        }

        /**
         * A read error or a discarded frame drops the frame silently. The consumer's handler is
         * picked under the lock but called after releasing it; its own read call then takes the
         * lock again to copy the frame.
         */
        public void transferData(PushBufferStream stream) {
            BufferTransferHandler h;
            synchronized (this) {
                try {
                    in.read(last);
                } catch (IOException e) {
                    return;
                }
                if (last.isDiscard())
                    return;
                // The monitor receives the frame before its time stamp is replaced, so it sees the
                // camera's own stamp.
                if (monitored && monitor.isEnabled())
                    monitor.process(last);
                ready = true;
                // While stopped, frames are still read and stamped for the monitor, but h stays
                // null, so the consumer gets no push.
                last.setTimeStamp(System.nanoTime() - startTime);
                h = started ? handler : null;
            }
            if (h != null)
                h.transferData(this);
        }

        public synchronized void read(Buffer buffer) throws IOException {
            // Without a fresh frame, the caller gets a discarded buffer instead of the previous
            // frame again.
            if (!ready) {
                buffer.setDiscard(true);
                return;
            }
            buffer.copy(last);
            ready = false;
        }

        public javax.media.Format getFormat() {
            return in.getFormat();
        }

        public synchronized void setTransferHandler(BufferTransferHandler transferHandler) {
            handler = transferHandler;
        }

        public ContentDescriptor getContentDescriptor() {
            return in.getContentDescriptor();
        }

        public long getContentLength() {
            return in.getContentLength();
        }

        public boolean endOfStream() {
            return in.endOfStream();
        }

        public Object[] getControls() {
            return in.getControls();
        }

        public Object getControl(String type) {
            return in.getControl(type);
        }
    }
}
