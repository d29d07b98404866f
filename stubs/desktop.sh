#!/usr/bin/env bash
# Stand-in for a desktop: these machines have none. Where DISPLAY is unset it starts, from
# Debian's packages, Xvfb (the screen), openbox (window manager: window opacity), trayer
# (system tray) and xcompmgr (compositor: translucent windows), runs the command on them,
# stops them again and exits with the command's status.
# It always adds -Dnet.mdns.interface=127.0.0.1 to JAVA_TOOL_OPTIONS, so that mDNS stays on
# this machine (child JVMs inherit it).
# Usage: stubs/desktop.sh COMMAND [ARGS...]
set -u
export JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:-} -Dnet.mdns.interface=127.0.0.1"
pids=()
trap '[ ${#pids[@]} -gt 0 ] && kill "${pids[@]}" 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
	missing=()
	for p in xvfb:Xvfb openbox:openbox trayer:trayer xcompmgr:xcompmgr; do
		command -v "${p#*:}" >/dev/null || missing+=("${p%%:*}")
	done
	if [ ${#missing[@]} -gt 0 ]; then
		apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >/dev/null || exit 1
	fi
	n=90
	while [ -e "/tmp/.X$n-lock" ] || [ -e "/tmp/.X11-unix/X$n" ]; do n=$((n + 1)); done
	Xvfb ":$n" -screen 0 1280x800x24 -nolisten tcp >/dev/null 2>&1 &
	pids+=($!)
	export DISPLAY=":$n"
	for i in $(seq 50); do [ -e "/tmp/.X11-unix/X$n" ] && break; sleep 0.1; done
	ready=$(mktemp -u)
	openbox --startup "touch $ready" >/dev/null 2>&1 & # slow on its first start after installing
	pids+=($!)
	for i in $(seq 100); do [ -e "$ready" ] && break; sleep 0.1; done
	rm -f "$ready"
	trayer --edge bottom --align right --widthtype request --height 24 >/dev/null 2>&1 &
	pids+=($!)
	xcompmgr >/dev/null 2>&1 &
	pids+=($!)
	sleep 1
fi
"$@"
exit $?
