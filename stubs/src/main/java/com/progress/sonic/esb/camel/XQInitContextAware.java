/*
 * Stand-in for Sonic ESB's XQInitContextAware interface, which only the Sonic ESB host provides.
 * It is empty: it lets a class that implements it compile outside the host.
 */
package com.progress.sonic.esb.camel;

public interface XQInitContextAware {
}
