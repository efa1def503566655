#!/usr/bin/env bash
# Starts (or stops) the stand-ins that the tests talk to:
#  - DvrStandIn.java, the DVR devices, in network namespace "mcms" at 10.213.7.2 (a veth pair;
#    this machine's side is 10.213.7.1): UDP search on 8999, devices on TCP 7001-7003, control
#    on 7100. The app holds port 8999 on this machine, so the devices live on a test host.
#  - WanServerStandIn.java, the WAN server, on 127.0.0.1:17999 (user "demo", password "demo123").
# Both end by themselves after an hour. Needs root (ip netns). Their process ids are kept in
# $PIDS, and stop ends those alone.
# Usage: bash stubs/standins.sh start|stop
cd "$(dirname "$0")"
LIFETIME=3600
PIDS=/tmp/mcms-standins.pids

stop() {
	if [ -f $PIDS ]; then
		kill $(cat $PIDS) 2>/dev/null
		rm -f $PIDS
	fi
	ip netns del mcms 2>/dev/null
	ip link del mcms0 2>/dev/null
	return 0
}

wait_port() {
	for i in $(seq 1 100); do
		(exec 3<>/dev/tcp/$1/$2) 2>/dev/null && return 0
		sleep 0.2
	done
	echo "stand-in on $1:$2 did not start" >&2
	return 1
}

case "$1" in
stop)
	stop
	;;
start)
	stop
	set -e
	ip netns add mcms
	ip link add mcms0 type veth peer name mcms1
	ip link set mcms1 netns mcms
	ip addr add 10.213.7.1/24 dev mcms0
	ip link set mcms0 up
	ip netns exec mcms ip addr add 10.213.7.2/24 dev mcms1
	ip netns exec mcms ip link set mcms1 up
	ip netns exec mcms ip link set lo up
	nohup ip netns exec mcms java DvrStandIn.java 10.213.7.2 7100 $LIFETIME \
		Front:7001:Door=d02020,Yard=20a040 Back:7002:Hall=2040e0,Garage=e0c020,Roof=a020c0 \
		Store:7003:Gate=20c0c0:refuse > /tmp/mcms-dvr.log 2>&1 &
	echo $! > $PIDS
	nohup java WanServerStandIn.java 127.0.0.1 17999 $LIFETIME demo demo123 \
		Front:10.213.7.2:7001 Back:10.213.7.2:7002 > /tmp/mcms-wan.log 2>&1 &
	echo $! >> $PIDS
	wait_port 10.213.7.2 7100
	wait_port 127.0.0.1 17999
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
