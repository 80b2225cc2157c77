#!/bin/sh
# Stand-in for the kiosk's own /terminal/autoexec.sh, which reboots the kiosk: not the real
# script. It only records that a reboot was asked for, in autoexec.log beside itself.
echo "reboot requested $(date)" >> "$(dirname "$0")/autoexec.log"
