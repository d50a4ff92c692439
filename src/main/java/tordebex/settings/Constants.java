package tordebex.settings;

/**
 * Fixed values of the 3D view: the animator's frame rate, the x positions of the keys and the
 * colour tables of the note blocks and key markers.
 */
public class Constants {
	public static final int FPS = 60;

	/**
	 * x of keys 0 to 2 (A0, A#0, B0). White keys stand 2.08 apart and are 2 wide; a black key is
	 * 1 wide and straddles the gap between its white neighbours.
	 */
	public static final float[] POS_START = { 0f, 1.54f, 2.08f };

	/**
	 * x of C to B of the octave that begins at key 3 (C1); each further octave lies 14.559999
	 * (seven white keys) to the right.
	 */
	public static final float[] POS_OCTAVE = { 4.16f, 5.7f, 6.24f, 7.78f, 8.32f, 10.4f, 11.94f,
			12.48f, 14.02f, 14.56f, 16.1f, 16.64f };

	/**
	 * RGB triples, one per colour: a note block fades from COLORSTART at velocity 0 to COLOREND at
	 * velocity 127, a key marker from COLORSTART (factor 0) to COLOREND (factor 1).
	 */
	public static final float[] COLORSTART = {
			0.6f, 0.8f, 1f,
			0.6f, 1f, 0.6f,
			1f, 0.85f, 0.5f,
			0.9f, 0.7f, 1f,
			0.5f, 1f, 1f,
			1f, 1f, 0.6f,
			1f, 0.7f, 0.85f,
			0.8f, 0.8f, 0.8f };

	public static final float[] COLOREND = {
			0f, 0.2f, 0.8f,
			0f, 0.5f, 0f,
			0.8f, 0.4f, 0f,
			0.4f, 0f, 0.6f,
			0f, 0.5f, 0.5f,
			0.6f, 0.6f, 0f,
			0.7f, 0f, 0.3f,
			0.3f, 0.3f, 0.3f };
}
