package com.oblario.wtads;

/**
 * Marker interface for banner ad views.
 * 
 * The interface is "empty"; WebAdView implements it.
 */
public interface AdMarker {}
