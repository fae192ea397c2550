// Stand-in for Glide's GlideBuilder under its obfuscated names ("f_2"): field g is the decode
// format Glide uses for bitmaps.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
