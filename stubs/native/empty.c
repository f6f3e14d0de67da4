/* Stand-in for a native library that the Java side only loads (libbass.so, the audio library;
   libbfgCrypto.so): it has no JNI methods that Java calls. */
