/*
 * Makes Glide prefer full ARGB_8888 decoding for every image.
 */
package com.syvatec.lagusedihbanget;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
	
	@Override
	public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        // Every builder passed in gets PREFER_ARGB_8888 as its decode format.
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}
	/**
	 * No custom components are registered.
	 */
	@Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
