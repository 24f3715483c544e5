/*
 * Registers the stand-ins with JMF, as JMFRegistry does on a machine with a
 * real camera: the stand-in webcam as a capture device (and its protocol
 * prefix "standin"), the stand-in YUV-to-RGB codec as a codec. With the
 * argument "commit" the registry is written to the jmf.properties beside
 * jmf.jar on the class path (created first if missing); the build runs it so.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.MediaLocator;
import javax.media.PackageManager;
import javax.media.PlugInManager;

import standin.media.codec.YUVToRGB;
import standin.media.protocol.webcam.DataSource;

public class StandInRegistry {

	/** Registers the camera and the codec in JMF's registry in memory. */
	public static void register() {
		Vector prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains("standin")) {
			prefixes.addElement("standin");
			PackageManager.setProtocolPrefixList(prefixes);
		}
		if (CaptureDeviceManager.getDevice(DataSource.NAME) == null)
			CaptureDeviceManager.addDevice(new CaptureDeviceInfo(DataSource.NAME, new MediaLocator(DataSource.LOCATOR), DataSource.FORMATS));
		PlugInManager.addPlugIn(YUVToRGB.class.getName(), YUVToRGB.INPUTS, YUVToRGB.OUTPUTS, PlugInManager.CODEC);
	}

	public static void main(String[] args) throws IOException {
		boolean commit = args.length > 0 && args[0].equals("commit");
		File properties = null;
		if (commit) {
			// JMF reads and writes jmf.properties beside the jars on the class path
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
				if (new File(entry).getName().startsWith("jmf"))
					properties = new File(new File(entry).getAbsoluteFile().getParentFile(), "jmf.properties");
			if (properties == null)
				throw new IOException("jmf.jar is not on the class path");
			properties.createNewFile();
		}
		register();
		if (commit) {
			PackageManager.commitProtocolPrefixList();
			CaptureDeviceManager.commit();
			PlugInManager.commit();
			System.out.println("Registered " + DataSource.NAME + " and " + YUVToRGB.class.getName() + " in " + properties);
		}
		System.exit(0);
	}
}
