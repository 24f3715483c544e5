/*
 * Abstract Swing frame for recording to an AVI file: it holds the controls, the target-file text
 * field, the JMF Processor and DataSink, a resource bundle and a monitor panel, and it listens to
 * both button actions and data-sink events. Only choseFile has a body; the other listener and
 * capture methods are empty here.
 */
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.media.DataSink;
import javax.media.Processor;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class AviRecorder extends JFrame
implements ActionListener, DataSinkListener
{

  protected JButton saveAsButton;
  protected JButton startButton;
  protected JButton pauseButton;
  protected JButton closeButton;

  protected JFileChooser fileChooser;

  protected JTextField tAviFileName;

  /**
   * Both JMF objects start as null and nothing shown here assigns them.
   */
  protected Processor processor = null;
  protected DataSink datasink = null;

  protected ResourceBundle resBun;


  /**
   *
   * @param title String
   */
  public AviRecorder(String title)
  {
    super(title);
  }

  /**
   * Asks for the target file and appends ".avi" if missing.
   */
  protected void choseFile()
  {
    // Subclasses must create fileChooser and tAviFileName before this runs. The dialog is modal
    // and parented to this frame, and any result other than APPROVE_OPTION leaves the text field
    // unchanged.
    int state = fileChooser.showSaveDialog(this);
    if (state == JFileChooser.APPROVE_OPTION)
    {
      String fileName = fileChooser.getSelectedFile().getPath();
      // The check is case-sensitive: "clips/run1" becomes "clips/run1.avi", but "run1.AVI" becomes
      // "run1.AVI.avi".
      if( fileName.endsWith(".avi") == false)
        fileName += ".avi";
      tAviFileName.setText(fileName);
    }
  }

  /**
   * dataSinkUpdate
   *
   * @param event DataSinkEvent
   */
  public void dataSinkUpdate(DataSinkEvent event) {
  }

  private void buttonsStopState() {
  }


  private void startMonitoring() throws VideoDeviceException    {
  }

  private void stopCapture() {
  }


  private void startCapture(String savedFileName) throws VideoDeviceException    {
  }


  /***
   * actionPerformed
   *
   * @param ae ActionEvent
   */
  public void actionPerformed(ActionEvent ae) {

  }

  public void close()
  {
  }

  protected JPanel monitorPanel;
  /**
   * Stays null until a subclass assigns it.
   */
  protected Component monitor = null;

}
