package com.telbelor;

/**
 * Reader of the expansion (OBB) file. NeActivity only declares a field of this type; reading the
 * file is the native game's work.
 */
public class NotObbReader {
}
