package com.spl.core;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone-side library of the same name, which no package registry serves. It
 * only keeps what MainCanvas hands it: that it was started, and the canvas it attaches.
 */
public final class AppRoot {
    private static boolean started;
    private static Canvas canvas;

    private AppRoot() {
    }

    public static void init() {
        started = true;
    }

    public static void attach(Canvas attached) {
        canvas = attached;
    }
}
