/*
 * Stand-in for JOGL 1.1's GLU (stubs/, see README): JOGL 2's GLU, which works on the current
 * context.
 */
package javax.media.opengl.glu;

public class GLU extends com.jogamp.opengl.glu.GLU {
}
