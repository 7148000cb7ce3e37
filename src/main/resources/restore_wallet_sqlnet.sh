#!/bin/bash
# Copies the wallet saved on the mount to the destination's sqlnet.ora wallet location.
# Arguments: $1 mount target, $2 destination wallet directory.
mkdir -p $2 && cp -p $1/wallet/* $2/
