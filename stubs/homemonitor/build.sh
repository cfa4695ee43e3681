#!/bin/bash
# Builds the stand-in of the native camera viewer for the machine it runs on (Arm or x86):
# libgnustl_shared.so and libffmpeg-hm.so (empty) and libHMViewerJNI.so, into the folder given.
# usage: build.sh OUTPUT_DIR   (JNI headers from $JAVA_HOME, else from the javac on the PATH)
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$out"
flags="-shared -fPIC -O2 -Wall -I$jdk/include -I$jdk/include/linux"
gcc $flags -o "$out/libgnustl_shared.so" "$here/empty.c"
gcc $flags -o "$out/libffmpeg-hm.so" "$here/empty.c"
gcc $flags -pthread -o "$out/libHMViewerJNI.so" "$here/hmviewer_jni.c"
