/*
 * Stand-in for JOGL 1.1's GLAutoDrawable (stubs/, see README): the drawable that the
 * GLEventListener calls hand over, with the members TordeBex calls.
 */
package javax.media.opengl;

public interface GLAutoDrawable {
	GL getGL();

	int getWidth();

	int getHeight();
}
