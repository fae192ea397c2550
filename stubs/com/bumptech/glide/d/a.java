// Stand-in for Glide's GlideModule under its obfuscated names ("d.a"): a(f_2) sets options on
// the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
