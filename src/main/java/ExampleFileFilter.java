import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File filter showing directories and files with the added extensions.
 */
public class ExampleFileFilter extends FileFilter {

	private Vector extensions = new Vector();
	private String description = "";

	/**
	 * Add an extension (without dot) of the files shown.
	 * @param extension file extension, e.g. "avi"
	 */
	public void addExtension(String extension) {
		extensions.addElement(extension.toLowerCase());
	}

	/**
	 * Set the description shown in the file chooser.
	 * @param description description of the files
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
	}
}
