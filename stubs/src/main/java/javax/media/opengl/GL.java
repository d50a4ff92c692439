/*
 * Stand-in for JOGL 1.1's GL (stubs/, see README): JOGL 1.1 has no natives to be had, so this
 * class holds the members TordeBex calls and hands each on to the JOGL 2 GL2 it wraps.
 */
package javax.media.opengl;

import com.jogamp.opengl.GL2;

/**
 * In JOGL 1.1, GL is an interface that the library implements. This stub is a class holding only
 * these constants and methods, and it hands each call to the GL2 it was built with.
 */
public class GL {
	public static final int GL_BLEND = GL2.GL_BLEND;
	public static final int GL_COLOR_BUFFER_BIT = GL2.GL_COLOR_BUFFER_BIT;
	public static final int GL_COLOR_MATERIAL = GL2.GL_COLOR_MATERIAL;
	public static final int GL_DEPTH_BUFFER_BIT = GL2.GL_DEPTH_BUFFER_BIT;
	public static final int GL_DEPTH_TEST = GL2.GL_DEPTH_TEST;
	public static final int GL_LIGHT0 = GL2.GL_LIGHT0;
	public static final int GL_LIGHTING = GL2.GL_LIGHTING;
	public static final int GL_LINES = GL2.GL_LINES;
	public static final int GL_MODELVIEW = GL2.GL_MODELVIEW;
	public static final int GL_NORMALIZE = GL2.GL_NORMALIZE;
	public static final int GL_ONE_MINUS_SRC_ALPHA = GL2.GL_ONE_MINUS_SRC_ALPHA;
	public static final int GL_POLYGON = GL2.GL_POLYGON;
	public static final int GL_POSITION = GL2.GL_POSITION;
	public static final int GL_PROJECTION = GL2.GL_PROJECTION;
	public static final int GL_QUADS = GL2.GL_QUADS;
	public static final int GL_SMOOTH = GL2.GL_SMOOTH;
	public static final int GL_SRC_ALPHA = GL2.GL_SRC_ALPHA;
	public static final int GL_TEXTURE_2D = GL2.GL_TEXTURE_2D;

	private final GL2 gl;

	public GL(GL2 gl) {
		this.gl = gl;
	}

	public void glBegin(int mode) {
		gl.glBegin(mode);
	}

	public void glBlendFunc(int sfactor, int dfactor) {
		gl.glBlendFunc(sfactor, dfactor);
	}

	public void glClear(int mask) {
		gl.glClear(mask);
	}

	public void glClearColor(float red, float green, float blue, float alpha) {
		gl.glClearColor(red, green, blue, alpha);
	}

	public void glColor4f(float red, float green, float blue, float alpha) {
		gl.glColor4f(red, green, blue, alpha);
	}

	public void glDisable(int cap) {
		gl.glDisable(cap);
	}

	public void glEnable(int cap) {
		gl.glEnable(cap);
	}

	public void glEnd() {
		gl.glEnd();
	}

	public void glLightfv(int light, int pname, float[] params, int offset) {
		gl.glLightfv(light, pname, params, offset);
	}

	public void glLoadIdentity() {
		gl.glLoadIdentity();
	}

	public void glMatrixMode(int mode) {
		gl.glMatrixMode(mode);
	}

	public void glNormal3f(float x, float y, float z) {
		gl.glNormal3f(x, y, z);
	}

	public void glPopMatrix() {
		gl.glPopMatrix();
	}

	public void glPushMatrix() {
		gl.glPushMatrix();
	}

	public void glRotatef(float angle, float x, float y, float z) {
		gl.glRotatef(angle, x, y, z);
	}

	public void glScalef(float x, float y, float z) {
		gl.glScalef(x, y, z);
	}

	public void glShadeModel(int mode) {
		gl.glShadeModel(mode);
	}

	public void glTranslatef(float x, float y, float z) {
		gl.glTranslatef(x, y, z);
	}

	public void glVertex3f(float x, float y, float z) {
		gl.glVertex3f(x, y, z);
	}

	public void setSwapInterval(int interval) {
		gl.setSwapInterval(interval);
	}
}
