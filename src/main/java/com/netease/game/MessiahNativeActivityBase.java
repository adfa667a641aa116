/*
 * Activity that claims its window's surface with takeSurface. The window's views then no longer
 * draw into it, and the surface's creation, size changes, redraw requests and destruction are
 * reported through the SurfaceHolder callbacks below. All of these callbacks are empty here, for
 * subclasses to override.
 */
package com.netease.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceHolder;

/**
 * Base of the engine's activity. Like a native activity it takes the window's surface itself, so
 * the engine draws on the whole window; the subclass never sets a content view and hands each
 * surface event on to the engine.
 */
public class MessiahNativeActivityBase extends Activity implements SurfaceHolder.Callback2
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Called right after super.onCreate, so the callbacks are registered before the window's
		// surface is first created.
		getWindow().takeSurface(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
