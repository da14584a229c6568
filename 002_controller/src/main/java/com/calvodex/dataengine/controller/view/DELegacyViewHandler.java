package com.calvodex.dataengine.controller.view;

/**
 * Plugin base for the host's legacy view handler, shared by both engines. The host sets its
 * subclass in DE.plugins before DE.build(), which creates it through its public no-arg
 * constructor. The controller itself calls nothing on it.
 */
public abstract class DELegacyViewHandler {
}
