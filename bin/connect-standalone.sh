#!/usr/bin/env bash
# Starts a single-node Kafka broker (KRaft, 127.0.0.1:9092, controller on 127.0.0.1:9093) and a
# standalone Kafka Connect worker (REST on 127.0.0.1:8083) whose plugin.path lists every built
# plug-in directory (*/target/plugin), running the connector .properties files given as arguments.
# Both come from Maven Central through the host module (host/pom.xml).
#
#   bin/connect-standalone.sh [--smoke] [connector.properties ...]
#
# Runs in the foreground until Ctrl-C, then stops the worker and the broker.
# --smoke: waits until the worker's REST API answers, prints GET /connector-plugins (JSON) on
#          stdout, stops everything and exits 0 (non-zero if the worker did not come up).
# Environment: KAFKA_OPTS (extra JVM options of the worker, e.g. -Daws.endpointUrlSqs=...),
# KAFKA_PORT, CONTROLLER_PORT, REST_PORT, BUILD_SUFFIX (plug-ins from target$BUILD_SUFFIX/plugin),
# WORK_DIR (data, offsets and logs; a new temp dir by default).
set -euo pipefail

ROOT=$(cd "$(dirname "$0")/.." && pwd)
HOST="$ROOT/host"
KAFKA_PORT=${KAFKA_PORT:-9092}
CONTROLLER_PORT=${CONTROLLER_PORT:-9093}
REST_PORT=${REST_PORT:-8083}
SMOKE=0
if [ "${1:-}" = "--smoke" ]; then SMOKE=1; shift; fi

connectors=()
for f in "$@"; do
  [ -f "$f" ] || { echo "no such file: $f" >&2; exit 2; }
  connectors+=("$(cd "$(dirname "$f")" && pwd)/$(basename "$f")")
done

# The host's class path, resolved once and kept in host/target.
CP_FILE="$HOST/target/classpath.txt"
if [ ! -s "$CP_FILE" ] || [ "$HOST/pom.xml" -nt "$CP_FILE" ]; then
  mkdir -p "$HOST/target"
  mvn -B -q -Dstyle.color=never -f "$HOST/pom.xml" dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile="$CP_FILE" >&2
fi
CP=$(cat "$CP_FILE")

for port in "$KAFKA_PORT" "$CONTROLLER_PORT" "$REST_PORT"; do
  if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    echo "port 127.0.0.1:$port is already in use" >&2; exit 1
  fi
done

WORK=${WORK_DIR:-$(mktemp -d -t connect-standalone.XXXXXX)}
mkdir -p "$WORK"
LOG4J="-Dlog4j.configuration=file:$HOST/config/log4j.properties"

plugin_path=""
for d in "$ROOT"/*/target"${BUILD_SUFFIX:-}"/plugin; do
  [ -d "$d" ] && plugin_path="${plugin_path:+$plugin_path,}$d"
done

cat > "$WORK/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$CONTROLLER_PORT
listeners=PLAINTEXT://127.0.0.1:$KAFKA_PORT,CONTROLLER://127.0.0.1:$CONTROLLER_PORT
advertised.listeners=PLAINTEXT://127.0.0.1:$KAFKA_PORT
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$WORK/kraft
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
EOF

cat > "$WORK/worker.properties" <<EOF
bootstrap.servers=127.0.0.1:$KAFKA_PORT
listeners=http://127.0.0.1:$REST_PORT
key.converter=org.apache.kafka.connect.json.JsonConverter
value.converter=org.apache.kafka.connect.json.JsonConverter
key.converter.schemas.enable=true
value.converter.schemas.enable=true
offset.storage.file.filename=$WORK/connect.offsets
offset.flush.interval.ms=10000
${plugin_path:+plugin.path=$plugin_path}
EOF

broker_pid=""
worker_pid=""
stop() {
  trap - EXIT INT TERM
  for pid in $worker_pid $broker_pid; do
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -9 "$pid" 2>/dev/null || true
  done
}
trap stop EXIT
trap 'exit 130' INT TERM

# Format the KRaft storage with a fresh cluster id (URL-safe base64 of 16 random bytes).
cluster_id=$(head -c 16 /dev/urandom | base64 | tr '+/' '-_' | tr -d '=')
java -Xmx256m -cp "$CP" "$LOG4J" kafka.tools.StorageTool format --cluster-id="$cluster_id" \
  -c "$WORK/server.properties" > "$WORK/format.log" 2>&1 \
  || { cat "$WORK/format.log" >&2; exit 1; }

echo "Starting the Kafka broker on 127.0.0.1:$KAFKA_PORT (log: $WORK/broker.log)" >&2
java -Xmx512m -cp "$CP" "$LOG4J" kafka.Kafka "$WORK/server.properties" > "$WORK/broker.log" 2>&1 &
broker_pid=$!
for i in $(seq 1 120); do
  grep -q "Kafka Server started" "$WORK/broker.log" 2>/dev/null && break
  kill -0 "$broker_pid" 2>/dev/null || { tail -50 "$WORK/broker.log" >&2; exit 1; }
  [ "$i" -lt 120 ] || { echo "the broker did not start" >&2; tail -50 "$WORK/broker.log" >&2; exit 1; }
  sleep 1
done

echo "Starting the Connect worker, REST on 127.0.0.1:$REST_PORT, plugin.path=${plugin_path:-(none)}" >&2
# shellcheck disable=SC2086
if [ "$SMOKE" = 1 ]; then
  java -Xmx1g ${KAFKA_OPTS:-} -cp "$CP" "$LOG4J" org.apache.kafka.connect.cli.ConnectStandalone \
    "$WORK/worker.properties" ${connectors[@]+"${connectors[@]}"} > "$WORK/connect.log" 2>&1 &
  worker_pid=$!
  for i in $(seq 1 180); do
    if body=$(curl -sf "http://127.0.0.1:$REST_PORT/connector-plugins"); then
      echo "$body"
      exit 0
    fi
    kill -0 "$worker_pid" 2>/dev/null && [ "$i" -lt 180 ] \
      || { echo "the Connect worker did not come up (log: $WORK/connect.log)" >&2; tail -80 "$WORK/connect.log" >&2; exit 1; }
    sleep 1
  done
fi
java -Xmx1g ${KAFKA_OPTS:-} -cp "$CP" "$LOG4J" org.apache.kafka.connect.cli.ConnectStandalone \
  "$WORK/worker.properties" ${connectors[@]+"${connectors[@]}"} &
worker_pid=$!
wait "$worker_pid"
