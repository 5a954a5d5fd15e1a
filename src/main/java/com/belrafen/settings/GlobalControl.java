package com.belrafen.settings;

/**
 * The process-wide control settings that GlobalControlProvider hands out and GlobalControlDAO
 * stores. Nothing in the app reads its contents.
 */
public class GlobalControl
{
}
