package com.cydaria.songs.lasthits;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

//Glide Configuration
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decode with ARGB_8888, giving four bytes per pixel and full alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
