/*
 * A list model with no copy of the slices. Its size is read from ImageEditor each time, row names
 * are built on demand, and removals are delegated to ImageEditor before list events are fired.
 */
import ij.ImagePlus;

import javax.swing.AbstractListModel;

public class StackListModel extends AbstractListModel {

    private ImagePlus imp = null;
    private ImageEditor imageEditor = null;
    String name = null;

    public StackListModel(ImageEditor ie) {
        imageEditor = ie;
        // The title is read once, so every row uses the name the image had when the model was
        // built.
        name = imageEditor.getTitle();
    }

    public Object getElementAt(int index) {
        // Indexes are shown 1-based and padded to the width of the size. For example, with title
        // "clip", 120 slices and index 6, the row is "clip-007".
        String s = StackEditorUtils.integerToStringMax(index + 1, getSize());
        return new String(name + "-" + s);
    }

    public int getSize() {
        return imageEditor.getStackSize();
    }

    /**
     * Events fire only when ImageEditor reports a change. Going from the highest index down keeps
     * each reported index valid: for selection {2, 5}, row 5 is reported before row 2.
     */
    public void remove(int idx[]) {
        if (imageEditor.remove(idx)) 
            for (int i = idx.length - 1; i >= 0; i--)	// one by one: the selection may have gaps
                fireIntervalRemoved(this, idx[i], idx[i]);
    }


    public void removeRepeated() {
        // The size is read before removal, since getSize reflects the shrunken stack afterwards;
        // with 10 frames the whole range 0..9 is reported removed.
        int curSize = getSize();

        if (imageEditor.removeRepeated()) {
            fireIntervalRemoved(this, 0, curSize - 1);
        }
    }

}
