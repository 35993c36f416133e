/*
 * A Swing panel that shows one image at its natural size and never scales it. The image is fixed
 * when the panel is built.
 */
package com.talrabex.insight.core.jpeg2000;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Paints the image it is given at its top left corner.
 */
public class ImagePanel3 extends JPanel
{
	private final BufferedImage image;

	public ImagePanel3(BufferedImage image)
	{
		this.image = image;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// Lets an opaque panel fill its background first, so any area the image does not cover
		// shows no old pixels.
		super.paintComponent(g);
		g.drawImage(image, 0, 0, this);
	}//paintComponent(Graphics)
}//ImagePanel3
