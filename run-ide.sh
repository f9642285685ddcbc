#!/bin/bash
# Starts the built Java Card IDE on $DISPLAY with the workspace given as first argument
# (default: a fresh one under /tmp). Build it first with ./mvnw -B verify.
set -eu
ARCH=$(uname -m); [ "$ARCH" = "arm64" ] && ARCH=aarch64
cd "$(dirname "$0")/product/target/products/com.sylario.ndk.ojcf.ide/linux/gtk/$ARCH"
exec java -jar plugins/org.eclipse.equinox.launcher_*.jar -nosplash -consoleLog -data "${1:-$(mktemp -d /tmp/ojcf-ws.XXXX)}"
