package com.alnolix.fr.jsonc3api;

/**
 * Abstract class defining a body for a JSON oriented message.
 * 
 */
public abstract class Body {}
