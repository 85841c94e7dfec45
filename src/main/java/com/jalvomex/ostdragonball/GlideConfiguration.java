package com.jalvomex.ostdragonball;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // decode images as ARGB_8888 by default
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
}
