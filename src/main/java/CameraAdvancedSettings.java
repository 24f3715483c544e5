/**
 * Binds native camera methods from the CameraAdvancedSettings library, which loads once when the
 * class initializes; main creates an instance and calls displayCameraSource.
 */
class CameraAdvancedSettings
{

static
  {
  // A missing library throws UnsatisfiedLinkError here, so the class cannot be used.
  System.loadLibrary("CameraAdvancedSettings");
  }

public native void displayCameraSource();
public native void displayCameraFormat();
public native void startLongExposure(int port, int expStart);
public native void stopLongExposure(int port, int expStart, int preExpStop, int expStop, int portInit, boolean ampOn);
public native void portOut(int port, int value);


  public static void main(String[] args)
  {
  CameraAdvancedSettings cameraAdvancedSettings = new CameraAdvancedSettings();

  cameraAdvancedSettings.displayCameraSource();

  }
}
