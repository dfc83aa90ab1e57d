#!/bin/bash
# Runs the test bundle's tests in the assembled runtime with the frame simulator serving
# tests/data/frames.txt on the test port (system property framesim.port).
here=$(cd "$(dirname "$0")" && pwd); root=$(dirname "$here")
port=${FRAMESIM_TEST_PORT:-15253}
run=$here/target/test-run
rm -rf "$run"; mkdir -p "$run/widgets"
java -jar "$root/stubs/simulator/target/framesim.jar" "$root/tests/data/frames.txt" $port > "$run/simulator.log" 2>&1 & sim=$!
trap 'kill $sim' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
JAVA_OPTS="$JAVA_OPTS -Dframesim.port=$port" timeout 1800 bash "$here/launch.sh" com.tallarix.gear.rice.tests.application "$run" 2>&1 | tee "$run/test.log"
rc=${PIPESTATUS[0]}
grep -q '^Tests: [0-9]* passed, 0 failed$' "$run/test.log" || rc=1
exit $rc
