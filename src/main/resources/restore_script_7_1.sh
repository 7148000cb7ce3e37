#!/bin/bash
# Opens the recovered database with resetlogs; a copy of a standby is activated as a primary and opened.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 GI_RMAN|GI_RMAN_STANDBY, $6 Y|N same host, $7 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$4
OPEN="alter database open resetlogs;"
[ "$5" = GI_RMAN_STANDBY ] && OPEN="alter database activate standby database;
alter database open;"
$4/bin/sqlplus -s / as sysdba <<EOF
$OPEN
EOF
