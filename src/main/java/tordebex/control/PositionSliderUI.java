/*
 * Paints a Metal-style slider whose track shows a start and end marker, both kept as percentages
 * of the slider maximum, and fills the track only from the start marker to the thumb centre,
 * clipped at the end marker. paintTrack hands off to oceanPaintTrack, which takes its origin from
 * getPaintTrackRect and draws the bracket shapes through drawMarkers. A custom track listener
 * drops right-button presses and releases and passes every other press, release and drag on to a
 * stock TrackListener.
 */
package tordebex.control;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalSliderUI;

/*
 * PositionSliderUI is used to paint range of slider
 * 
 */

public class PositionSliderUI extends MetalSliderUI
{

	/**
	 * Percentages from 0 to 100 of the track width, not slider values, so the defaults span the
	 * whole track.
	 */
	private int startMarker = 0;
	private int endMarker = 100;

	protected CustomTrackListener createTrackListener(JSlider slider)
	{
		return new CustomTrackListener();
	}

	protected class CustomTrackListener extends BasicSliderUI.TrackListener
	{
		/**
		 * Events that pass the button check are forwarded to this separate stock listener, so
		 * default thumb dragging and clicking still happen through it.
		 */
		BasicSliderUI.TrackListener trackListener = new TrackListener();

		public void mouseReleased(MouseEvent e)
		{
			// Right clicks never move the thumb.
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				// right button is ignored
			}
			else
			{
				trackListener.mouseReleased(e);
			}

		}

		public void mousePressed(MouseEvent e)
		{
			// BUTTON3 is the right button, so a right press does not move the thumb.
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				// right button is ignored
			}
			else
			{
				trackListener.mousePressed(e);
			}

		}

		public void mouseDragged(MouseEvent e)
		{
			trackListener.mouseDragged(e);
		}
	}

	/*
	 * Paint the track
	 */
	public void paintTrack(Graphics g)
	{
		// use the same method as the Ocean L&F
		oceanPaintTrack(g);
	}

	/*
	 * Set the start marker
	 */
	public void setStartMarker(JSlider slider)
	{
		// Float division keeps the ratio from truncating to 0; for example value 250 with maximum
		// 1000 gives 250 / 1000 * 100 = 25.
		float flStartMarker = slider.getValue();
		float flMaximum = slider.getMaximum();
		startMarker = Math.round(flStartMarker / flMaximum * 100);
	}

	/**
	 * Set the start marker
	 * 
	 * @param newStartMarker
	 * @param slider
	 */
	public void setStartMarker(int newStartMarker, JSlider slider)
	{
		// Same conversion as the one-argument form, but with a given value instead of the current
		// thumb position.
		float flStartMarker = newStartMarker;
		float flMaximum = slider.getMaximum();
		startMarker = Math.round(flStartMarker / flMaximum * 100);
	}

	public int getMiddleOfThumb()
	{

		Rectangle paintRect = getPaintTrackRect();
		// Thumb centre in pixels measured from the painted track's left edge, using the same
		// formula oceanPaintTrack uses for its fill.
		return thumbRect.x + (thumbRect.width / 2) - paintRect.x;
	}

	/*
	 * Set the end marker
	 */
	public void setEndMarker(JSlider slider)
	{
		float flEndMarker = slider.getValue();
		float flMaximum = slider.getMaximum();
		endMarker = Math.round(flEndMarker / flMaximum * 100);
	}

	/**
	 * Set the end marker
	 * 
	 * @param newEndMarker
	 * @param slider
	 */
	public void setEndMarker(int newEndMarker, JSlider slider)
	{
		float flEndMarker = newEndMarker;
		float flMaximum = slider.getMaximum();
		endMarker = Math.round(flEndMarker / flMaximum * 100);
	}

	/**
	 * Draw markers
	 * 
	 * @param g
	 * @param startMarker
	 * @param endMarker
	 */
	private void drawMarkers(Graphics g, int startMarker, int endMarker)
	{
		g.setColor(MetalLookAndFeel.getBlack());
		// Coordinates are relative to the track origin set by oceanPaintTrack; the start bracket
		// is three vertical lines just left of the marker from y -6 to 11, with three-line caps
		// reaching right at top and bottom, and the end bracket mirrors it.
		g.drawLine(startMarker - 3, -6, startMarker - 3, 11);
		g.drawLine(startMarker - 2, -6, startMarker - 2, 11);
		g.drawLine(startMarker - 1, -6, startMarker - 1, 11);

		g.drawLine(startMarker - 3, -6, startMarker + 2, -6);
		g.drawLine(startMarker - 3, -5, startMarker + 2, -5);
		g.drawLine(startMarker - 3, -4, startMarker + 2, -4);

		g.drawLine(startMarker - 3, 11, startMarker + 2, 11);
		g.drawLine(startMarker - 3, 10, startMarker + 2, 10);
		g.drawLine(startMarker - 3, 9, startMarker + 2, 9);

		g.drawLine(endMarker + 3, -6, endMarker + 3, 11);
		g.drawLine(endMarker + 2, -6, endMarker + 2, 11);
		g.drawLine(endMarker + 1, -6, endMarker + 1, 11);

		g.drawLine(endMarker + 3, -6, endMarker - 2, -6);
		g.drawLine(endMarker + 3, -5, endMarker - 2, -5);
		g.drawLine(endMarker + 3, -4, endMarker - 2, -4);

		g.drawLine(endMarker + 3, 11, endMarker - 2, 11);
		g.drawLine(endMarker + 3, 10, endMarker - 2, 10);
		g.drawLine(endMarker + 3, 9, endMarker - 2, 9);

		// lines for track
		g.setColor(MetalLookAndFeel.getWhite());
		// White lines between the markers mark the chosen range inside the track.
		g.drawLine(startMarker + 1, 1, endMarker - 1, 1);
		g.drawLine(startMarker + 1, 2, endMarker - 1, 2);
		g.drawLine(startMarker + 1, 3, endMarker - 1, 3);
		g.drawLine(startMarker + 1, 4, endMarker - 1, 4);
	}

	/**
	 * Paint the track in the style of the Ocean theme
	 * 
	 * @param g
	 */
	private void oceanPaintTrack(Graphics g)
	{

		Color sliderAltTrackColor = (Color) UIManager
				.get("Slider.altTrackColor");

		Rectangle paintRect = getPaintTrackRect();
		// Shift the origin so all later drawing uses track-local pixels; it is undone at the end.
		g.translate(paintRect.x, paintRect.y);
		int width = paintRect.width;
		int height = paintRect.height;
		int middleOfThumb = thumbRect.x + (thumbRect.width / 2) - paintRect.x;
		// Convert percent to pixels: width 400 and startMarker 25 give 100.
		int flStartMarker = Math.round((width / 100F) * startMarker);
		int flEndMarker = Math.round((width / 100F) * endMarker);

		int fillLeft = flStartMarker;
		int fillRight = middleOfThumb;

		// border
		g.setColor(MetalLookAndFeel.getControlDarkShadow());
		g.drawRect(0, 0, width, height - 1);

		// shadow line
		g.setColor(MetalLookAndFeel.getPrimaryControlShadow());
		g.drawLine(1, 1, width - 1, 1); // top

		drawMarkers(g, flStartMarker, flEndMarker);
		// keep the fill inside the marker range
		if (middleOfThumb < flStartMarker)
		{
			// Thumb left of the start marker: the fill collapses to a single point at the start
			// marker.
			fillLeft = flStartMarker;
			fillRight = flStartMarker;

		}
		else if (middleOfThumb > flEndMarker)
		{
			// Thumb past the end marker: the fill stops at the end marker while still starting at
			// the start marker.
			fillRight = flEndMarker;

		}

		g.setColor(MetalLookAndFeel.getWhite());
		g.drawLine(fillLeft, 1, fillRight, 1);

		g.setColor(sliderAltTrackColor);
		g.drawLine(fillLeft, 2, fillRight, 2);

		g.setColor(MetalLookAndFeel.getControlShadow());
		g.drawLine(fillLeft, 3, fillRight, 3);

		g.setColor(MetalLookAndFeel.getPrimaryControlShadow());
		g.drawLine(fillLeft, 4, fillRight, 4);

		// Restore the origin so later painting by the superclass is not offset.
		g.translate(-paintRect.x, -paintRect.y);
	}

	/*
	 * Get position of the track
	 */
	private Rectangle getPaintTrackRect()
	{
		int trackLeft = 0;
		int trackRight = 0;
		int trackTop = 0;
		int trackBottom = 0;

		// for horizontal slider
		if (slider.getOrientation() == JSlider.HORIZONTAL)
		{
			// A horizontal track sits at the bottom of trackRect above the thumb overhang and is
			// getTrackWidth pixels tall.
			trackBottom = (trackRect.height - 1 - getThumbOverhang());
			trackTop = (trackBottom - (getTrackWidth() - 1));
			trackRight = trackRect.width - 1;
		}
		else
		{
			trackLeft = (trackRect.width - getThumbOverhang() - getTrackWidth());
			trackRight = (trackRect.width - getThumbOverhang() - 1);
			trackBottom = (trackRect.height - 1);
		}

		return new Rectangle(trackRect.x + trackLeft, trackRect.y + trackTop,
				trackRight - trackLeft, trackBottom - trackTop);
	}

	/*
	 * Mouse press handler
	 */
	protected void handlePressTrack(MouseEvent e)
	{
		// Uses the listener made by createTrackListener, so a right press is ignored here too.
		trackListener.mousePressed(e);
	}

}
