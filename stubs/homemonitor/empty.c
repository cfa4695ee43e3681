/*
 * Stand-in for two of the device vendor's native libraries that HomeMonitor loads before
 * libHMViewerJNI: libgnustl_shared.so (the C++ runtime) and libffmpeg-hm.so (the video decoder).
 * The stand-in viewer (hmviewer_jni.c) needs neither, so both are built from this empty unit;
 * they only have to exist so that System.loadLibrary finds them.
 */
typedef int empty_unit;
