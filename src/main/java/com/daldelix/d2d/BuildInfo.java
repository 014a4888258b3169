package com.daldelix.d2d;

/** The app version. */
final class BuildInfo {
    /**
     * A compile-time constant, so Java inlines it into every class that reads it.
     */
    static final String VERSION = "4.10.0";
}
