package com.welverio.syakirdaulay;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide to prefer ARGB_8888 decoding.
 */
public class GlideConfiguration
		implements com.bumptech.glide.d.a_2
{
	@Override
	public final void a( GlideBuilder builder )
	{
		// ARGB_8888 keeps full color and alpha at four bytes per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}

}
