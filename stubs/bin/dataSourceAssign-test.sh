#!/bin/sh
# STAND-IN for the AusMPP engine's admin script dataSourceAssign-test.sh NAME: dataSourceAssign.sh
# for the test engine (ausmpp_test, from /tmp/ausmpp_test/NAME.properties).
AUSMPP_ENGINE=ausmpp_test exec sh "$(dirname "$0")/dataSourceAssign.sh" "$1"
