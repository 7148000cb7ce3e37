#!/bin/bash
# Takes the database out of backup mode.
# Arguments: $1 SID, $2 ORACLE_HOME.
export ORACLE_SID=$1 ORACLE_HOME=$2
echo "alter database end backup;" | $2/bin/sqlplus -s / as sysdba
