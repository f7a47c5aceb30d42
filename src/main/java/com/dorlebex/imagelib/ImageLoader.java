package com.dorlebex.imagelib;

/** Where a RequestHandler result came from. */
public class ImageLoader {

    /**
     * DISK is the only origin a result can report.
     */
    public enum LoadedFrom {
        DISK
    }
}
