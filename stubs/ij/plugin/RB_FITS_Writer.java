/*
 * Stand-in for RB_FITS_Writer, the FITS keyword writer that came with the
 * original Webcam plugin set and that no registry serves. Only the member
 * ImageGrabb calls is here. It edits the header of a FITS file in place.
 */
package ij.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RB_FITS_Writer {

	private static final int CARD = 80;
	private static final int BLOCK = 2880;

	/**
	 * Put the keyword card into the header of the FITS file at path,
	 * replacing a card with the same key; the header grows by a block when full.
	 * Keys are cut to the 8 characters FITS allows; numbers are written as
	 * numbers, other values as quoted strings, COMMENT as commentary text.
	 */
	public static void addKeyword(String key, String value, String path) throws IOException {
		Path file = Paths.get(path);
		byte[] data = Files.readAllBytes(file);
		String name = key.length() > 8 ? key.substring(0, 8) : key;
		byte[] card = card(name, value);
		int end = -1, same = -1;
		for (int pos = 0; pos + CARD <= data.length; pos += CARD) {
			String k = new String(data, pos, 8, StandardCharsets.US_ASCII).trim();
			if (k.equals("END")) {
				end = pos;
				break;
			}
			if (same < 0 && k.equals(name))
				same = pos;
		}
		if (end < 0)
			throw new IOException(path + ": no FITS header END card");
		if (same >= 0) {
			System.arraycopy(card, 0, data, same, CARD);
			Files.write(file, data);
			return;
		}
		int headerEnd = (end / BLOCK + 1) * BLOCK;
		boolean full = end + CARD == headerEnd;
		byte[] out = new byte[data.length + (full ? BLOCK : 0)];
		System.arraycopy(data, 0, out, 0, end);
		System.arraycopy(card, 0, out, end, CARD);
		System.arraycopy(data, end, out, end + CARD, CARD);	// END card
		int newHeaderEnd = full ? headerEnd + BLOCK : headerEnd;
		for (int i = end + 2 * CARD; i < newHeaderEnd; i++)
			out[i] = ' ';
		System.arraycopy(data, headerEnd, out, newHeaderEnd, data.length - headerEnd);
		Files.write(file, out);
	}

	private static byte[] card(String key, String value) {
		StringBuilder sb = new StringBuilder(String.format("%-8s", key));
		if (key.equals("COMMENT")) {
			sb.append(value);
		} else {
			sb.append("= ");
			try {
				Double.parseDouble(value);
				sb.append(String.format("%20s", value.trim()));
			} catch (NumberFormatException e) {
				sb.append(String.format("'%-8s'", value.replace("'", "''")));
			}
		}
		while (sb.length() < CARD)
			sb.append(' ');
		return sb.substring(0, CARD).getBytes(StandardCharsets.US_ASCII);
	}
}
