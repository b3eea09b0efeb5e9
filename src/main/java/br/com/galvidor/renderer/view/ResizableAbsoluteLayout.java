/*
 * An absolute layout with a transparent background that scales itself through Scaller, optionally
 * clamping the requested scale factor between a minimum and a maximum before applying it.
 */
package br.com.galvidor.renderer.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsoluteLayout;

import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.renderer.view.util.Scaller;

public class ResizableAbsoluteLayout
		extends AbsoluteLayout
{
	/**
	 * A bound of zero or less, such as the default -1, counts as no bound; see hasMaxScale and
	 * hasMinScale.
	 */
	private float maxScale = -1;
	private float minScale = -1;

	public ResizableAbsoluteLayout( Context context )
	{
		super( context );
		setBackgroundColor( Color.TRANSPARENT );
	}

	protected void resizeChildsTo( float currentScale )
	{
		setScale( currentScale );
	}

	public void setScale( float scaleFromOriginal )
	{
		Scaller.scale( this, scaleFromOriginal );
	}

	/**
	 * Clamps the factor into the configured bounds, then applies it; with maxScale 3, a request of
	 * 4 is applied as 3. Returns true once a scale has been set.
	 */
	protected boolean resizeChildsBy( float scaleFromOriginal, Vector2D focus )
	{
		boolean ret = false;
		if ( hasMaxScale() && scaleFromOriginal > maxScale )
		{
			if ( maxScale == scaleFromOriginal )
				return ret;
			scaleFromOriginal = maxScale;
		}

		if ( hasMinScale() && scaleFromOriginal < minScale )
		{
			if ( minScale == scaleFromOriginal )
				return ret;
			scaleFromOriginal = minScale;
		}

		setScale( scaleFromOriginal );
		return true;
	}

	private boolean hasMinScale()
	{
		return minScale > 0;
	}

	private boolean hasMaxScale()
	{
		return maxScale > 0;
	}

	public void setMaxScale( float maxScale )
	{
		this.maxScale = maxScale;
	}
	
	public float getMaxScale()
	{
		return maxScale;
	}

	public void setMinScale( float minScale )
	{
		this.minScale = minScale;
	}
	
	public float getMinScale()
	{
		return minScale;
	}
}
