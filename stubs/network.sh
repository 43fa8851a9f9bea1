#!/usr/bin/env bash
# Stand-in for the machine's network adapter (not the real network): runs the command given to it
# in a network namespace of its own, with loopback up and one non-loopback address, 10.77.0.2,
# so that ListenThread.getLocalHost() picks that address and no traffic leaves this machine.
exec unshare -n bash -c 'ip link set lo up && ip addr add 10.77.0.2/32 dev lo && exec "$@"' network.sh "$@"
