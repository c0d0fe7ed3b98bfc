package com.lanlara.b2c.Widgets;

/** The type of the call screen's view logger field, which nothing sets. */
public class Debug_ViewLogger {
}
