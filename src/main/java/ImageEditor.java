import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.io.SaveDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.util.ResourceBundle;
import java.util.Vector;

/** This class enables to delete both selected and repeated
 * pictures from a stack of pictures.
 */
public class ImageEditor {
	
	// member variables ****************************************************
	
	/** An instance of ImageJ (it may be a stack) window. */
	private ImagePlus imp = null;
	
    /** A vector of similarity measure of each image compared to previous one (in percentage). 
     * This vector may be used to auto detect repeated images. */
    private Vector vImageSimilarity = null;
    
    /**
     * Together with the synchronized block in isImageOpen, this flag ensures the "image was
     * closed" error appears at most once per editor.
     */
    private volatile boolean noImageErrorShown;
    
    private String title;
    
    /** Accessor to internationalized strings. */
    private ResourceBundle resBun;
    
    	
	// constructors ********************************************************

    public ImageEditor(ImagePlus imp) {    	
    	this.resBun= StackEditorUtils.getResourceBundle();
		
    	this.imp = imp;
    	
		noImageErrorShown = false;
		
    	// measure similarity of images in a stack
    	vImageSimilarity = new Vector();
    	reCompareAllImages();
    	
    	// image title
    	title = imp.getTitle();
    }
    
    /** Compares each image with it's successor and saves result within a vector.
     */
    public void reCompareAllImages() {
    	// get image object, check if exist
    	if(!isImageOpen()) {
    		return;
    	}
    	
    	// some values
    	ImageStack stack = imp.getStack();
    	int stackSize = imp.getStackSize();
    	
    	if(stackSize <= 0) {
    		return;
    	}
    	
    	vImageSimilarity.clear();
    	
    	// use first image to get some values
    	ImageProcessor ip = stack.getProcessor(1);
    	// The size is taken from slice 1 and serves as the percentage base for every pair.
    	int pixelsPerImage = ip.getHeight() * ip.getWidth();
    	
    	// the first element is always 0 (make no comparison)
		vImageSimilarity.addElement(0);    	
    	
    	// Vector index i compares slice i with slice i+1 (1-based), so index = 0-based slice
    	// position, and the value says how similar that slice is to the one before it.
    	for(int iImg = 1; iImg < stackSize; iImg++) {
    		ImageProcessor ip1 = stack.getProcessor(iImg);
    		ImageProcessor ip2 = stack.getProcessor(iImg+1);
    		int cntEq = 0;	// equal pixel counter

    		// get(i) reads a pixel of any type of image: 8, 16, 32 bit or RGB
    		if(ip1.getPixelCount() == ip2.getPixelCount()) {	// assure equal size
    			for(int i = 0; i < ip1.getPixelCount(); i++) {
    				if(ip1.get(i) == ip2.get(i)) {
    					cntEq++;
    				}
    			}
    		}
    		
    		// save statistics
			int imgEqual = cntEq * 100 / pixelsPerImage;
			vImageSimilarity.addElement(imgEqual);
    	}
    }

    /** Returns true if an image at a given position is repeated (similar to the previous).
     * @param pos Position of an image in a stack.
     * @return True if image is repeated with an earlier one.
     */
    public boolean isImageRepeated(int pos) {
    	// get image object, check if exist
    	if(!isImageOpen()) {
    		return false;
    	}
    	
    	if(vImageSimilarity.size() <= 0) {
    		return false;
    	}
    	if(pos < 0 || pos >= vImageSimilarity.size()) {
    		return false;
    	}
    	// The threshold is strict, so only 91% or more counts as repeated.
    	if(((Integer)vImageSimilarity.elementAt(pos)) > 90) {
    		return true;
    	}
    	return false;
    }
    
    /** Deletes one or more images at a given position.
     * @param range
     * @return True if successful
     */
    public boolean remove(int[] range) {
    	// get image object, check if exist
    	if(!isImageOpen()) {
    		return false;
    	}
    	
    	if(range.length < 1) {
    		IJ.error(resBun.getString("SelectImageFirst"));
    		return false;
    	}
    	
    	// lock
    	if(!imp.lock()) {
    		// If the image cannot be locked, nothing is deleted.
    		return false;
    	}    	
    	ImageStack stack = imp.getStack();
    	// starting from a bigger value is crucial here
		for(int i = range.length - 1; getStackSize() > 1 && i >= 0; i--) {
    		stack.deleteSlice(range[i] + 1);
    		vImageSimilarity.remove(range[i]);
    	}
    	 
		// The modified stack is set back so the window reflects the deletions.
		imp.setStack(null, stack);
		imp.unlock();
		reCompareAllImages();	// an image left next to another one than before is compared anew
		return true;
    }
    
    /** Delete every repeated image found. 
     * @return True if successful
     */
    public boolean removeRepeated() {
    	// get image object, check if exist
    	if(!isImageOpen()) {
    		return false;
    	}
    	
    	// apply
    	Vector<Integer> repIds = new Vector();
    	// Index 0 is always 0%, so the first slice is never removed. Indices are collected in
    	// ascending order, as remove() requires.
    	for(int i = 0; i < vImageSimilarity.size(); i++) {
    		if(isImageRepeated(i)) {
    			repIds.addElement(i);
    		}
    	}
    	if(repIds.size() > 0) {
    		// selected ids
    		int[] range = new int[repIds.size()];
    		for(int i = 0; i < repIds.size(); i++) {
    			range[i] = repIds.elementAt(i).intValue();
    		}
    		return remove(range);
    	}
    	else {
    		IJ.error(resBun.getString("NoRepeatedImages"));
    	}
    	return false;
    }    
    
	/** Saves as AVI.
	 * 
	 */
	public void saveAsAvi() {
		// get image object, check if exist
    	if(!isImageOpen()) {
    		return;
    	}
    	
		// import using dynamic class loader
		PlugInFilter aviWriter = null;
			
		try {				
			// The writer is loaded by name at run time; if it is absent or fails, nothing is saved
			// and no error is shown.
			Class c = Class.forName("ij.plugin.filter.AVI_Writer");
			aviWriter = (PlugInFilter)c.newInstance();
			
			aviWriter.setup(null,imp);
			aviWriter.run(null);
						
		} catch (Exception e) {
			// writer not available or failed
		}
	}
	
	/** Saves stack as a sequence of BMP files using slice numbers in file names. 
	 */	
	public void saveAsBmp() {
		// get image object, check if exist
    	if(!isImageOpen()) {
    		return;
    	}
    	
		SaveDialog sd = new SaveDialog(resBun.getString("SaveAsBmpSequence"), imp.getTitle(), ".bmp");
		String name = sd.getFileName();
		if (name == null) {
			return;
		}
		
		int iSize = getStackSize();
		// use of FileSaver and setSlice to change images in the stack
		FileSaver fileSaver = new FileSaver(imp);
		// Files are numbered from 1 to iSize, while setSlice takes a 0-based position.
		for(int iImg = 0; iImg < iSize; iImg++) {
			// jump to the slice and save
			setSlice(iImg);			
			fileSaver.saveAsBmp(sd.getDirectory() + name + 
					StackEditorUtils.integerToStringMax(iImg + 1, iSize) + ".bmp");
		}		
	}	
	
	/** Checks if image is open.
	 * @return true if image is open
	 */
    private boolean isImageOpen() {
    	try {
			// Any exception during the check is treated as "not open".
			if (imp == null || imp.getProcessor() == null || imp.getStackSize() <= 0) {
				boolean show = false;
				synchronized(this) {
					if (!noImageErrorShown) {
						noImageErrorShown = show = true;
					}
				}
				if (show) {
					IJ.error(title+":\n\n"+ resBun.getString("ConnectedImageWasClosed"));
				}
				return false;
			} else {
				return true;
			}
    	} catch (Exception e) {
			return false;
		}
			
    }

	/** Returns title of an image.
	 * @return Image title.
	 */
	public String getTitle() {
		return title;
	}
	
	/** Returns stack size.
	 */
	public int getStackSize() {
		if(isImageOpen()) {
			return imp.getStackSize();
		}
		return 0;
	}
	
	/** Shows selected image.
	 * @param pos
	 */
	public void setSlice(int pos) {
		// get image object, check if exist
    	if(!isImageOpen()) {
    		return;
    	}
    	
    	// The 0-based position is converted to ImageJ's 1-based slice number.
    	imp.setSlice(pos + 1);
	}
}
