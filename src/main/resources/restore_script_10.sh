#!/bin/bash
# Restarts the database mounted and gives it the destination SID as its name (and a new DBID) with nid.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 nid target (e.g. /), $6 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$4
$4/bin/sqlplus -s / as sysdba <<EOF
shutdown immediate
startup mount
EOF
echo Y | $4/bin/nid target=$5 dbname=$2
