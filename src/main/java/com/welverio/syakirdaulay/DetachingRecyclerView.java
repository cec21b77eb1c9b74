/*
 * A RecyclerView that, once detached from the window, swaps its adapter for null; the three
 * constructors only pass their arguments through to RecyclerView.
 */
package com.welverio.syakirdaulay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView( Context context )
	{
		super( context );
	}

	public DetachingRecyclerView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public DetachingRecyclerView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Runs after the superclass's detach handling; true asks RecyclerView to remove and
		// recycle the current item views as the adapter is dropped.
		swapAdapter( null, true );
	}
}
