#!/bin/bash
# Starts the frame simulator (port 5253, stubs/simulator/frames.txt) and the workbench with the plug-in
# (the host application) from the runtime that `mvn -B verify` assembled. Under the current DISPLAY, or
# under its own Xvfb when there is none. Data of the run: runtime/target/run (workspace, logs, help files).
cd "$(dirname "$0")"
run=runtime/target/run
mkdir -p $run
java -jar stubs/simulator/target/framesim.jar stubs/simulator/frames.txt 5253 > $run/simulator.log 2>&1 & sim=$!
trap 'kill $sim' EXIT
bash runtime/launch.sh com.tallarix.rice.dashboardsuite.application $run "$@"
