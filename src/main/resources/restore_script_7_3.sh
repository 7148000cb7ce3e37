#!/bin/bash
# Sets the RMAN parallelism and drops the records of the source's archived logs that are not on this host.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 GI type, $6 Y|N same host, $7 DB unique name, $8 parallelism.
export ORACLE_SID=$2 ORACLE_HOME=$4
$4/bin/rman target / <<EOF
configure device type disk parallelism $8;
crosscheck archivelog all;
delete noprompt expired archivelog all;
EOF
