/*
 * Holds one shared table of FITS header keyword values, filled with defaults when the single
 * instance is first built, and lets the user edit it in a modal dialog. The dialog fields are
 * filled from the table. On OK the entries are validated and the table is replaced, while Close or
 * the window's close box discards the edits. Other code reads the table through the static getKeys
 * and getValue. Both go through getInstance, so the first read creates the instance and its
 * default keys.
 */
import ij.IJ;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/** Implements a singleton for dialog which asks for FITS header keywords.
 */
public class FitsHeader implements ActionListener {
	
	// member variables ****************************************************
	private static FitsHeader instance = null;
	
	/** Default observer location. */		
	private final String OBS_LOC_DEF = "GPS 21.0 E 51.0 0.0";	
	
	/** A hash table which holds values of FITS keywords. */
	private Hashtable hKeys;

	/** Dialog. */
	private JDialog dialog = null;
	
	/** Dialog elements. */
	private JTextField tObserver;
	private JTextField tObservatory;
	private JTextField tTelescope;
	private JTextField tEpoch;
	private JTextField tAltitude;
	private JTextField tLongitude;
	private JTextField tLatitude;
	private JTextField tRa;
	private JTextField tDec;
	private JTextField tXSize;
	private JTextField tYSize;
	private JTextField tLens;
	private JTextField tObject;
	private JTextField tComment;
	private JComboBox cLongitude;
	private JComboBox cLatitude;
	private JComboBox cImageType;
	private JButton okButton;
	private JButton cancelButton;
    
    /** Accessor to internationalized strings. */
    private ResourceBundle resBun;

	
	// constructors ********************************************************
	
	/** The class is a singleton, so "the constructor is called" only one time.
	 */
	private FitsHeader() {
		// The bundle must be set before loadKeys, because the default OBJECT, COMMENT, OBSERVER,
		// SITE and TELESCOP values are localized label strings.
		resBun = Utils.getResourceBundle();
		hKeys = new Hashtable();
		loadKeys();		
		
		// update instance
		instance = this;
    }
	
	/** Creates dialog.
	 */
	public void createDialog() {
		// dialog
		dialog = new JDialog(ij.IJ.getInstance(), resBun.getString("FitsHeaderTitle"), true);
		Container c = dialog.getContentPane();
		// One row with two equal columns: p3 (coordinates, optics, object) is added first and goes
		// on the left, and p1 (site, location, buttons) goes on the right.
		c.setLayout(new GridLayout(1, 2, 10, 10));
		
		JPanel p1 = new JPanel();
		p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
		
		JPanel p3 = new JPanel();
		p3.setLayout(new BoxLayout(p3, BoxLayout.Y_AXIS));
		
		p1.add(Box.createGlue());
		
	
		JPanel p21 = new JPanel();
		p21.setLayout(new GridLayout(5, 2, 5, 5));
		
		// observatory
		p21.add(new JLabel(" " + resBun.getString("Observer")));
		tObserver = new JTextField(7);
		tObserver.setText((String)hKeys.get("OBSERVER"));
		p21.add(tObserver);
		
		p21.add(new JLabel(" " + resBun.getString("Observatory")));
		tObservatory = new JTextField(7);
		tObservatory.setText((String)hKeys.get("SITE"));
		p21.add(tObservatory);	
		
		// telescope
		p21.add(new JLabel(" " + resBun.getString("Telescope")));
		tTelescope = new JTextField(7);
		tTelescope.setText((String)hKeys.get("TELESCOP"));
		p21.add(tTelescope);		
		
		// coordinate epoch
		p21.add(new JLabel(" " + resBun.getString("Epoch")));
		tEpoch = new JTextField(7);
		tEpoch.setText((String)hKeys.get("EPOCH"));
		p21.add(tEpoch);

		// observer location: (long, lat, height)
		
		// default location (fix for wrong user settings)
		String[] sPos = ((String)hKeys.get("OBS-LOC")).split(" ");
		// OBS-LOC must have five space-separated tokens: "GPS", longitude, E or W, signed
		// latitude, height. The default "GPS 21.0 E 51.0 0.0" gives five. Any other count falls
		// back to the default and reports an error, but the dialog is still built.
		if(sPos.length != 5) {
			sPos = OBS_LOC_DEF.split(" ");
			IJ.error(resBun.getString("Error") + ": " + "OBS-LOC - bad format");
		}
		
		// parse value				
		String sLong = sPos[1];
		String sLongSign = sPos[2];
		// A non-numeric latitude token makes parseFloat throw NumberFormatException, which is not
		// caught here and leaves createDialog.
		float fLat = Float.parseFloat(sPos[3]);
		String sHeight = sPos[4];

		// altitude	
		p21.add(new JLabel(" " + resBun.getString("Altitude") + " [m]"));
		tAltitude = new JTextField(7);
		tAltitude.setText(sHeight);
		p21.add(tAltitude);		
		
		p1.add(p21);
		p1.add(Box.createGlue());		
			
		JPanel p22 = new JPanel();
		p22.setLayout(new GridLayout(2, 3, 5, 5));
		
		// longitude
		p22.add(new JLabel(" " + resBun.getString("Longitude") + " [" + resBun.getString("Deg") + "]"));
		String[] sLongSigns = {"E", "W"};
		cLongitude = new JComboBox(sLongSigns);
		// Longitude keeps its sign as a separate E/W token, so its text goes into the field
		// unchanged. Any token other than "W" leaves E selected.
		if(sLongSign.equals("W")) {
			cLongitude.setSelectedIndex(1);
		}
		p22.add(cLongitude);
		tLongitude = new JTextField(7);
		tLongitude.setText(sLong);
		p22.add(tLongitude);
		
		// latitude
		p22.add(new JLabel(" " + resBun.getString("Latitude") + " [" + resBun.getString("Deg") + "]"));
		String[] sLatSigns = {"N", "S"};
		cLatitude = new JComboBox(sLatSigns);
		// Latitude is stored signed but shown as a hemisphere plus a magnitude. For example, -33.5
		// selects S and shows 33.5. getProperties turns this back into a signed number.
		if(fLat < 0) {
			cLatitude.setSelectedIndex(1);
		}
		
		p22.add(cLatitude);
		tLatitude = new JTextField(7);
		tLatitude.setText(Float.toString(Math.abs(fLat)));		
		p22.add(tLatitude);
		
		p1.add(p22);

		p1.add(Box.createGlue());
		
		// OK, close buttons
		JPanel p23 = new JPanel();
		p23.setLayout(new FlowLayout());
		okButton = new JButton(resBun.getString("OkButton"));
		okButton.addActionListener(this);				
		p23.add(okButton);
		p23.add(new JLabel("  "));
		cancelButton = new JButton(resBun.getString("CloseButton"));
		cancelButton.addActionListener(this);				
		p23.add(cancelButton);
		p1.add(p23);
		
		
		
		p3.add(Box.createGlue());
		
		JPanel p31 = new JPanel();
		p31.setLayout(new GridLayout(8, 2, 5, 5));		
		
		// RA and Dec (center of the image)
		p31.add(new JLabel(" " + resBun.getString("CenterOfImage") + " " + resBun.getString("Ra")));
		tRa = new JTextField(11);
		tRa.setText((String)hKeys.get("RA"));
		p31.add(tRa);
		
		p31.add(new JLabel(" " + resBun.getString("CenterOfImage") + " " + resBun.getString("Dec")));
		tDec = new JTextField(11);
		tDec.setText((String)hKeys.get("DEC"));
		p31.add(tDec);
		
		// pixel size
		p31.add(new JLabel(" " + resBun.getString("PixelSize") + " X [um]"));
		tXSize = new JTextField(11);
		tXSize.setText((String)hKeys.get("PIXSIZE1"));
		p31.add(tXSize);
		
		p31.add(new JLabel(" " + resBun.getString("PixelSize") + " Y [um]"));
		tYSize = new JTextField(11);
		tYSize.setText((String)hKeys.get("PIXSIZE2"));
		p31.add(tYSize);
				
		// focal length of the optical system
		p31.add(new JLabel(" " + resBun.getString("FocalLength") + " [mm]"));
		tLens = new JTextField(11);
		// FOCLEN is kept in metres but edited in millimetres, so the default 0.058 is shown as
		// about 58. getProperties divides by 1000 again.
		float focLen = Float.parseFloat((String)hKeys.get("FOCLEN")) * 1000;
		tLens.setText(Float.toString(focLen));
		p31.add(tLens);
		
		// object
		p31.add(new JLabel(" " + resBun.getString("Object")));
		tObject = new JTextField(11);
		tObject.setText((String)hKeys.get("OBJECT"));
		p31.add(tObject);		
		
		// image type
		p31.add(new JLabel(" " + resBun.getString("ImageType")));
		String[] imageTypes = new String[3];
		imageTypes[0] = "object";
		imageTypes[1] = "dark";
		imageTypes[2] = "flat";
		cImageType = new JComboBox(imageTypes);
		// Any stored type other than "dark" or "flat" leaves the first entry, "object", selected.
		String imageType = (String)hKeys.get("IMAGETYPE");
		if(imageType.equals("dark")) {
			cImageType.setSelectedIndex(1);
		}
		else if(imageType.equals("flat")) {
			cImageType.setSelectedIndex(2);
		}
		p31.add(cImageType);
		
		// comment
		p31.add(new JLabel(" " + resBun.getString("Comment")));
		tComment = new JTextField(11);
		tComment.setText((String)hKeys.get("COMMENT"));
		p31.add(tComment);
		
		p3.add(p31);
		
		p3.add(Box.createGlue());
		
		c.add(p3);
		c.add(p1);
		
		// close the dialog on window closing
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
	        	close();
	        }
		});
		
		dialog.pack();
		// The dialog is modal, so setVisible blocks until close() disposes it, and show() returns
		// only after the user has finished.
		dialog.setVisible(true);		
	}
	
	// ActionListener implementation ***************************************
	
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() instanceof JButton) {
			if(e.getSource() == cancelButton) {
				close();
			}
			else if(e.getSource() == okButton) {
				// A failed check leaves the dialog open with the user's entries, so they can be
				// corrected and OK pressed again.
				if(getProperties()) {
					saveKeys();
    				close();
				}				
			}
		}
	}
	
	// member functions ****************************************************
	
	/** This function creates (if needed) an instance and returns it.
	 * @return An instance of this singleton object.
	 */
	public static FitsHeader getInstance() {
		// The instance is created on first use. The constructor also assigns the instance itself.
		if (instance == null) {
			instance = new FitsHeader();
		}
		return instance;
	}

	/** Shows (creates if needed) dialog which asks for FITS keywords.
	 * @return An instance of this singleton object.
	 */
	public static FitsHeader show() {
		// Each call builds a new dialog with new fields read from the table, so edits that were
		// cancelled earlier do not appear.
		getInstance().createDialog();
		return getInstance();
	}
	
	/** Closes the dialog if open.
	 */
	private void close() {
		// This can be called more than once: after the first call the reference is null and
		// nothing more is disposed.
		if(dialog != null) {
			dialog.dispose();
		}
		dialog = null;
	}
	
	/** Reads values of header keywords.
	 * @return
	 */
	private boolean getProperties() {		
		// make local copies of values
		String ra = new String(tRa.getText());
		String dec = new String(tDec.getText());
		String longSign = new String((String)cLongitude.getSelectedItem());
		String latSign = new String((String)cLatitude.getSelectedItem());
		String typeImage = new String((String)cImageType.getSelectedItem());
		String observer = new String(tObserver.getText());
		String observatory = new String(tObservatory.getText());
		String telescope = new String(tTelescope.getText());
		String object = new String(tObject.getText());
		String comment = new String(tComment.getText());
		
		// check
		String regexp;
		
		// RA takes one or two digits each for hours and minutes, then whole or decimal seconds,
		// for example "5h35m17.3s" or "5h35m17s". A decimal minute such as "5h35.5m" is rejected.
		// The size of each value is not range-checked.
		regexp = "^\\d{1,2}h\\d{1,2}m(\\d{1,2}|\\d{1,2}\\.\\d+)s$";
        if(!ra.matches(regexp)) {
        	IJ.error(resBun.getString("Ra") + ": " + resBun.getString("RaBadFormat"));
        	return false;
        }
        // Dec follows the same pattern with 'd' for degrees and an optional leading minus, for
        // example "-5d23m28s".
        regexp = "^-?\\d{1,2}d\\d{1,2}m(\\d{1,2}|\\d{1,2}\\.\\d+)s$";
        if(!dec.matches(regexp)) {
        	IJ.error(resBun.getString("Dec") + ": " + resBun.getString("DecBadFormat"));
        	return false;
        }
        
        float sizeX;
        float sizeY;        
        float lens;
        float epoch;
        float alt;
        float longit;
        float latit;
        
        // If any numeric field fails to parse, the exception text is shown and false is returned
        // before the table is touched. The focal length is converted from millimetres back to
        // metres here.
        try {
        	sizeX = Float.parseFloat(tXSize.getText());
        	sizeY = Float.parseFloat(tYSize.getText());        
        	lens = Float.parseFloat(tLens.getText()) / 1000;
        	epoch = Float.parseFloat(tEpoch.getText());
        	alt = Float.parseFloat(tAltitude.getText());
        	longit = Float.parseFloat(tLongitude.getText());
        	latit = Float.parseFloat(tLatitude.getText());
        } catch(NumberFormatException e) {
        	IJ.error(resBun.getString("Error") + ": " + e);
        	return false;
        }        
        
        // apply latitude sign, if needed
        if(latSign.equals("S")) {
        	latit *= -1;
        }              
        
        // update keys
        hKeys.clear();
        hKeys.put("RA", ra);
        hKeys.put("DEC", dec);
        hKeys.put("PIXSIZE1", Float.toString(sizeX));
        hKeys.put("PIXSIZE2", Float.toString(sizeY));
        hKeys.put("FOCLEN", Float.toString(lens));
        hKeys.put("OBJECT", object);
        hKeys.put("IMAGETYPE", typeImage);
        hKeys.put("COMMENT", comment);
		hKeys.put("OBSERVER", observer);
        hKeys.put("SITE", observatory);
        hKeys.put("TELESCOP", telescope);
        hKeys.put("EPOCH", Float.toString(epoch));
        // This rebuilds the five-token form that createDialog parses. For example, longitude 21.0
        // E, latitude 51.0 S and altitude 120 give "GPS 21.0 E -51.0 120.0".
        String obsLoc = "GPS " + longit + " " + longSign + " " + latit + " " + alt;
        hKeys.put("OBS-LOC", obsLoc);
		return true;
	}
	
	/** Saves keys to permanent storage (currently does nothing).
	 */
	private void saveKeys() {
	}
	
	/** Loads keys; currently the default keys are used.
	 */
	private void loadKeys() {
		// just load the default keywords
		loadDefaultKeys();
	}	
	
	/**
	 * Sets the starting values. Pixel sizes are in micrometres, FOCLEN in metres, and the object,
	 * comment and site fields hold localized label text.
	 */
	private void loadDefaultKeys() {
		hKeys.clear();
		hKeys.put("RA", "0h0m0.0s");
		hKeys.put("DEC", "0d0m0.0s");
		hKeys.put("PIXSIZE1", "5.6");
		hKeys.put("PIXSIZE2", "5.6");
		hKeys.put("FOCLEN", "0.058");
		hKeys.put("OBJECT", resBun.getString("Object"));
		hKeys.put("IMAGETYPE", "object");
		hKeys.put("COMMENT", resBun.getString("Comment"));
		hKeys.put("OBSERVER", resBun.getString("Observer"));
		hKeys.put("SITE", resBun.getString("Observatory"));
		hKeys.put("TELESCOP", resBun.getString("Telescope"));
		hKeys.put("EPOCH", "2000.0");
		hKeys.put("OBS-LOC", OBS_LOC_DEF);		
	}
	
	/** Returns the names of the header keywords.
	 * @return Enumeration of header keyword names.
	 */
	public static Enumeration getKeys() {
		// Returns the keys of the shared table itself, not a copy taken at this moment.
		return getInstance().hKeys.keys();
	}
	
	/** Returns value of a key.
	 * @param key
	 * @return Header keyword value.
	 */
	public static String getValue(Object key) {
		// Returns null for an unknown key. The cast holds because every value this class stores is
		// a String.
		return (String)getInstance().hKeys.get(key);
	}
}
