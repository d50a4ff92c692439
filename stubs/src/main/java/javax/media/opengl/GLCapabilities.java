/*
 * Stand-in for JOGL 1.1's GLCapabilities (stubs/, see README): JOGL 2's, with a GL2 profile.
 */
package javax.media.opengl;

import com.jogamp.opengl.GLProfile;

public class GLCapabilities extends com.jogamp.opengl.GLCapabilities {
	public GLCapabilities() {
		super(GLProfile.get(GLProfile.GL2));
	}
}
