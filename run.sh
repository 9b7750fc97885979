#!/usr/bin/env bash
# Starts the stub servers (stubs/server) and then the app under Robolectric (AppLauncher), with the
# app's settings pointed at the stubs. Arguments go to AppLauncher; commands are read from stdin.
set -euo pipefail
cd "$(dirname "$0")"
http_port="${STUB_HTTP_PORT:-18080}"
https_port="${STUB_HTTPS_PORT:-18443}"
work=target/stub

mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
classpath="target/test-classes:target/classes:$(cat target/classpath.txt)"

java -cp target/test-classes stubserver.StubServer stubs/data "$work" "$http_port" "$https_port" &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
until [ -f "$work/stub.p12" ] && (exec 3<>"/dev/tcp/127.0.0.1/$https_port") 2>/dev/null; do sleep 0.2; done

java -cp "$classpath" \
    -Djava.library.path=target/native \
    -Drobolectric.usePreinstrumentedJars=false \
    -Djavax.net.ssl.trustStore="$work/stub.p12" \
    -Djavax.net.ssl.trustStorePassword=changeit \
    -Djavax.net.ssl.trustStoreType=PKCS12 \
    -Denginep2p.broker.url="http://127.0.0.1:$http_port" \
    -Denginep2p.server2.url="https://127.0.0.1:$https_port/server2" \
    -Denginep2p.server7.url="https://127.0.0.1:$https_port/server7" \
    -Denginep2p.server2.channel="http://127.0.0.1:$http_port/live/server2-default.ts" \
    -Denginep2p.server7.channel="http://127.0.0.1:$http_port/live/server7-default.ts" \
    android.os.enginep2p.AppLauncher "$@"
