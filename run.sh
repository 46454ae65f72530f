#!/usr/bin/env bash
# Starts the app: the backend stand-in and MainActivity under Robolectric (see README).
# Usage: ./run.sh [REEL_ID]   (REEL_ID opens the app through the share link of that reel)
set -euo pipefail
cd "$(dirname "$0")"
exec mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.reel="${1:-}"
