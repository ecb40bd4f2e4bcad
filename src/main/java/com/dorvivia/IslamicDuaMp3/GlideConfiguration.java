package com.dorvivia.IslamicDuaMp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Requests 32-bit ARGB_8888 decoding for images instead of a lower-depth format.
        glideBuilder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
