#!/bin/bash
# Enables "_omf" in the spfile and restarts the database.
# Arguments: $1 source SID, $2 destination SID, $3 mount target, $4 ORACLE_HOME, $5 DB unique name.
export ORACLE_SID=$2 ORACLE_HOME=$4
$4/bin/sqlplus -s / as sysdba <<EOF
alter system set "_omf"=enabled scope=spfile;
shutdown immediate
startup
EOF
