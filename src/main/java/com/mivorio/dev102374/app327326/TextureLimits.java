package com.mivorio.dev102374.app327326;

/** The largest bitmap a hardware canvas takes, recorded by the MaxTextureSize views; 0 until then. */
public final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
