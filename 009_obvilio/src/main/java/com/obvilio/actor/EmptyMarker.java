package com.obvilio.actor;

/**
 * Final marker class — empty placeholder
 */
public final class EmptyMarker {
}
