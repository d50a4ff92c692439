/*
 * Stand-in for JOGL 1.1's GLCanvas (stubs/, see README): a panel that shows JOGL 2's AWT
 * GLCanvas in its centre and hands listeners on to it, calling the JOGL 1.1 listeners with
 * itself as the drawable.
 */
package javax.media.opengl;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public class GLCanvas extends Panel implements GLAutoDrawable {
	private static final long serialVersionUID = 1L;
	private final com.jogamp.opengl.awt.GLCanvas canvas;
	private GL gl;

	public GLCanvas() {
		this(new GLCapabilities());
	}

	public GLCanvas(GLCapabilities capabilities) {
		super(new BorderLayout());
		canvas = new com.jogamp.opengl.awt.GLCanvas(capabilities);
		add(canvas, BorderLayout.CENTER);
	}

	/** The JOGL 2 canvas that draws, for FPSAnimator. */
	public com.jogamp.opengl.awt.GLCanvas getCanvas() {
		return canvas;
	}

	/** The GL of the current context, null until the canvas has been initialised. */
	public GL getGL() {
		return gl;
	}

	public void addGLEventListener(final GLEventListener listener) {
		canvas.addGLEventListener(new com.jogamp.opengl.GLEventListener() {
			public void init(com.jogamp.opengl.GLAutoDrawable drawable) {
				gl = new GL(drawable.getGL().getGL2());
				listener.init(GLCanvas.this);
			}

			public void display(com.jogamp.opengl.GLAutoDrawable drawable) {
				listener.display(GLCanvas.this);
			}

			public void reshape(com.jogamp.opengl.GLAutoDrawable drawable, int x, int y, int width,
					int height) {
				listener.reshape(GLCanvas.this, x, y, width, height);
			}

			public void dispose(com.jogamp.opengl.GLAutoDrawable drawable) {
			}
		});
	}

	public synchronized void addMouseListener(MouseListener listener) {
		canvas.addMouseListener(listener);
	}

	public synchronized void addMouseMotionListener(MouseMotionListener listener) {
		canvas.addMouseMotionListener(listener);
	}

	public synchronized void addMouseWheelListener(MouseWheelListener listener) {
		canvas.addMouseWheelListener(listener);
	}
}
