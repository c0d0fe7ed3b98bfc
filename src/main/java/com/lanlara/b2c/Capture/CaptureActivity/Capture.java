/*
 * Holds the two enums that select a capture's quality and mode.
 */
package com.lanlara.b2c.Capture.CaptureActivity;

/** The qualities and modes a capture is made in. */
public class Capture {

    public enum CaptureQuality {MEDIUM, HIGH}

    public enum CaptureMode {MOVIE_FILE}
}
