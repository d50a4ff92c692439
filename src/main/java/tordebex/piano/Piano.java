/*
 * Builds the 88 keys of a piano and routes note, mark and marker calls to them by index, 0 to 87.
 * Three start keys come first, then seven octaves of twelve, then a closing C. showPiano draws
 * every key once per call, so each key applies at most one queued event per frame. Keys inside the
 * settings' first to last key range are drawn as usable.
 */
package tordebex.piano;

import javax.media.opengl.GL;

import tordebex.control.Controller;
import tordebex.settings.Constants;

public class Piano {
	private Controller controller;
	private Key[] key;
	
	private final String MODEL_END = "Cend";
	private final String[] MODEL_OCTAVE = {"C","flatnote","D","flatnote","E","F","flatnote","G","flatnote","A","flatnote","H"};
	private final String[] MODEL_START = {"Astart","flatnote","H"};
	private final String modeldir = "models";
	
	
	public Piano(Controller controller, GL gl){
		this.controller = controller;
		key = new Key[88];		
		
		for(int i=0; i<3; i++){
			key[i] = new Key(this.controller, gl,modeldir,MODEL_START[i],Constants.POS_START[i]);
		}
		
		for(int i=3; i<87; i++){
			// Integer division gives the octave, which is scaled by the octave width: i = 15 is
			// octave 1, so the key is a C at 14.56 plus POS_OCTAVE[0].
			key[i] = new Key(this.controller, gl,modeldir,MODEL_OCTAVE[(i-3)%12],(i-3)/12*14.559999f+Constants.POS_OCTAVE[(i-3)%12]);
		}
			
		key[87] = new Key(this.controller, gl,modeldir,MODEL_END,106.08f);
	}
	
	public Boolean isKeyMarked(int key){
		return this.key[key].isKeyMarked();
	}
	
	public void releaseAllKeys(){
		for(Key k: key)
			k.releaseKey();
	}
	
	/**
	 * A velocity of 0 counts as a release; auto-played notes move the key but leave its mark
	 * unchanged.
	 */
	public void sendKey(int key, int velocity, Boolean autoPlayed){
		if(velocity > 0){
			if(!autoPlayed)
				this.key[key].markKey(true);
			this.key[key].pressKey();
		}
		else{
			if(!autoPlayed)
				this.key[key].markKey(false);
			this.key[key].releaseKey();
		}
	}
	
	public void setKeyMarker(int key, int color, float factor){
		this.key[key].setMarkKeyFactor(color, factor);
	}
	
	public void setKeyMarkerOff(int key){
		this.key[key].setMarkKeyOff();
	}
	
	public void showPiano(){
		for(int i=0; i<controller.getSettings().getFirstKey(); i++)
			key[i].showKey(false);
		
		for(int i=controller.getSettings().getFirstKey(); i<=controller.getSettings().getLastKey(); i++)
			key[i].showKey(true);
		
		for(int i=controller.getSettings().getLastKey()+1; i<88; i++)
			key[i].showKey(false);
	}
}
