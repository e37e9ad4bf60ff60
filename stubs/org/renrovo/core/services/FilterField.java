/*
 * Stand-in of the host's core (not part of this project): a field a server can filter on. No
 * plug-in here offers one.
 */
package org.renrovo.core.services;

public class FilterField {
}
