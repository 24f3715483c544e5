class CameraAdvancedSettings
{

static
  {
  System.loadLibrary("CameraAdvancedSettings");
  }

public native void displayCameraSource();
public native void displayCameraFormat();
public native void startLongExposure(int w, int h);
public native void stopLongExposure(int x, int y, int w, int h, int gain, boolean fixrange);
public native void portOut(int port, int value);


  public static void main(String[] args)
  {
  CameraAdvancedSettings dl  = new CameraAdvancedSettings();

  dl.displayCameraSource();

  }
}
