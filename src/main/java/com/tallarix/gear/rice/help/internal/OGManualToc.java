/*
 * Declares an empty class with no fields or methods.
 */
package com.tallarix.gear.rice.help.internal;

public class OGManualToc
{
}
