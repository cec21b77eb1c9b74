/*
 * A Glide module whose applyOptions makes the builder prefer ARGB_8888 decoding;
 * registerComponents adds nothing.
 */
package com.welverio.syakirdaulay;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide to prefer ARGB_8888 decoding.
 */
public class GlideConfiguration
		implements com.bumptech.glide.module.GlideModule
{
	@Override
	public final void applyOptions( Context context, GlideBuilder builder )
	{
		// ARGB_8888 stores four bytes per pixel.
		builder.setDecodeFormat( DecodeFormat.PREFER_ARGB_8888 );
	}

	@Override
	public void registerComponents( Context context, Glide glide )
	{
	}

}
