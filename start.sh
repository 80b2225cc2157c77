#!/bin/sh
# Starts the service in the background from the working folder (StartService runs it).
# CLASSPATH, when set, replaces the build's classes and libraries.
mkdir -p logs temp
CLASSPATH="${CLASSPATH:-target/classes:target/lib/*}" nohup java \
  -Dgnu.io.rxtx.SerialPorts=/tmp/t-kbd:/tmp/t-cash:/tmp/t-card:/tmp/t-disp:/tmp/t-bar \
  terminal.service.Service >/dev/null 2>&1 &
