package com.mivorio.dev102374.app327326;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 stores four bytes per pixel and keeps full alpha and color precision.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
