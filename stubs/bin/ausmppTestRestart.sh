#!/bin/sh
# STAND-IN for the AusMPP engine's admin script ausmppTestRestart.sh: ausmppRestart.sh for the test
# engine (ausmpp_test).
AUSMPP_ENGINE=ausmpp_test exec sh "$(dirname "$0")/ausmppRestart.sh"
