/*
 * Keeps the horizontal scroll position and the visible depth used when drawing the keyboard scene.
 * It clamps every value it is given and writes the angle and zoom back into the shared Settings
 * object. The constructor centres the view on the middle key of the configured key range. setAngle
 * precomputes a visible distance that getVisibleArea later divides by the zoom factor read from
 * Settings.
 */
package tordebex.gl;

import tordebex.settings.Constants;
import tordebex.settings.Settings;

public class Camera
{
    private Settings settings;

    private float centerView;
    private float actualView;
    private float visible;

    public Camera(Settings settings)
    {
        this.settings = settings;
        this.setDestination(this.settings.getFirstKey(), this.settings.getLastKey() - this.settings.getFirstKey());
        this.actualView = this.centerView;
        this.setAngle(this.settings.getAngle());
        this.setZoomFactor(this.settings.getZoomFactor());
    }

    private void setDestination(int firstKey, int diff)
    {
        // Integer division picks the middle key. Keys from 3 on use a repeating 12-entry table
        // plus a fixed step per octave: firstKey 0 and diff 30 give key 15, which is POS_OCTAVE[0]
        // plus one step of 14.559999. A negative key would index outside POS_START.
        int centerKey = firstKey + diff / 2;

        if (centerKey < 3)
        {
            this.centerView = Constants.POS_START[centerKey];
        } else
        {
            this.centerView = Constants.POS_OCTAVE[(centerKey - 3) % 12]
                    + ((centerKey - 3) / 12) * 14.559999f;
        }
    }

    public void setXPosition(float x)
    {
        if (x < 0.0f)
        {
            this.actualView = 0.0f;
        } else if (x > 108.16f)
        {
            this.actualView = 108.16f;
        } else
        {
            this.actualView = x;
        }
    }

    public float getXPosition()
    {
        return this.actualView;
    }

    public void setAngle(float angle)
    {
        if (angle < 0.0f)
        {
            angle = 0.0f;
        } else if (angle > 90.0f)
        {
            angle = 90.0f;
        }

        double b = Math.sqrt(1469.0f);
        // beta plus gamma reduces to 210 minus the angle, so any angle under 30 degrees takes the
        // 3000 branch. At 90 degrees the law of sines below gives about 31.4.
        double beta = 90.0f - angle + (90.0f - Math.toDegrees(Math.atan(20f / 74f)));
        double gamma = 30f + Math.toDegrees(Math.atan(20f / 74f));

        if ((beta + gamma) > 180.0f)
        {
            this.visible = 3000.0f;
        } else
        {
            double alpha = 180 - beta - gamma;
            this.visible = (float) ((b * Math.sin(Math.toRadians(gamma))) / Math.sin(Math
                    .toRadians(alpha)));
        }
        this.settings.setAngle(angle);
    }

    public float getVisibleArea()
    {
        if (this.visible / this.settings.getZoomFactor() + 25.0f > 3000.0f)
        {
            return 3000.0f;
        }
        return this.visible / this.settings.getZoomFactor() + 25.0f;
    }

    public void setZoomFactor(float zoomFactor)
    {
        if (zoomFactor < 0.3)
        {
            zoomFactor = 0.3f;
        } else if (zoomFactor > 3.5)
        {
            zoomFactor = 3.5f;
        }
        this.settings.setZoomFactor(zoomFactor);
    }

}
