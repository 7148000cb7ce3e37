#!/bin/bash
# Starts the cluster database registered with srvctl under the destination SID.
# Arguments: $1 destination SID, $2 ORACLE_HOME, $3 grid ORACLE_HOME, $4 <mount>/DB, $5 DB unique name.
export ORACLE_SID=$1 ORACLE_HOME=$2
$2/bin/srvctl start database -d $1
