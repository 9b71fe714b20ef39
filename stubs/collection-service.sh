#!/usr/bin/env bash
# Stand-in for the collection service, the server this program tests: it hands on to socat and
# sends back whatever it receives, on TCP port $1 (default 4089) and UDP port $2 (default 4088).
set -eu
trap 'kill $(jobs -p) 2>/dev/null' EXIT
socat TCP-LISTEN:"${1:-4089}",fork,reuseaddr EXEC:cat &
socat UDP-RECVFROM:"${2:-4088}",fork EXEC:cat &
wait
