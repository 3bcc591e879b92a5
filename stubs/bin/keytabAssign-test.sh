#!/bin/sh
# STAND-IN for the AusMPP engine's admin script keytabAssign-test.sh NAME: keytabAssign.sh for the
# test engine (ausmpp_test).
AUSMPP_ENGINE=ausmpp_test exec sh "$(dirname "$0")/keytabAssign.sh" "$1"
