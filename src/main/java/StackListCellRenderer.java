/*
 * Draws each stack row with one reused JLabel. The text comes from the model, and ImageEditor
 * decides whether a slice is repeated, which turns the row gray. The background marks selection
 * and a blue line border marks focus.
 */
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

public class StackListCellRenderer extends JLabel implements ListCellRenderer {

    private ImageEditor imageEditor;
    private Border blueLineBorder;
    private Border emptyBorder;
    private Color selectedBackgroundColor;
    private Color selectedBorderColor;

    public StackListCellRenderer(ImageEditor _imageEditor) {
        imageEditor = _imageEditor;
        setOpaque(true); //MUST do this for background to show up.
        // Fixed colors for the selected background and the focus border, built once rather than
        // per row.
        selectedBackgroundColor = new Color(185, 207, 229);
        selectedBorderColor = new Color(99, 130, 191);
        blueLineBorder = BorderFactory.createLineBorder(selectedBorderColor);
        emptyBorder = BorderFactory.createEmptyBorder();
    }

    /**
     * The same label is returned for every row, so text, foreground, background and border are all
     * set on each call; otherwise one row's look would carry over to the next.
     */
    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
        setOpaque(true); 
        // Values are the String names built by StackListModel.getElementAt.
        setText((String) value);
        if (imageEditor.isImageRepeated(index))
            setForeground(Color.gray);
        else
            setForeground(Color.black);
        setBackground(isSelected ?
                selectedBackgroundColor : Color.white);
        setBorder(cellHasFocus ? blueLineBorder : emptyBorder);
        return this;
    }
}
