#!/bin/sh
# Builds the JNI stand-in of the native library "reezn" (stubs/jni/reezn.c) with the machine's gcc into
# target/jni/libreezn.so, where the tests and the start find it (java.library.path).
set -eu
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/jni
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o target/jni/libreezn.so stubs/jni/reezn.c
