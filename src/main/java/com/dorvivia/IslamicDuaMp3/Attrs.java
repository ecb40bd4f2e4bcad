package com.dorvivia.IslamicDuaMp3;

/**
 * The styleable arrays that the custom views read by fixed index.
 */
final class Attrs {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
