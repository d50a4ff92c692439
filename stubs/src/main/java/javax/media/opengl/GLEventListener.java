/*
 * Stand-in for JOGL 1.1's GLEventListener (stubs/, see README); GLCanvas calls it from the
 * JOGL 2 canvas it holds.
 */
package javax.media.opengl;

public interface GLEventListener {
	void init(GLAutoDrawable drawable);

	void display(GLAutoDrawable drawable);

	void reshape(GLAutoDrawable drawable, int x, int y, int width, int height);

	void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged);
}
