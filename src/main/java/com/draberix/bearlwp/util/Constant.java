/*
 * Holds a static int shared across the app, zero until assigned.
 */
package com.draberix.bearlwp.util;

public class Constant {
   public static int  wallpaperLocation;

}
