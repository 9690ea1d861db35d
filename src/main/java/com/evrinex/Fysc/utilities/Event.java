/*
 * An input event handed by CommandManager to the current view tool or tool.
 */
package com.evrinex.Fysc.utilities;

public class Event
{
}
