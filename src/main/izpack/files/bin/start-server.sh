#!/bin/sh
# Example server start: records that it ran.
echo "server started" >> server.log
