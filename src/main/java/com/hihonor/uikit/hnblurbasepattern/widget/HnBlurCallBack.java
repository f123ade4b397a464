package com.hihonor.uikit.hnblurbasepattern.widget;

/**
 * Hears when the blur of a pattern's top or bottom bar turns on or off. Each change is told once.
 */
public interface HnBlurCallBack {
    /**
     * Content has scrolled under the top bar.
     */
    void topBlurEnabled();

    /**
     * The content is back at its top.
     */
    void topBlurDisabled();

    /**
     * Content lies under the bottom bar.
     */
    void bottomBlurEnabled();

    /**
     * The content has reached its end.
     */
    void bottomBlurDisabled();
}
