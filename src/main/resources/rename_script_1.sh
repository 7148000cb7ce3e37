#!/bin/bash
# Renames the VDB's spfile in <mount>/DB from the source SID to the destination SID and makes the destination's audit directory.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME.
mkdir -p $3/admin/$2/adump
[ "$1" = "$2" ] || mv $3/DB/spfile$1.ora $3/DB/spfile$2.ora
