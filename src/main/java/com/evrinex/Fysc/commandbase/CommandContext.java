/*
 * What a command is given when it runs; the commands of this app need nothing from it, so every
 * generateContext returns null.
 */
package com.evrinex.Fysc.commandbase;

public class CommandContext
{
}
