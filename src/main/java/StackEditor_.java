/*
 * An ImageJ plugin window that lists the slices of the current image stack. Selecting a row shows
 * that slice. Removing slices, with the Delete key or a button, goes through StackListModel, which
 * asks ImageEditor to change the stack and then fires list events. The other buttons drop repeated
 * frames or save through ImageEditor. With no image open, the constructor returns early with
 * imageEditor still null, and run then shows nothing.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.PlugIn;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class StackEditor_ extends JFrame implements ActionListener, PlugIn, ListSelectionListener {

    private JList list = null;
    private StackListModel listModel = null;
    private ImageEditor imageEditor = null;

    private JButton removeRepeatedButton;
    private JButton saveAsAviButton;
    private JButton saveAsBmpButton;
    private JButton removeSelectedButton;
    private JButton closeButton;
    private ResourceBundle resBun;

    public StackEditor_() {

        resBun = StackEditorUtils.getResourceBundle();

        // The plugin edits whichever image is current when it is constructed.
        ImagePlus img = WindowManager.getCurrentImage();

        if (img == null) {
            IJ.noImage();
            // The frame is left empty; run checks imageEditor before showing it.
            return;
        }

        imageEditor = new ImageEditor(img);  

        setTitle(resBun.getString("Title") + " "
                + StackEditorUtils.VERSION + ": " + imageEditor.getTitle());

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());


        // The model and renderer share one ImageEditor, so row count and gray marking follow every
        // edit to the stack.
        listModel = new StackListModel(imageEditor);
        list = new JList(listModel);
        list.setCellRenderer(new StackListCellRenderer(imageEditor));

        //Register for delete keypressed
        list.addKeyListener(new KeyAdapter() {
            // Delete removes all selected rows at once, the same path as the Remove Selected
            // button.
            public void keyPressed(KeyEvent e) {
                if (list != null) {
                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        listModel.remove(list.getSelectedIndices());
                    }
                }
            }
        });
        list.addListSelectionListener(this);

        contentPane.add(new JScrollPane(list), BorderLayout.CENTER);


        JPanel southPanel = new JPanel();
        // Two rows: remove actions above, save and close actions below.
        southPanel.setLayout(new GridLayout(2, 1, 5, 5));

        JPanel sPanelUp = new JPanel();
        sPanelUp.setLayout(new FlowLayout());

        JPanel sPanelDown = new JPanel();
        sPanelDown.setLayout(new FlowLayout());


        removeSelectedButton = new JButton(resBun.getString("RemoveSelected"));
        removeSelectedButton.addActionListener(this);
        sPanelUp.add(removeSelectedButton);

        removeRepeatedButton = new JButton(resBun.getString("RemoveRepeated"));
        removeRepeatedButton.addActionListener(this);
        sPanelUp.add(removeRepeatedButton);


        saveAsAviButton = new JButton(resBun.getString("SaveAsAvi"));
        saveAsAviButton.addActionListener(this);
        sPanelDown.add(saveAsAviButton);

        saveAsBmpButton = new JButton(resBun.getString("SaveAsBmp"));
        saveAsBmpButton.addActionListener(this);
        sPanelDown.add(saveAsBmpButton);

        closeButton = new JButton(resBun.getString("Close"));
        closeButton.addActionListener(this);
        sPanelDown.add(closeButton);


        southPanel.add(sPanelUp);
        southPanel.add(sPanelDown);

        contentPane.add(southPanel, BorderLayout.SOUTH);

        pack();
    }


    /**
     * getSelectedIndex gives the lowest selected row, or -1 once the selection is cleared, and the
     * value goes straight to setSlice. valueIsAdjusting is not checked, so the shown slice follows
     * a drag.
     */
    public void valueChanged(ListSelectionEvent e) {
        imageEditor.setSlice(list.getSelectedIndex());
    }


    public void showPanel() {
        setVisible(true);
    }


    public void actionPerformed(ActionEvent e) {

        if (e.getSource() instanceof JButton) {

            if (e.getSource() == removeRepeatedButton) {
                // The model resizes itself and notifies the list.
                listModel.removeRepeated();
            } else if (e.getSource() == saveAsAviButton) {
                imageEditor.saveAsAvi();
            } else if (e.getSource() == saveAsBmpButton) {
                imageEditor.saveAsBmp();
            } else if (e.getSource() == removeSelectedButton) {
                listModel.remove(list.getSelectedIndices());
            } else if (e.getSource() == closeButton) {
                // Only the window closes; the image and its stack stay open in ImageJ.
                this.dispose();
            }
        }
    }


    /**
     * ImageJ entry point; arg is not used.
     */
    public void run(String arg) {
        if (imageEditor != null)	// no image open: nothing to edit
            showPanel();
    }

    /**
     * Launching outside ImageJ still needs a current image, or IJ.noImage is shown.
     */
    public static void main(String[] args) {
        new StackEditor_().run(null);
    }
}
