package com.melvetia.sultan_omani;

/** Another copy of the player screen: all of it is Audioplayer_1581257137_c9c60cee27's. */
public class Audioplayer_1581257137_b73bee5009 extends Audioplayer_1581257137_c9c60cee27 {}
