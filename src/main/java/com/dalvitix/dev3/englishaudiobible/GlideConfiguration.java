package com.dalvitix.dev3.englishaudiobible;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that asks for images to be decoded preferring ARGB_8888.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
