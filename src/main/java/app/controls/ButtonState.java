/*
 * Mutable holder of screen state; CircleButtons reads it in applyState and updateBufferSize, and
 * its flashlight listener flips flashOn.
 */
package app.controls;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class ButtonState
{
   public JSONObject config;
   public Bitmap qrCode;
   public boolean bindingEnabled = false;
   public String eventId = null;
   public String bindingId = null;
   public String scannerName;
   public int mode;
   public int bufferSize;
   public boolean exitActive = false;
   public boolean flashOn = false;
}
