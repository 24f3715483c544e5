/*
 * Stand-in for the YUV-to-RGB codec of JMF's performance pack, whose native
 * code can't be had here. Converts planar YUV 4:2:0 frames (as the stand-in
 * webcam makes them) to 32-bit int[] RGB, the format BufferToImage and JMF's
 * renderers ask for.
 */
package standin.media.codec;

import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

public class YUVToRGB implements Codec {

	public static final Format[] INPUTS = { new YUVFormat(YUVFormat.YUV_420) };
	public static final Format[] OUTPUTS = { rgb(null, Format.NOT_SPECIFIED) };

	private YUVFormat input;
	private RGBFormat output;

	static RGBFormat rgb(Dimension size, float rate) {
		int w = size == null ? Format.NOT_SPECIFIED : size.width;
		return new RGBFormat(size, size == null ? Format.NOT_SPECIFIED : w * size.height, Format.intArray, rate,
				32, 0xFF0000, 0xFF00, 0xFF, 1, w, RGBFormat.FALSE, Format.NOT_SPECIFIED);
	}

	public String getName() {
		return "Stand-in YUV to RGB converter";
	}

	public Format[] getSupportedInputFormats() {
		return INPUTS.clone();
	}

	public Format[] getSupportedOutputFormats(Format in) {
		if (in == null)
			return OUTPUTS.clone();
		if (!in.matches(INPUTS[0]) || ((VideoFormat) in).getSize() == null)
			return new Format[0];
		return new Format[] { rgb(((VideoFormat) in).getSize(), ((VideoFormat) in).getFrameRate()) };
	}

	public Format setInputFormat(Format f) {
		if (!f.matches(INPUTS[0]))
			return null;
		input = (YUVFormat) f;
		return f;
	}

	public Format setOutputFormat(Format f) {
		if (!f.matches(OUTPUTS[0]))
			return null;
		output = (RGBFormat) f;
		return f;
	}

	public int process(Buffer in, Buffer out) {
		if (in.isEOM() || in.isDiscard()) {
			out.setEOM(in.isEOM());
			out.setDiscard(in.isDiscard());
			return BUFFER_PROCESSED_OK;
		}
		YUVFormat f = (YUVFormat) in.getFormat();
		Dimension size = f.getSize();
		int w = size.width, h = size.height;
		if (output == null || !size.equals(output.getSize()))
			output = rgb(size, f.getFrameRate());
		Object o = out.getData();
		int[] rgb = o instanceof int[] && ((int[]) o).length >= w * h ? (int[]) o : new int[w * h];
		byte[] yuv = (byte[]) in.getData();
		int base = in.getOffset();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int uv = y / 2 * f.getStrideUV() + x / 2;
				int l = yuv[base + f.getOffsetY() + y * f.getStrideY() + x] & 0xff;
				int u = (yuv[base + f.getOffsetU() + uv] & 0xff) - 128;
				int v = (yuv[base + f.getOffsetV() + uv] & 0xff) - 128;
				rgb[y * w + x] = clamp(l + ((359 * v) >> 8)) << 16 | clamp(l - ((88 * u + 183 * v) >> 8)) << 8 | clamp(l + ((454 * u) >> 8));
			}
		out.setData(rgb);
		out.setOffset(0);
		out.setLength(w * h);
		out.setFormat(output);
		out.setTimeStamp(in.getTimeStamp());
		out.setSequenceNumber(in.getSequenceNumber());
		out.setFlags(in.getFlags());
		return BUFFER_PROCESSED_OK;
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}

	public void open() {
	}

	public void close() {
	}

	public void reset() {
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Object getControl(String type) {
		return null;
	}
}
