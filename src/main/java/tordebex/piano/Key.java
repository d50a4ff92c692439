/*
 * Draws one animated piano key from an OBJ model loaded off the classpath. Press and release calls
 * from other threads only queue booleans, and showKey, on the render thread, takes one per frame
 * to set the key's tilt. drawKeyModel then picks the colour: the red mark wins over the fading
 * marker colour, which wins over the default. Keys outside the playable range are drawn at alpha
 * 0.3.
 */
package tordebex.piano;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.media.opengl.GL;

import tordebex.control.Controller;
import tordebex.gl.GLModel;
import tordebex.settings.Constants;

public class Key {
	/**
	 * Used only in the constructor to open the model resource.
	 */
	private ClassLoader cl;
	private Controller controller;
	private Boolean flattone = false;
	private GL gl;
	/**
	 * Concurrent queue so event threads can add while the render thread polls; true means press,
	 * false means release.
	 */
	private ConcurrentLinkedQueue<Boolean> keyQueue;
	/**
	 * Tilt in degrees applied while pressed: 4 for flat keys, 6 for the others.
	 */
	private float limit;
	/**
	 * Keeps the last applied tilt, so a frame with no queued event draws the key as before.
	 */
	private float rotation = 0;
	private Boolean mark = false;
	/**
	 * Blend weight between COLORSTART and COLOREND; 0 disables the marker colouring.
	 */
	private float markKeyFactor = 0.0f;
	private GLModel model;
	private float[] pos;
	private int color;
	
	Key(Controller controller, GL gl, String modeldir, String modelname, float distance){
		this.gl = gl;
		this.controller = controller;
		pos = new float[3];
		pos[0] = distance;
		pos[1] = 0.0f;
		pos[2] = 0.0f;
		
	    keyQueue = new ConcurrentLinkedQueue<Boolean>();
		
		cl = this.getClass().getClassLoader();
		
		// Keys built from the flatnote model get the smaller tilt and the black and translucent
		// colour scheme.
		if(modelname == "flatnote") {
			flattone = true;
			limit = 4f;
		}
		else {
			limit = 6f;
		}
		try{
			InputStream is = cl.getResourceAsStream("models/"+modelname+".obj");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			
		  	model = new GLModel(br, gl);			
		  	
		  	br.close();
		  	is.close();
  	
		}catch(Exception e){}
	}
	
	private void drawKeyModel(Boolean useable){
		gl.glEnable(GL.GL_BLEND);
		gl.glEnable(GL.GL_COLOR_MATERIAL);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

		if(flattone){
			if(useable){
			    if(mark){
			    	gl.glColor4f(1f, 0.2f, 0.2f, 0.7f);
			    }
			    else if(controller.getSettings().isMarkKeysOn() && markKeyFactor > 0){
			    	// The color index picks an RGB triple, so entry n starts at offset 3n.
			    	float r = Constants.COLORSTART[color*3 + 0];
			    	float g = Constants.COLORSTART[color*3 + 1];
			    	float b = Constants.COLORSTART[color*3 + 2];

			    	float radd = Constants.COLOREND[color*3 + 0];
			    	float gadd = Constants.COLOREND[color*3 + 1];
			    	float badd = Constants.COLOREND[color*3 + 2];
			    	// Linear blend from start towards end: a start of 1.0, an end of 0.2 and a
			    	// factor of 0.5 give 1.0 - 0.8 * 0.5 = 0.6.
			    	gl.glColor4f(r - (r-radd) * markKeyFactor, g - (g-gadd) * markKeyFactor, b - (b - badd) * markKeyFactor, 1f);
			    }
			    else{
			    	gl.glColor4f(0f, 0f, 0f, 0.8f);
			    }
			}
			else{
				gl.glColor4f(0f, 0f, 0f, 0.3f);
			}
		}
		else{
			if(useable){
			    if(mark){
			    	gl.glColor4f(1f, 0.2f, 0.2f, 0.7f);
			    }
			    else if(controller.getSettings().isMarkKeysOn() && markKeyFactor > 0){
			    	float r = Constants.COLORSTART[color*3 + 0];
			    	float g = Constants.COLORSTART[color*3 + 1];
			    	float b = Constants.COLORSTART[color*3 + 2];

			    	float radd = Constants.COLOREND[color*3 + 0];
			    	float gadd = Constants.COLOREND[color*3 + 1];
			    	float badd = Constants.COLOREND[color*3 + 2];
			    	gl.glColor4f(r - (r-radd) * markKeyFactor, g - (g-gadd) * markKeyFactor, b - (b - badd) * markKeyFactor, 1f);
			    }
			    else{
			    	gl.glColor4f(1f, 1f, 1f, 1f);
			    }
			}
			else{
				gl.glColor4f(1f, 1f, 1f, 0.3f);
			}
		}
		model.draw(gl);
		
		gl.glDisable(GL.GL_COLOR_MATERIAL);
		gl.glDisable(GL.GL_BLEND);
	}
	
	public Boolean isKeyMarked(){
		return mark;
	}
	
	public void markKey(Boolean mark){
		this.mark = mark;
	}
	
	public void pressKey(){
		keyQueue.add(true);
	}
	
	public void releaseKey(){
		keyQueue.add(false);
	}
	
	public void setMarkKeyFactor(int color, float factor){
		this.color = color;
		markKeyFactor = factor;
	}
	
	public void setMarkKeyOff(){
		markKeyFactor = 0.0f;
	}
	
	public void showKey(Boolean useable){
		gl.glPushMatrix();

		// thin out a backlog of queued key events
		int max = 20;
		// The loop bound is re-read after each poll, so 25 queued events drop 12 and leave 13.
		if(keyQueue.size() > max){
			 for(int i = 0; i < keyQueue.size() - 1; i++){
				keyQueue.poll();
			 }
		}
		Boolean keyPressed;
		// Only one event is applied per frame, so a press and release queued together show over
		// two frames.
		if((keyPressed = keyQueue.poll()) != null){
			if(keyPressed){
				rotation = limit;
			}
			else{
				rotation = 0;
			}
		}
		// Rotating before translating tilts the key about the X axis after it is moved along X to
		// its place on the keyboard.
		gl.glRotatef(rotation, 1f, 0f, 0f);
		gl.glTranslatef(pos[0], pos[1], pos[2]);
		
		drawKeyModel(useable);
		gl.glPopMatrix();
	}
}
