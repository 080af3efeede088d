#!/usr/bin/env bash
# The project's own test LAN (not a real network): two network namespaces joined by a veth pair,
# the phone (10.77.0.1/24), where the app's JVM runs, and the device (10.77.0.2/24), where the
# device stand-in (NVStandIn.java) answers; the relay stand-in listens on the phone's
# 127.0.0.1:8800. Nothing sent in it reaches the machine's own network.
#   stubs/lan.sh up     make the LAN (or reuse it) and (re)start the stand-ins
#   stubs/lan.sh down   stop the stand-ins and remove the namespaces
# Stand-in logs: $NVPLAYER_LAN_LOGS (default /tmp/nvplayer-lan).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
phone=nvphone device=nvdevice
logs=${NVPLAYER_LAN_LOGS:-/tmp/nvplayer-lan}
java=${NVPLAYER_JAVA:-java}
standin='NVStandIn.java (device|relay) '
mkdir -p "$logs"
exec 9>"$logs/lock"
flock 9

stop() {
	pkill -f "$standin" || true
	for i in $(seq 50); do
		pgrep -f "$standin" >/dev/null || break
		sleep 0.1
	done
}

listening() { # namespace: its stand-in has its TCP port open
	ip netns exec "$1" ss -Hltn "sport = :8800" | grep -q .
}

case "${1:-up}" in
down)
	stop
	ip netns del $phone 2>/dev/null || true
	ip netns del $device 2>/dev/null || true
	rm -f "$logs/stamp"
	;;
up)
	if ! ip netns list | grep -qw $phone || ! ip netns list | grep -qw $device; then
		ip netns del $phone 2>/dev/null || true
		ip netns del $device 2>/dev/null || true
		ip netns add $phone
		ip netns add $device
		ip link add nvp0 netns $phone type veth peer name nvd0 netns $device
		ip -n $phone addr add 10.77.0.1/24 dev nvp0
		ip -n $device addr add 10.77.0.2/24 dev nvd0
		for ns in $phone $device; do ip -n $ns link set lo up; done
		ip -n $phone link set nvp0 up
		ip -n $device link set nvd0 up
		ip -n $phone route add default dev nvp0
		rm -f "$logs/stamp"
	fi
	stamp=$(cat "$here/NVStandIn.java" "$here/lan.sh" "$here/clip.h264" | sha1sum)
	if [ "$(cat "$logs/stamp" 2>/dev/null)" != "$stamp" ] || ! listening $device \
			|| ! listening $phone; then
		stop
		ip netns exec $device "$java" "$here/NVStandIn.java" device admin 1234 "$here/clip.h264" \
			</dev/null >"$logs/device.log" 2>&1 9>&- &
		ip netns exec $phone "$java" "$here/NVStandIn.java" relay admin 1234 "$here/clip.h264" \
			lancam.ddns.example=10.77.0.2,8800,10.77.0.2,1 farcam.ddns.example=10.77.0.3,8800,10.77.0.3,0 \
			</dev/null >"$logs/relay.log" 2>&1 9>&- &
		for i in $(seq 100); do
			listening $device && listening $phone && break
			sleep 0.3
		done
		listening $device && listening $phone
		echo "$stamp" >"$logs/stamp"
	fi
	;;
esac
