#!/bin/bash
# Copies the wallet saved on the mount into the tde keystore folder under the destination WALLET_ROOT.
# Arguments: $1 mount target, $2 destination WALLET_ROOT.
mkdir -p $2/tde && cp -p $1/wallet/* $2/tde/
