#!/bin/bash
# Starts the assembled runtime: launch.sh <application id> <run folder> [application arguments...]
# The run folder holds the configuration area, the workspace (-data) and the install area (help files,
# widgets/). Extra JVM options come from $JAVA_OPTS. Without a DISPLAY it runs under its own Xvfb.
rt=$(cd "$(dirname "$0")" && pwd)/target/eclipse
app=$1; run=$(mkdir -p "$2" && cd "$2" && pwd); shift 2
mkdir -p "$run/configuration"
cp "$rt/configuration/config.ini" "$run/configuration/"
if [ -z "$DISPLAY" ]; then
	n=90; while [ -e /tmp/.X$n-lock ]; do n=$((n + 1)); done
	Xvfb :$n -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 & xvfb=$!
	export DISPLAY=:$n
	for i in $(seq 50); do [ -e /tmp/.X11-unix/X$n ] && break; sleep 0.1; done
fi
cp=$(ls "$rt"/plugins/org.eclipse.equinox.launcher-[0-9]*.jar)$(printf ':%s' "$rt"/javafx/*.jar)
GDK_BACKEND=x11 java -Dosgi.framework=file:$(ls "$rt"/plugins/org.eclipse.osgi-[0-9]*.jar) $JAVA_OPTS -cp "$cp" org.eclipse.equinox.launcher.Main \
	-install "file:$run/" -configuration "file:$run/configuration/" -data "file:$run/workspace/" \
	-clean -consoleLog -application "$app" "$@"
rc=$?
[ -n "$xvfb" ] && kill $xvfb
exit $rc
