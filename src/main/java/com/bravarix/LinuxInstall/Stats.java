/*
 * Declares an empty public class Stats with no fields or methods.
 */
package com.bravarix.LinuxInstall;

public class Stats {

}
