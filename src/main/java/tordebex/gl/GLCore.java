/*
 * Draws the piano scene in a JOGL canvas that acts as its own event listener. init fetches the GL
 * context and lets the Controller build the piano with it. It then sets up one light, depth
 * testing and textures, and starts an FPSAnimator that drives display at Constants.FPS. Each frame
 * rebuilds projection and view from scratch and applies the tilt angle and zoom read from
 * Settings. It then shifts the scene by the Camera's x position before the Controller's piano and
 * note objects draw themselves.
 */
package tordebex.gl;

import com.sun.opengl.util.FPSAnimator;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;

import tordebex.control.Controller;
import tordebex.settings.Constants;

/**
 * Handles the drawing instructions
 * 
 */
public class GLCore extends GLCanvas implements GLEventListener
{
    private static final long serialVersionUID = 6211076206610435832L;

    private Controller controller;

    private GL gl;
    private GLU glu;
    private FPSAnimator animator;

    public GLCore(Controller controller)
    {
        this.controller = controller;
    }

    public void init(GLAutoDrawable drawable)
    {
        this.gl = drawable.getGL();
        this.glu = new GLU();

        // A swap interval of 1 ties each buffer swap to vertical sync.
        this.gl.setSwapInterval(1);

        this.controller.initPiano(this.gl);

        // Light
        float l_position[] = { 0.0f, 60.0f, 60.0f, 1.0f };

        this.gl.glEnable(GL.GL_LIGHTING);
        this.gl.glEnable(GL.GL_LIGHT0);

        this.gl.glEnable(GL.GL_DEPTH_TEST);
        // Needed because the zoom glScalef in display also scales normals, which would otherwise
        // distort the lighting.
        this.gl.glEnable(GL.GL_NORMALIZE);

        this.gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, l_position, 0);

        // Enable textures
        this.gl.glEnable(GL.GL_TEXTURE_2D);

        // Smooth
        this.gl.glShadeModel(GL.GL_SMOOTH);

        // Set the backgroundcolor
        this.gl.glClearColor(0.7f, 0.7f, 0.7f, 0.0f);

        // Started last, so animated frames run only after the piano and GL state above exist.
        this.animator = new FPSAnimator(drawable, Constants.FPS, true);
        this.animator.start();
    }

    public void display(GLAutoDrawable drawable)
    {
        this.gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        this.gl.glClearColor(0.7f, 0.7f, 0.7f, 0.0f);

        // Set camera
        this.gl.glMatrixMode(GL.GL_PROJECTION);
        this.gl.glLoadIdentity();
        // The far plane of 3000 equals the cap in Camera.getVisibleArea. The aspect ratio is taken
        // from the drawable on every frame, so reshape needs no work.
        this.glu.gluPerspective(
                60.0f,
                ((float) drawable.getWidth()) / ((float) drawable.getHeight()),
                1.0f, 3000.0f);

        this.gl.glMatrixMode(GL.GL_MODELVIEW);
        this.gl.glLoadIdentity();

        this.glu.gluLookAt(0.0f, 10.0f, 37.0f, 0.0f, 10.0f, 0.0f, 0.0f, 1.0f,
                0.0f);

        this.gl.glPushMatrix();

        this.gl.glRotatef(this.controller.getSettings().getAngle(), 1.0f, 0,
                0.0f);
        // Translating by 9, scaling, then translating back makes the zoom scale about z = 9
        // instead of the origin.
        this.gl.glTranslatef(0.0f, 0.0f, 9.0f);
        this.gl.glScalef(this.controller.getSettings().getZoomFactor(),
                this.controller.getSettings().getZoomFactor(), this.controller
                        .getSettings().getZoomFactor());
        this.gl.glTranslatef(0.0f, 0.0f, -9.0f);
        this.showScene();

        this.gl.glPopMatrix();
    }

    public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged)
    {
    }

    public void reshape(GLAutoDrawable drawable, int x, int y, int w,
            int h)
    {
    }

    /**
     * Shows the objects
     */
    private void showScene()
    {
        this.gl.glPushMatrix();
        // Negating the camera x position scrolls the whole scene sideways. Notes are drawn only
        // once a MIDI file has been loaded.
        this.gl.glTranslatef(-this.controller.getCamera().getXPosition(), 0,
                0.0f);

        if (this.controller.getMidiLoader() != null)
        {
            this.controller.getNotes().showNotes();
        }
        this.controller.getPiano().showPiano();
        this.controller.getNotes().showLines();

        this.gl.glPopMatrix();
    }

}
