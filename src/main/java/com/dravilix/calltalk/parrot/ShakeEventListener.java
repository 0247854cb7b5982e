/*
 * Detects a shake by counting sharp changes in the summed axis values that follow one another
 * closely, and reports it through the registered OnShakeListener. The fields carry the running
 * shake state between onSensorChanged calls, and resetShakeParameters clears that state after a
 * reported shake or a pause that is too long.
 */
package com.dravilix.calltalk.parrot;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

public class ShakeEventListener implements SensorEventListener
{
  private static final int MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 200;

  private static final int MIN_FORCE = 10;
  private static final int MIN_DIRECTION_CHANGE = 3;

  /**
   * Public and static, so a change here applies to every instance.
   */
  public static int MIN_TOTAL_DURATION_OF_SHAKE = 100;
  private static final float SHAKE_THRESHOLD = 800.0f;

  private long mFirstDirectionChangeTime = 0;
  private long mLastDirectionChangeTime;
  private int mDirectionChangeCount = 0;

  private float lastX = 0, lastY = 0, lastZ = 0;

  public interface OnShakeListener
  {
    public void onShake(float force, long shakeDuration);
  }

  private OnShakeListener mShakeListener;

  public void setOnShakeListener(OnShakeListener listener)
  {
    this.mShakeListener = listener;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
    // ignore
  }

  @Override
  public void onSensorChanged(SensorEvent se)
  {
    float x = se.values[0];
    float y = se.values[1];
    float z = se.values[2];

    // Compares the sum of the three axes with the sum saved at the last counted change; the saved
    // values start at 0.
    float force = Math.abs(x + y + z - lastX - lastY - lastZ);

    if (force > MIN_FORCE)
    {
      long now = System.currentTimeMillis();

      if (mFirstDirectionChangeTime == 0)
      {
        // start the first direction change
        mFirstDirectionChangeTime = now;
        mLastDirectionChangeTime = now;
      }

      // On the first qualifying reading this is 0, so that reading counts as the first change.
      long lastChangeWasAgo = now - mLastDirectionChangeTime;
      // check that the pause since the last direction change is not too long
      if (lastChangeWasAgo < MAX_PAUSE_BETWEEN_DIRECTION_CHANGE)
      {
        mLastDirectionChangeTime = now;
        mDirectionChangeCount++;
  
        lastX = x;
        lastY = y;
        lastZ = z;
        if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE)
        {
          long totalDuration = (now - mFirstDirectionChangeTime);
          // Scales force by shake length, e.g. force 15 over 150 ms gives 15/150*10000 = 1000.
          force = (force/totalDuration)*10000;
          Log.e("sensor", "********");
          Log.e("sensor", "Shake Duration"+totalDuration);
          // Three changes must span more than 100 ms; if they don't, each later change within the
          // pause limit is checked again. The listener must be set by the time this passes.
          if(totalDuration > MIN_TOTAL_DURATION_OF_SHAKE)
          {
          	mShakeListener.onShake(force, totalDuration);
          	resetShakeParameters();
          }
       }
     }
      else
      {
        // A gap of 200 ms or more drops the whole shake, and this reading itself is not counted.
        resetShakeParameters();
      }
    }
  }

  private void resetShakeParameters()
  {
    mFirstDirectionChangeTime = 0;
    mDirectionChangeCount = 0;
    mLastDirectionChangeTime = 0;
    lastX = 0;
    lastY = 0;
    lastZ = 0;
  }
}
