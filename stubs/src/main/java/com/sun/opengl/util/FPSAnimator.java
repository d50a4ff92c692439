/*
 * Stand-in for JOGL 1.1's FPSAnimator (stubs/, see README): JOGL 2's FPSAnimator over the
 * JOGL 2 canvas that the stand-in GLCanvas holds.
 */
package com.sun.opengl.util;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;

public class FPSAnimator extends com.jogamp.opengl.util.FPSAnimator {
	public FPSAnimator(GLAutoDrawable drawable, int fps, boolean scheduleAtFixedRate) {
		super(((GLCanvas) drawable).getCanvas(), fps, scheduleAtFixedRate);
	}
}
