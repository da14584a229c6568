package com.calvodex.dataengine.controller.actions;

/**
 * Plugin base for the report view actions of one engine. The host extends it and sets the subclass
 * in DE.plugins before DE.build(), which creates it through its public no-arg constructor. The
 * controller itself calls nothing on it.
 */
public abstract class ReportViewActions {
}
